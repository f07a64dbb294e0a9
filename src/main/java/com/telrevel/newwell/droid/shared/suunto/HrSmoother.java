package com.telrevel.newwell.droid.shared.suunto;

/**
 * Class to calculate the filtered HR values.
 * 
 * The filtering algorithm makes differ the outlier/noise plus it could correct double-rate issue and unexpected 
 * changes on heart rate. Filtering algorithm takes care about possible HR changes. For example, the user 
 * makes a sprint for 10 seconds, HR increases from 75 to 175 and then decreases quickly to 75. The filter
 * should not adjust HR smooth to 175 value.
 */
public final class HrSmoother {
	
	/**
	 * raw holds accepted beat rates and smooth holds the matching hr values, both in tenths of
	 * BPM, as ring buffers where index is the latest slot.
	 */
	private int[] raw;
	private int[] smooth;
	private int index;
	private int count;
	private int size;
	private int hr;
	private int hrFiltered;
	private int limit;
	private int totalTime;
	private int noiseLevel;
	
	/**
	 * Create a new instance of the class to calculate and filter HR values.
	 */
	public HrSmoother() {
		this.raw = new int[HrSmootherConstants.HR_BUFFER_SIZE];
		this.smooth = new int[HrSmootherConstants.HR_BUFFER_SIZE];
		initialize();
	}
	
	private int absoluteDifference(int a, int b) {
		return (a > b ? a - b : b - a);
	}
	
	/**
	 * Turns a beat interval in ms into tenths of BPM, rounded to 10 ms: 800 ms gives 60000/80 =
	 * 750, which is 75.0 BPM. Intervals under 5 ms use 1 so there is no division by zero.
	 */
	private int sampleToHR(int sampleValue) {
		int sv = (sampleValue + 5) / 10;
		if (sv == 0) {
			sv = 1;
		}
		return ((60 * 1000) / sv);
	}
	
	/**
	 * Turns the stored time into whole beats at the filtered rate and keeps the rest: at 750 the
	 * period is 800 ms, so 1700 ms gives 2 beats and keeps 100.
	 */
	private int returnCount() {
		int sv = (hrFiltered + 5) / 10;
		if (sv == 0) {
			sv = 1;
		}
		sv = (60 * 1000) / sv;
		int c = totalTime / sv;
		totalTime = totalTime % sv;
		return c;
	}
	
	public void initialize() {
		int i;
		for (i = 0; i < HrSmootherConstants.HR_BUFFER_SIZE; ++i) {
			this.raw[i] = 0;
			this.smooth[i] = HrSmootherConstants.HR_INITIAL_VALUE;
		}
		this.index = HrSmootherConstants.HR_BUFFER_SIZE - 1;
		this.count = 0;
		this.size = HrSmootherConstants.HR_BUFFER_SIZE;
		this.hr = HrSmootherConstants.HR_INITIAL_VALUE;
		this.hrFiltered = HrSmootherConstants.HR_INITIAL_VALUE;
		this.limit = HrSmootherConstants.INITIAL_LIMIT;
		this.totalTime = 0;
		this.noiseLevel = HrSmootherConstants.INITIAL_NOISE_LEVEL;
	}
	
	int countFriends(int value, int[] buf, int critery, int size) {
		int c = 0;
		for (int i = 0; i < size; ++i) {
			if (absoluteDifference(value, buf[i]) < critery) {
				++c;
			}
		}
		return c;
	}
	
	/**
	 * Returns current HR in BPM. This however does <b>not</b> return the last calculated
	 * filtered value but rather just the last (smoothed) HR as calculated by the method <tt>update()</tt>.
	 * @return Last HR smooth value
	 * @see #getHRFiltered()
	 */
	public int getHR() {
		return (this.hr + 5) / 10;
	}
	
	/**
	 * Returns current filtered HR in BPM. Note that this does <b>not</b> return the last
	 * HR smoothed value but rather the filtered HR value for the current sample.
	 * @return Current filtered HR in BPM
	 * @see #getHR()
	 */
	public int getHRFiltered() {
		return (this.hrFiltered + 5) / 10;
	}
	
	/**
	 * Update value and calculate the filtered HR.
	 * @param sampleValue Time of heartbeat sample in ms.
	 * @return number of heartbeats, at the filtered HR, in the time accumulated so far (the remainder is kept for the next call).
	 * @see #getHRFiltered()
	 * @see #getHR() 
	 */
	public int update(int sampleValue) {
		// Ignore empty heartbeats
		if (sampleValue == 0) {
			return 0;
		}
		
		// Time is added before any sample is rejected, so rejected samples still count toward the
		// beats returned.
		this.totalTime += sampleValue;
		int heartbeat = sampleToHR(sampleValue);
		
		// Resolve double count issues, wrong rate, etc.
		for (int ar = 2; ar < 10; ++ar) {
			int tmp = ar * heartbeat - this.hrFiltered;
			if (absoluteDifference(tmp, 0) < this.limit) {
				heartbeat *= ar;
				break;
			} else {
				if (tmp > this.limit) {
					break;
				}
			}
		}
		
		// Look for random items
		if (heartbeat < 300) {
			return returnCount();
		} else if (heartbeat > 2400) {
			return returnCount();
		}
		
		int nextIndex = index < size - 1 ? index + 1 : 0;
		
		// Insert the first six values
		if (this.count < this.size) {
			// Hearbeat is right
			++this.count;
			this.raw[nextIndex] = heartbeat;
			this.hr = this.hr + (heartbeat - this.hr) / 10;
			
			// High smoothing for the first 6 heartbeats
			this.hrFiltered = this.hrFiltered + (this.hr - this.hrFiltered) / 5;
			this.smooth[nextIndex] = this.hr;
			this.index = nextIndex;
			return returnCount();
		}
		
		// Determine how much neighbours this sample has
		boolean low = false;
		int tmp = absoluteDifference(heartbeat, this.hrFiltered);
		if (tmp < limit) {
			// The best guess is the current heartbeat
			this.hr = heartbeat;
		} else {
			tmp = absoluteDifference(heartbeat, this.hrFiltered);
			if (tmp < this.limit) {
				// Proceed
				this.hr = heartbeat;
			} else {
				// Many close raw neighbours mean a real change of rate, so low makes hrFiltered
				// follow at 1/3 instead of 1/10.
				int nf = countFriends(heartbeat, this.raw, this.limit, HrSmootherConstants.HR_BUFFER_SIZE); // counts raw values
				if (nf > 3) {
					low = true;
					this.hr = heartbeat;
				} else {
					nf = countFriends(heartbeat, this.smooth, limit, HrSmootherConstants.HR_BUFFER_SIZE); // counts smoothed values
					if (nf > 4) {
						// We clearly have many friends among the six last values
						this.hr = heartbeat;
					}
				}
			}
		}

		// Update score for next one
		tmp = absoluteDifference(heartbeat, hr);
		noiseLevel = noiseLevel + (tmp - noiseLevel) / 10;
		// Low running noise widens the window to 120; otherwise it is 60.
		if (noiseLevel < HrSmootherConstants.INITIAL_NOISE_LEVEL / 2) {
			limit = HrSmootherConstants.INITIAL_LIMIT * 8 / 10;
		} else {
			limit = HrSmootherConstants.INITIAL_LIMIT * 4 / 10;
		}
		
		// Seems this is a missed heartbeat, feed double
		tmp = absoluteDifference(hr * 2, hrFiltered);
		if (tmp < limit) {
			this.hr *= 2;
		}
	
		// Check for high hr shifts ie. sprint in limestep
		tmp = this.hr - this.smooth[index];
		// A jump of over 30 BPM from the previous smoothed value moves only a tenth of the way:
		// 750 to 1750 becomes 850.
		if (tmp > 300 || tmp < -300) {
			this.hr = this.smooth[index] + tmp / 10;
		}
	
		// Finaly update data structures
		this.raw[nextIndex] = heartbeat;
		this.smooth[nextIndex] = this.hr;
		this.index = nextIndex;
		if (low == true) {
			this.hrFiltered = hrFiltered + (hr - hrFiltered) / 3;
		} else {
			this.hrFiltered = hrFiltered + (hr - hrFiltered) / 10;
		}
		return returnCount();
	}
}
