/*
 * Represents one row of a score list: an optional id, a display name and daily and weekly scores.
 */
package com.telrevel.newwell.droid.shared.data;

public class ScoreListItem {
	/**
	 * Boxed, so an item may have a null id.
	 */
	private Integer id;
	private String name;
	private int dailyScore;
	private int weeklyScore;
	
	public ScoreListItem() {}
	
	public ScoreListItem(Integer id, String name, int daily, int weekly) {
		// The id goes through its setter while the other fields are assigned directly.
		setId(id);
		this.name = name;
		this.dailyScore = daily;
		this.weeklyScore = weekly;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setDailyScore(int score) {
		this.dailyScore = score;
	}
	
	public int getDailyScore() {
		return this.dailyScore;
	}
	
	public void setWeeklyScore(int score) {
		this.weeklyScore = score;
	}
	
	public int getWeeklyScore() {
		return this.weeklyScore;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}
}
