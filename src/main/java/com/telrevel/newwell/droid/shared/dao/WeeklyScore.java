/*
 * Pairs a competitor id with that competitor's weekly score. Both are nullable Integer values, so
 * an unset score reads as null rather than zero.
 */
package com.telrevel.newwell.droid.shared.dao;

public class WeeklyScore 
{
	private Integer competitorId;
	private Integer score;
	
	public WeeklyScore()
	{
		//do nothing
	}
	
	public WeeklyScore(Integer competitorId, Integer score)
	{
		this.competitorId = competitorId;
		this.score = score;
	}
	
	public Integer getCompetitorId() {
		return competitorId;
	}
	public void setCompetitorId(Integer competitorId) {
		this.competitorId = competitorId;
	}
	public Integer getScore() {
		return score;
	}
	public void setScore(Integer score) {
		this.score = score;
	}
}
