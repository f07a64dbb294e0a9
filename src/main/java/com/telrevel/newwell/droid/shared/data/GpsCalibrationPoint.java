/*
 * Pairs a map x/y position with a latitude and longitude; values are fixed at construction, and
 * the no-arg constructor leaves all four at zero.
 */
package com.telrevel.newwell.droid.shared.data;

public class GpsCalibrationPoint {
	private int mapX;
	private int mapY;
	private double latitude;
	private double longitude;
	
	public GpsCalibrationPoint() {}
	
	public GpsCalibrationPoint(int mapX, int mapY, double latitude, double longitude) {
		this.mapX = mapX;
		this.mapY = mapY;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getMapX() {
		return mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
