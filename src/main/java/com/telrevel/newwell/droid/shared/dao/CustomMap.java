/*
 * Bean for a group's custom map: id, name, image URL, calibration points and creation time, filled
 * through the no-argument constructor and the setters.
 */
package com.telrevel.newwell.droid.shared.dao;

import java.util.Date;

/**
 * A group's custom map image. calibrationString holds '|'-separated groups of longitude, latitude,
 * x and y, one group per calibration point.
 */
public class CustomMap {
	private Integer id;
	private String mapName;
	private String mapUrl;
	/**
	 * The string is stored as given; nothing here parses it or checks its format.
	 */
	private String calibrationString;
	private Date timeCreated;
	
	/**
	 * Creates an empty map, with every field null until its setter is called.
	 */
	public CustomMap()
	{
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapUrl(String mapUrl) {
		this.mapUrl = mapUrl;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public void setCalibrationString(String calibrationString) {
		this.calibrationString = calibrationString;
	}

	public String getCalibrationString() {
		return calibrationString;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}
}
