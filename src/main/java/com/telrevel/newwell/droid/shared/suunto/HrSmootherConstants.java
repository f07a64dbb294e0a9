/*
 * Tuning values for HrSmoother, whose rates are tenths of a BPM, so 800 means 80.
 */
package com.telrevel.newwell.droid.shared.suunto;

public class HrSmootherConstants {
	public static final int HR_BUFFER_SIZE = 6;
	public static final int HR_INITIAL_VALUE = 800;
	public static final int INITIAL_LIMIT = 150;
	public static final int INITIAL_NOISE_LEVEL = 100;
	
}
