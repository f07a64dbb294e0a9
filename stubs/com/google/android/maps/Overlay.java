// A plain stand-in for the Google Maps v1 host library and its map renderer, not the real library.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
