/*
 * Packet modes, each with a fixed duration in milliseconds; TWO_MIN and MOBILE share 120000.
 */
package com.telrevel.newwell.droid.shared.dao;

public enum PacketMode {
	STREAM (5000), TWO_MIN(120000), THIRTY_MIN(1800000), MOBILE(120000), MOBILE_5S(5000);
	
	private long duration;
	PacketMode(long dur) {
		this.duration = dur;
	}
	
	public long getDuration() {
		return duration;
	}
}
