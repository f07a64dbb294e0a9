/*
 * Bean for one move: an activity id with its start and stop times.
 */
package com.telrevel.newwell.droid.shared.dao.suunto;

import java.util.Date;

public class NWMoveDTO {

	/**
	 * A primitive int, so an unset id reads as 0 rather than null, unlike the Integer ids of the
	 * other beans.
	 */
	private int activityId;
	private Date startTime;
	private Date stopTime;

	public NWMoveDTO() {
	}

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getStopTime() {
		return stopTime;
	}

	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}
}
