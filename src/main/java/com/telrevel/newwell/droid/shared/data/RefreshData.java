/*
 * Bean for one competitor's id, position, bpm and trimp values; all are boxed types, so any value
 * the binding does not supply stays null.
 */
package com.telrevel.newwell.droid.shared.data;

/**
 * The changing values of one competitor, bound from the group's competitor list; the other fields
 * of that list are left out.
 */
public class RefreshData {
	private Integer id;
	private Double latitude;
	private Double longitude;
	private Double bpmValue;
	private Double trimpValue;
	
	/**
	 * Empty instance for the binding to fill through the setters.
	 */
	public RefreshData() {}
	
	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getId() {
		return id;
	}
	
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	
	public Double getLongitude() {
		return longitude;
	}
	
	public void setBpmValue(Double bpmValue) {
		this.bpmValue = bpmValue;
	}
	
	public Double getBpmValue() {
		return bpmValue;
	}
	
	public void setTrimpValue(Double trimpValue) {
		this.trimpValue = trimpValue;
	}
	
	public Double getTrimpValue() {
		return trimpValue;
	}
}
