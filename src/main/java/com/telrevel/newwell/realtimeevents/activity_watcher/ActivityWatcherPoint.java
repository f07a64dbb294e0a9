/*
 * Immutable: the three final floats are set in the constructor and only read after that.
 */
package com.telrevel.newwell.realtimeevents.activity_watcher;

/**
 * One accelerometer sample, relative to the first sample of the service.
 */
public class ActivityWatcherPoint {
	private final float x;
	private final float y;
	private final float z;

	public ActivityWatcherPoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}
}
