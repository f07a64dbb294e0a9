/*
 * Bundles one batch of coordinates, heart-rate samples and an energy value with the PacketMode
 * that produced it, so they travel as a single object.
 */
package com.telrevel.newwell.droid.shared.dao;

import com.telrevel.newwell.droid.shared.data.Coordinate;

import java.util.List;

/**
 * Wrapper class for sending multiple data through one channel
 */
public class DataPacketDTO {
	private List<Coordinate> coordinates = null;;
	private List<Integer> hrData = null;;
	private double activityValueKcal= 0;
	
	/**
	 * mode has only private accessors, so outside code can set it only through the four-argument
	 * constructor. Otherwise it stays MOBILE.
	 */
	private PacketMode mode = PacketMode.MOBILE;

	public DataPacketDTO()
	{
		coordinates = null;
		hrData = null;
		activityValueKcal = 0.0;
		mode = PacketMode.MOBILE;
	}
	
	/**
	 * Stores the lists by reference, so the caller's later edits to them show in the packet.
	 */
	public DataPacketDTO(List<Coordinate> coordinates, double activityValueKcal, List<Integer> hrData, PacketMode mode)
	{
		this.coordinates = coordinates;
		this.activityValueKcal = activityValueKcal;
		this.hrData = hrData;
		this.mode = mode;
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

	private PacketMode getMode() {
		return mode;
	}

	private void setMode(PacketMode mode) {
		this.mode = mode;
	}	
}
