/*
 * Records one timestamped GPS fix and derives speed and distance from the preceding fix at
 * construction time.
 */
package com.telrevel.newwell.droid.shared.data;

import com.telrevel.newwell.droid.utils.SharedUtils;

public class GpsHistory {
	private final long time;
	private final Double latitude;
	private final Double longitude;
	private final Double speed;
	private final Double distance;
	
	/**
	 * Time and coordinates are assigned before the helper call so they are already set when this
	 * is passed in.
	 */
	public GpsHistory(long time, double latitude, double longitude, GpsHistory prev) {
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		if (prev != null) {
			Double[] speedAndDistance = SharedUtils.calculateSpeedAndDistance(this, prev); 
			// Index 0 of the helper's array is speed and index 1 is distance.
			this.speed = speedAndDistance[0];
			this.distance = speedAndDistance[1];
		} else {
			// The first fix in a track, with no predecessor, gets zero speed and distance.
			this.speed = 0d;
			this.distance = 0d;
		}
	}

	public long getTime() {
		return time;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getSpeed() {
		return speed;
	}
	
	public Double getDistance() {
		return distance;
	}
	
	public boolean isSameLocation(GpsHistory otherGps) {
		// Double.compareTo gives exact equality, with no tolerance; a null argument throws.
		return this.latitude.compareTo(otherGps.getLatitude()) == 0
				&& this.longitude.compareTo(otherGps.getLongitude()) == 0;
	}
}
