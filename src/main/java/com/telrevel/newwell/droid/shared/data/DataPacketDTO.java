/*
 * Bundles one transmission's coordinate list, heart-rate samples, activity value in kcal, packet
 * mode and optional GPS time as a mutable bean. The lists are stored by reference, so later
 * changes by the caller show through the getters.
 */
package com.telrevel.newwell.droid.shared.data;

import com.telrevel.newwell.droid.shared.dao.PacketMode;

import java.util.List;

/**
 * Packet holding coordinates, heart rate data and the activity value.
 */
public class DataPacketDTO  {
	/**
	 * Both lists stay null after the no-arg constructor, so readers must null-check them.
	 */
	private List<Coordinate> coordinates = null;
	private List<Integer> hrData = null;
	private double activityValueKcal = 0;
	/**
	 * MOBILE is only the default for the no-arg constructor; both other constructors overwrite it
	 * with the argument, even null.
	 */
	private PacketMode mode = PacketMode.MOBILE;
	/**
	 * Boxed so null can mean no GPS time; the four-argument constructor leaves it null.
	 */
	private Long gpsTime = null;
	
	public DataPacketDTO() {}
	
	/**
	 * Create a DataPacketDTO object with the given parameters.
	 */
	public DataPacketDTO(List<Coordinate> coordinates, double activityValueKcal, List<Integer> hrData, PacketMode mode) {
		this.coordinates = coordinates;
		this.activityValueKcal = activityValueKcal;
		this.hrData = hrData;
		this.mode = mode;
	}
	
	public DataPacketDTO(List<Coordinate> coordinates, double activityValueKcal, List<Integer> hrData, PacketMode mode, Long gpsTime) {
		this.coordinates = coordinates;
		this.activityValueKcal = activityValueKcal;
		this.hrData = hrData;
		this.mode = mode;
		this.gpsTime = gpsTime;
	}
	
	public void setCoordinates(List<Coordinate> coordinates) {
		this.coordinates = coordinates;
	}
	
	public List<Coordinate> getCoordinates() {
		return coordinates;
	}
	
	public void setActivityValueKcal(double activityValueKcal) {
		this.activityValueKcal = activityValueKcal;
	}
	
	public double getActivityValueKcal() {
		return activityValueKcal;
	}
	
	public List<Integer> getHrData() {
		return hrData;
	}
	
	public void setHrData(List<Integer> hrData) {
		this.hrData = hrData;
	}

	/**
	 * Mode has only private accessors, so outside code sets it only through a constructor.
	 */
	private PacketMode getMode() {
		return mode;
	}

	private void setMode(PacketMode mode) {
		this.mode = mode;
	}

	public Long getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(Long gpsTime) {
		this.gpsTime = gpsTime;
	}
}
