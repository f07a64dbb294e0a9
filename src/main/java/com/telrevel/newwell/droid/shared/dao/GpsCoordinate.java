/*
 * Holds one position fix as nullable latitude and longitude, plus optional tracker, timing and
 * integer-converted coordinates, and renders its timestamp as a database-style date string. The
 * two-argument constructor takes latitude first, the reverse of the field order.
 */
package com.telrevel.newwell.droid.shared.dao;

import java.text.SimpleDateFormat;

public class GpsCoordinate {
	private Double longitude=null;
	private Double latitude = null;
	
	//additional properties
	private Long timestamp = null;
	private Integer id;
	private String trackerId;
	/**
	 * The converted int coordinates are primitives, so they read as 0 until set, unlike the Double
	 * fields, which start null.
	 */
	private int longitudeConvertedIntValue;
	private int latitudeConvertedIntValue;
	private Long gpsTime = null;
	
	private  static final SimpleDateFormat MYSQL_DATE_FORMAT = new SimpleDateFormat
            ("yyyy-MM-dd HH:mm:ss");;
	
	public GpsCoordinate()
	{
		
	}
	
	public GpsCoordinate(Double pLatitude, Double pLongitude)
	{
		this.latitude = pLatitude;
		this.longitude = pLongitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Formats the timestamp as epoch milliseconds in the default time zone. For example, 0 gives
	 * 1970-01-01 00:00:00 when that zone is UTC. Returns null when no timestamp is set.
	 */
	public String getTimestampFormatted() {
		String retValue = null;
		if (timestamp!=null) {
			retValue = MYSQL_DATE_FORMAT.format(timestamp);	
		}
		return retValue;
		
	}	
	
	
	public Integer getId() {
		return id;
	}

	/**
	 * Takes a primitive int that is boxed on storage, so getId returns null only before the first
	 * call.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getTrackerId() {
		return trackerId;
	}
	
	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}
	
	public String toStringExt() {
		return "GpsCoordinate[id=" + id + ",lon=" + this.longitude + ",lat="
				+ this.latitude + ",tracker=" + this.trackerId
				+ ",timestamp=" + this.timestamp + ",gpsTime=" + this.gpsTime + "]";
	}
	
	public void setLongitudeConvertedIntValue(int longitudeConvertedIntValue) {
		this.longitudeConvertedIntValue = longitudeConvertedIntValue;
	}
	public int getLongitudeConvertedIntValue() {
		return longitudeConvertedIntValue;
	}
	
	public void setLatitudeConvertedIntValue(int latitudeConvertedIntValue) {
		this.latitudeConvertedIntValue = latitudeConvertedIntValue;
	}
	public int getLatitudeConvertedIntValue() {
		return latitudeConvertedIntValue;
	}

	public void setGpsTime(Long gpsTime) {
		this.gpsTime = gpsTime;
	}

	public Long getGpsTime() {
		return gpsTime;
	}

}
