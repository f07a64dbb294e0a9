// A plain stand-in for the Google Maps v1 host library and its map renderer, not the real library.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
