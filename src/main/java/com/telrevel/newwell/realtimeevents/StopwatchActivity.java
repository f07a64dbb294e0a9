/*
 * Runs a stopwatch screen for the competitor selected in the application. It shows the total time
 * and a lap button that also shows heart rate, intensity and speed. Start, lap and stop clicks
 * each store times in the application object and send a StopwatchPacket through DataManager. While
 * running, a background thread posts updateResults to the main-thread handler about every 10 ms,
 * and each post refreshes competitor values and recomputes elapsed time from the start time kept
 * in the application. Clearing run ends that thread, and stopwatchSuspended lets the next onCreate
 * resume a stopwatch that was still running.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.StopwatchPacket;
import com.telrevel.newwell.droid.utils.SharedUtils;

import java.text.DecimalFormat;
import java.util.Date;

public class StopwatchActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "StopwatchActivity";

	private static final String defaultHeartRateValue = "---";
	private static final String defaultIntensityValue = "---";
	private static final String defaultTotalTimeText = "0:00:00:00";
	private static final String defaultLapTimeText = "0:00:00:00";
	private static final String defaultSpeedValue = "-----";

	private NewwellRealtimeEventsApp app = null;
	/**
	 * Written on the main thread and polled by the loop thread started in stopwatchThread; setting
	 * it to false is the only way that loop ends.
	 */
	private boolean run = false; // stopwatch run?
	private Double bpmValue = null; // actual values
	private Double previousBpmValue = null;  // previous values
	private Double previousSpeedMetersPerSecond = null;
	private String totalTimeText = defaultTotalTimeText; // temp text values
	private String lapTimeText = defaultLapTimeText; // temp text values
	private String heartRateValue = defaultHeartRateValue; // temp text values
	private String intensityValue = defaultIntensityValue; // temp text values
	private String speedValue = defaultSpeedValue; // temp text values
	private long start_time = 0; // just start value in ms
	/**
	 * Refreshed on each tick from the application's stored start time; onClick derives lap and
	 * total times from its last value, so they can trail the clock by one tick.
	 */
	private long elapsed_time = 0; // elapsed value in ms

	/**
	 * Created with the activity on the main thread, so Runnables posted from the loop thread run
	 * on the UI thread, where views may be changed.
	 */
	final Handler handler = new Handler();

	/**
	 * Keeps one decimal place, so 9 km/h shows as 9.0.
	 */
	private final DecimalFormat decimalFormatSpeed = new DecimalFormat("####0.0");
	
	private StringBuilder sb = null;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (NewwellRealtimeEventsApp) getApplicationContext();


		setContentView(R.layout.stopwatch_activity_big);

		// resume the stopwatch from the application if it was suspended
		if (app.stopwatchSuspended) {
			app.stopwatchSuspended = false;
			run = true;
			lapTimeText = getFormattedHMMSSss(app.getStopwatchLapTime());
			stopwatchThread();
			updateLapTimeButton();
			updateTotalTimeTextView();
		} else {
			heartRateValue = defaultHeartRateValue;
			intensityValue = defaultIntensityValue;
			totalTimeText = defaultTotalTimeText;
			lapTimeText = defaultLapTimeText;
			speedValue = defaultSpeedValue;
			updateLapTimeButton();
			updateTotalTimeTextView();
		}

		// Needed after either branch so a resumed stopwatch shows the Stop label and both buttons
		// get their listener.
		checkControls();
	}


	/**
	 * Rebuilds the lap button as HTML lines from the cached text fields: LAP, lap time, HR, TZ
	 * intensity in percent and speed in km/h. The StringBuilder is reused because this can run on
	 * many ticks.
	 */
	private void updateLapTimeButton() {
		if (sb == null)
			sb = new StringBuilder(90);
		else sb.delete(0, sb.length());
		Button b = getButtonLapTime();
		sb.append("<html>LAP<br/>");
		sb.append(lapTimeText);
		sb.append("<br/>HR ").append(heartRateValue).append("&nbsp;&nbsp;");
		sb.append("<br/>TZ ").append(intensityValue).append(" %<br/>");
		sb.append(speedValue).append(" km/h</html>");
		Spanned span = Html.fromHtml(sb.toString());
		b.setText(span);
	}

	private void updateTotalTimeTextView() {
		totalTimeText = getFormattedHMMSSss(elapsed_time);
		TextView totalTimeView = getTextViewTotalTime();
		totalTimeView.setText(totalTimeText + "  " + getString(R.string.total_time_short));		
	}


	private Button getButtonLapTime() {
		return (Button) findViewById(R.id.button_laptime);
	}

	private Button getButtonStartStop() {
		return (Button) findViewById(R.id.button_start_stop_stopwatch);
	}

	private TextView getTextViewTotalTime() {
		return (TextView) findViewById(R.id.stopwatch_total_time);
	}




	/**
	 * Worked example: 3,723,450 ms gives hours 1, minutes 123,450 / 60,000 = 02, seconds 3,450 /
	 * 1,000 = 03 and hundredths 372,345 % 100 = 45, so the result is 1:02:03:45.
	 */
	private String getFormattedHMMSSss(long time) {
		return calculateHours(time) + ":" + calculateMinutes(time)
				+ ":" + calculateSeconds(time) + ":"
				+ calculateHundreths(time);
	}


	@Override
	public void onClick(View v) {

		// The lap is the gap between the last tick's elapsed time and the elapsed time saved at
		// the previous lap or stop. For example, 95,000 - 60,000 = 35,000 ms, shown as 0:00:35:00.
		// Both values are read before the switch, so every branch uses the same snapshot.
		long lapTime = elapsed_time - app.getStopwatchElapsedBeforeLap();
		long elapsedTime = elapsed_time;
		int competitorId;
		Competitor competitor = getSelectedCompetitor();

		Toast toast;
		// Without a selected competitor no button acts, not even Stop, so a running stopwatch
		// keeps running.
		if (competitor == null) {
			toast = Toast.makeText(this, R.string.please_select_competitor, Toast.LENGTH_SHORT);
			toast.show();
		} else {
			competitorId = competitor.getId();

			switch (v.getId()) {

			case R.id.button_start_stop_stopwatch:
				if (!run) {
					// Each start begins from zero, because resetValues clears the application's
					// stored times and earlier laps do not carry over.
					resetValues();
					updateLapTimeButton();
					start_time = System.currentTimeMillis();
					app.setStopwatchStartTime(start_time);

					run = true;
					stopwatchThread();

					// The start packet carries only the start date; lap and total are null.
					StopwatchPacket packet = new StopwatchPacket(competitorId, 
											new Date(app.getStopwatchStartTime()), null, null);
					DataManager.sendStopwatchPacket(packet);
				} else {
					run = false;
					// update application perzistent time variables
					app.setStopwatchLapTime(lapTime);
					app.setStopwatchElapsedBeforeLap(elapsedTime);

					// update gui
					lapTimeText = getFormattedHMMSSss(lapTime);
					updateLapTimeButton();					
					updateTotalTimeTextView();

					StopwatchPacket packet = new StopwatchPacket(competitorId, 
											new Date(app.getStopwatchStartTime()), lapTime, elapsedTime);
					DataManager.sendStopwatchPacket(packet);
				}
				checkControls();
				break;

			case R.id.button_laptime:
				if (run) { // lap time je mozny kliknut len ak stopky bezia
					lapTimeText = getFormattedHMMSSss(lapTime);
					updateLapTimeButton();
					// update application perzistent time variables
					app.setStopwatchLapTime(lapTime);
					// This uses the same snapshot as lapTime, so the next lap is measured from
					// this moment.
					app.setStopwatchElapsedBeforeLap(elapsed_time);

					// Lap packets send the lap time with a null total, unlike the stop packet.
					StopwatchPacket packet = new StopwatchPacket(competitorId, 
							new Date(app.getStopwatchStartTime()), lapTime, null);
					DataManager.sendStopwatchPacket(packet);
				}
				
				break;
			}
		}
	}


	private void checkControls() {
		Button button;

		button = getButtonStartStop();
		if (button != null) {
			if (! run)
				button.setText(R.string.stopwatch_start);
			else
				button.setText(R.string.stopwatch_stop);
			button.setOnClickListener(this);
		}

		button = getButtonLapTime();
		if (button != null) {
			button.setOnClickListener(this);
		}

	}


	/**
	 * Reads the application's last selected competitor id within the followed group, holding the
	 * group's lock as updateCompetitorInfo does. It returns null when no group is found or the id
	 * is null or not positive; otherwise it returns whatever getCompetitorById gives.
	 */
	private Competitor getSelectedCompetitor() {
		Competitor competitor = null;

		Group group = app.getGroupById(app.getFollowedGroup());
		if (group != null) {

			synchronized (group) {				
				if (app.getLastSelectedCompetitor() != null && app.getLastSelectedCompetitor() > 0) {
					competitor = group.getCompetitorById(app.getLastSelectedCompetitor());
					return competitor;
				}
			}
		}
		return competitor;
	}


	/**
	 * Called on every tick of the loop. It rebuilds the lap button only when the heart rate or
	 * speed differs from the value seen on the previous call, so repeated identical readings cost
	 * only the comparisons.
	 */
	public void updateCompetitorInfo() {
		Group group = app.getGroupById(app.getFollowedGroup());
		Competitor competitor = null;
		boolean updateNeeded = false; // any value changed, need to update lap button text

		if (group != null) {
			synchronized (group) {
				if (app.getLastSelectedCompetitor() != null && app.getLastSelectedCompetitor() > 0) {
					competitor = group.getCompetitorById(app.getLastSelectedCompetitor());
				} else return; // nema zmysel pokracovat ak nie je vybrany ziaden competitor, nic netreba refreshovat

				if (competitor == null)
					return;
				
				// When the heart-rate belt service is set and the selected competitor is the
				// user's own, the reading comes from the application and is cleared after use.
				// bpmValue then keeps the last reading until a new one arrives, so no change is
				// seen in between.
				if (app.getHrBeltServiceIntent() != null && app.getLastSelectedCompetitor().equals(app.getOwnCompetitor().getId())) { 
					if (app.getBpmValue() != null) {
						Log.e(TAG, "bpmValue from db");
						bpmValue = app.getBpmValue().doubleValue();
					}
					app.setBpmValue(null);
				} else
					bpmValue = competitor.getBpmValue();
				
				// A change means null to value, value to null, or two values that differ.
				if ( (previousBpmValue == null && bpmValue != null) || 
					 (previousBpmValue != null && bpmValue == null) ||
					 (previousBpmValue != null && bpmValue != null && previousBpmValue.compareTo(bpmValue) != 0) ) {
					Integer hrMin = competitor.getHeartRateMin();
					Integer hrMax = competitor.getHeartRateMax();
					// A zero reading is treated like no reading and shows the placeholders.
					if (bpmValue != null && bpmValue.intValue() != 0) {
						heartRateValue = "" + bpmValue.intValue();	
						intensityValue = "" + (int) (SharedUtils.calculateIntensity(bpmValue.intValue(), hrMin, hrMax));
					} else {
						heartRateValue = defaultHeartRateValue;
						intensityValue = defaultIntensityValue;
					}
					Log.d(TAG, "NEW HR " + heartRateValue + ", TZ " + intensityValue + " %");
					updateNeeded = true;
				}
				
				Double speedMetersPerSecond = app.getGpsSpeedMetersPerSecond();
				if ( (previousSpeedMetersPerSecond == null && speedMetersPerSecond != null) ||
						(previousSpeedMetersPerSecond != null && speedMetersPerSecond == null) ||
						( previousSpeedMetersPerSecond != null && speedMetersPerSecond != null && previousSpeedMetersPerSecond.compareTo(speedMetersPerSecond) != 0) ) {
					String val;
					if (speedMetersPerSecond != null) {
						// Zero speed shows the placeholder; otherwise m/s times 3.6 gives km/h, so
						// 2.5 m/s becomes 9.0.
						if (speedMetersPerSecond == 0D) 
							val = defaultSpeedValue;
						else { 
							double kmPerHour = speedMetersPerSecond * 3.6;
							val = decimalFormatSpeed.format(kmPerHour); 
						}
					} else val = defaultSpeedValue;
					speedValue = val;
					updateNeeded = true;
				}
				
				if (updateNeeded)
					updateLapTimeButton();
					
				// Stored after every call, changed or not, so the next call compares against this
				// reading.
				previousBpmValue = bpmValue;
				previousSpeedMetersPerSecond = speedMetersPerSecond;
			}
		}
	}


	// Calculate Hours
	private String calculateHours(long time) {
		long hours = (time / 3600000);
		return String.valueOf(hours);
	}

	// Calculate Minutes
	private String calculateMinutes(long time) {
		int minute = ((int) time % 3600000) / 60000;
		String time_str;
		if (minute < 10) {
			time_str = "0" + String.valueOf(minute);
		}
		else {
			time_str = String.valueOf(minute);
		}
		return time_str;
	}

	// Calculate Seconds
	private String calculateSeconds(long time) {
		int seconds = ((int) time % 3600000 % 60000) / 1000;
		String time_str;
		if (seconds < 10) {
			time_str = "0" + String.valueOf(seconds);
		}
		else {
			time_str = String.valueOf(seconds);
		}
		return time_str;
	}

	// Calculate Hundreths
	private String calculateHundreths(long time) {
		int hundreths = ((int) time / 10) % 100;
		String time_str;
		if (hundreths < 10) {
			time_str = "0" + String.valueOf(hundreths);
		}
		else {
			time_str = String.valueOf(hundreths);
		}
		return time_str;
	}

	/**
	 * Elapsed time is recomputed from the stored start time rather than added up tick by tick.
	 * Delayed ticks therefore cause no drift, and a recreated screen continues the same count.
	 */
	private void updateStopwatchTimerTick() {
		if (run) {
			elapsed_time = System.currentTimeMillis() - app.getStopwatchStartTime();
			updateTotalTimeTextView();
		}
	}


	/**
	 * Starts a new thread on each call that posts an update and sleeps 10 ms until run turns
	 * false. Callers set run to true first, or the loop exits at once.
	 */
	protected void stopwatchThread() {

		Thread t = new Thread() {

			public void run() {
				while (run) {
					handler.post(updateResults);
					try {
						sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		t.start();
	}


	final Runnable updateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	/**
	 * Zeroes the application's stored times and the local clock fields so a new start measures
	 * from scratch; the heart-rate, intensity and speed text stay as they are.
	 */
	private void resetValues() {
		Log.d(TAG, "reset values");
		app.setStopwatchStartTime(0);
		app.setStopwatchElapsedTime(0);
		app.setStopwatchLapTime(0);
		elapsed_time = 0;
		app.setStopwatchElapsedBeforeLap(0);
		start_time = 0;
		totalTimeText = defaultTotalTimeText;
		lapTimeText = defaultLapTimeText;
	}


	/**
	 * Updates competitor values first, then the clock, both on the UI thread through the handler.
	 */
	private void updateResultsInUi() {
		updateCompetitorInfo();
		updateStopwatchTimerTick();
	}


	@Override
	public void onBackPressed() {
		// Marking the stopwatch suspended lets the next onCreate resume it from the stored start
		// time, and clearing run ends the loop thread.
		if (run) {
			app.stopwatchSuspended = true;
			run = false; // prerusenie thread-u kontroly vstupov a update casu	
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed without Back (e.g. rotated) ends its loop the same way, and the next
		// onCreate resumes the running stopwatch.
		if (run) {
			app.stopwatchSuspended = true;
			run = false;
		}
		super.onDestroy();
	}
}
