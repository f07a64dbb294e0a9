/*
 * Carries one stopwatch reading for a selected competitor: when the client started timing, plus
 * lap and total times kept as nullable Long values.
 */
package com.telrevel.newwell.droid.shared.dao;

import java.util.Date;

public class StopwatchPacket {
	private Integer selectedCompetitorId;
	private Date clientStartTime;
	private Long lapTime;
	private Long  totalTime;

	public StopwatchPacket()
	{
		//do nothing
	}
	
	/**
	 * Arguments map in order to competitor id, start time, lap time and total time. Nothing checks
	 * that the lap time fits within the total, and the start Date is stored by reference.
	 */
	public StopwatchPacket(Integer pSelectedCompetitorId, Date pClientStartTime, Long pLapTime, Long totalTime)
	{
		selectedCompetitorId=pSelectedCompetitorId;
		clientStartTime=pClientStartTime;
		lapTime=pLapTime;
		this.totalTime=totalTime;
	}
	
	public Integer getSelectedCompetitorId() {
		return selectedCompetitorId;
	}

	public void setSelectedCompetitorId(Integer selectedCompetitorId) {
		this.selectedCompetitorId = selectedCompetitorId;
	}
	
	public Date getClientStartTime() {
		return clientStartTime;
	}

	public void setClientStartTime(Date clientStartTime) {
		this.clientStartTime = clientStartTime;
	}

	public Long getLapTime() {
		return lapTime;
	}

	public void setLapTime(Long lapTime) {
		this.lapTime = lapTime;
	}

	public Long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
	}

}
