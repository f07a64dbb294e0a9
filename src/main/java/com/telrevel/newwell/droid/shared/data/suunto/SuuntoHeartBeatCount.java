/*
 * Represents one immutable heart-beat count reading of a value and three time fields, stamped with
 * the creation moment. Hash code and string form are computed once in the constructor and returned
 * from then on. Equality compares only the four readings.
 */
package com.telrevel.newwell.droid.shared.data.suunto;

public final class SuuntoHeartBeatCount {

	private final int value;
	private final int time1;
	private final int time2;
	private final int time3;
	
	/**
	 * Taken from System.nanoTime, so it is meaningful only relative to other such stamps.
	 */
	private final long nanoTime;
	
	private final int _cachedHashcode;
	private final String _cachedToString;
	
	public SuuntoHeartBeatCount(int value, int time1, int time2, int time3) {
		this.nanoTime = System.nanoTime();
		this.value = value;
		this.time1 = time1;
		this.time2 = time2;
		this.time3 = time3;
		
		// For value 72 and times 1, 2, 3 the hash comes from the string "72_1_2_3", so equal
		// readings always give equal hashes.
		_cachedHashcode = new StringBuilder(String.valueOf(value)).append("_").append(time1)
				.append("_").append(time2).append("_").append(time3).toString().hashCode();
		
		StringBuilder buf = new StringBuilder("SuuntoHeartBeatCount[");
		buf.append(value)
			.append(", ").append(time1).append(", ").append(time2).append(", ").append(time3)
			.append("]");
		
		// The same example yields "SuuntoHeartBeatCount[72, 1, 2, 3]".
		this._cachedToString = buf.toString();
	}

	public int getValue() {
		return value;
	}

	public int getTime1() {
		return time1;
	}

	public int getTime2() {
		return time2;
	}

	public int getTime3() {
		return time3;
	}
	
	public long getNanoTime() {
		return this.nanoTime;
	}
	
	@Override
	public int hashCode() {
		return _cachedHashcode;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == null){
			return false;
		}
		if ( ! (other instanceof SuuntoHeartBeatCount)){
			return false;
		}
		SuuntoHeartBeatCount o = (SuuntoHeartBeatCount)other;
		// The creation time is left out, so two readings created at different moments with the
		// same four values are equal.
		return this.value == o.value && this.time1 == o.time1 && this.time2 == o.time2 && this.time3 == o.time3;
	}

	@Override
	public String toString() {
		return _cachedToString;
	}
}
