/*
 * Two int pixel coordinates set once in the constructor, with no setters.
 */
package com.telrevel.newwell.droid.shared.data;

/**
 * A pixel position on a custom map image.
 */
public class GpsPoint {
	private int x;
	private int y;
	
	public GpsPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
}
