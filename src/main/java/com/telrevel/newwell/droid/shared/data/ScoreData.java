/*
 * Stores a device's most recent daily and weekly scores for transfer.
 */
package com.telrevel.newwell.droid.shared.data;

public class ScoreData {
	/**
	 * Not set by either constructor; stays null until setDeviceId is called.
	 */
	private String deviceId;
	private int lastDailyScore;
	private int lastWeeklyScore;

	public ScoreData() {}
	
	/**
	 * Both scores are taken as given; zero is also what the no-arg constructor leaves.
	 */
	public ScoreData(int lastDailyScore, int lastWeeklyScore) {
		this.lastDailyScore = lastDailyScore;
		this.lastWeeklyScore = lastWeeklyScore;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public int getLastDailyScore() {
		return lastDailyScore;
	}

	public void setLastDailyScore(int lastDailyScore) {
		this.lastDailyScore = lastDailyScore;
	}

	public int getLastWeeklyScore() {
		return lastWeeklyScore;
	}

	public void setLastWeeklyScore(int lastWeeklyScore) {
		this.lastWeeklyScore = lastWeeklyScore;
	}
}
