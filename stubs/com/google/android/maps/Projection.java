// A plain stand-in for the Google Maps v1 host library and its map renderer, not the real library.
// Web Mercator: the world is 256 * 2^zoom pixels wide; points are placed by their offset from the centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double size = 256 * Math.pow(2, mapView.zoom);
		out.x = (int) Math.round((x(in) - x(mapView.center)) * size) + mapView.getWidth() / 2;
		out.y = (int) Math.round((y(in) - y(mapView.center)) * size) + mapView.getHeight() / 2;
		return out;
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}
}
