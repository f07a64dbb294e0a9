/*
 * Immutable triple of latitude, longitude and time, set only in the constructor; the Double fields
 * may be null, and the Date is returned as stored.
 */
package com.telrevel.newwell.droid.shared.data;

import java.util.Date;

/**
 * One position in a data packet, in the packed format of GpsLocationService, with the time it was
 * sent.
 */
public class Coordinate {
	private Double latitude;
	private Double longitude;
	private Date time;
	
	public Coordinate(Double latitude, Double longitude, Date time) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = time;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public Date getTime() {
		return time;
	}
}
