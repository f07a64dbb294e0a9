package com.telrevel.newwell.droid.shared.data;

/**
 * Holds one person's heart rate figures; nothing here keeps pulse between minHr and maxHr or
 * checks that minHr is below maxHr.
 */
public class SinglePersonInfo {

	private int maxHr;
	private int minHr;
	private String deviceId;
	private String name;
	private int pulse;
	/**
	 * Stored as given, with no range enforced.
	 */
	private double intensity;
	
	/**
	 * @param name the name of the person
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the name of the person
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @param pulse the pulse of the person
	 */
	public void setPulse(int pulse) {
		this.pulse = pulse;
	}
	
	/**
	 * @return the pulse of the person
	 */
	public int getPulse() {
		return this.pulse;
	}
	
	/**
	 * @param intensity the intensity of the person
	 */
	public void setIntensity(double intensity) {
		this.intensity = intensity;
	}
	
	/**
	 * @return the intensity of the person
	 */
	public double getIntensity() {
		return this.intensity;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setMinHr(int minHr) {
		this.minHr = minHr;
	}

	public int getMinHr() {
		return minHr;
	}

	public void setMaxHr(int maxHr) {
		this.maxHr = maxHr;
	}

	public int getMaxHr() {
		return maxHr;
	}
}
