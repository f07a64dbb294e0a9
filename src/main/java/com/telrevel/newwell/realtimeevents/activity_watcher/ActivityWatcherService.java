/*
 * Estimates energy use from the accelerometer and sends it through DataManager at a fixed period.
 * Sensor callbacks store each reading, minus the first reading, as a point in a shared list. Every
 * Utils.getDataSendingDelay() ms a Timer task drains that list under its lock, turns the points
 * into a kcal value, and sends it with the last GPS location when location is enabled. onCreate
 * starts sampling, broadcasts a START_ACTION result, and stops the service if the accelerometer
 * could not be registered.
 */
package com.telrevel.newwell.realtimeevents.activity_watcher;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityWatcherService extends Service implements SensorEventListener {
	public static final String TAG = "ActivityWatcherService";
	public static final String BROADCAST_ACTION = "com.telrevel.newwell.realtimeevents.activity_watcher.result";
	public static final String START_ACTION = "com.telrevel.newwell.realtimeevents.activity_watcher.start_action";

	private boolean calibrated = false;

	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	private Timer timer = null;

	private Intent intent = null;
	private float ix;
	private float iy;
	private float iz;

	private ArrayList<ActivityWatcherPoint> data = null;
	private double kcalValue = 0;
	private boolean firstValue = true;


	/**
	 * Runs on the Timer thread, called directly from handleData. After sending it clears the
	 * stored location and kcalValue, so the next period starts empty.
	 */
	private Runnable sendDataToActivity = new Runnable() {

		@Override
		public void run() {
			Log.v(TAG, "Runnable::run()");
			NewwellRealtimeEventsApp app = ((NewwellRealtimeEventsApp)getApplicationContext());
			GpsCoordinate location = null;
			if (app.isGpsLocationEnabled())
				location = app.getLastGpsLocation();

			DataManager.sendDataPacket("ActivityWatcherService.java", kcalValue, location, null);
			app.setLastGpsLocation(null);
			kcalValue = 0D;
		} 
	};


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		// The first reading becomes the baseline, so each point is the change since sampling
		// started; a constant part such as gravity cancels while the device keeps its orientation.
		if (firstValue) {
			ix = event.values[0];
			iy = event.values[1];
			iz = event.values[2];
			firstValue = false;
		}
		// Locked together with the timer task, which copies and clears the same list.
		synchronized (data) {
			data.add(new ActivityWatcherPoint(
					event.values[0] - ix,		
					event.values[1] - iy,
					event.values[2] - iz));
		}
	}


	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate()");
		super.onCreate();

		if (checkAccelerometer())
			sendStartResult(true);
		else {
			sendStartResult(false);
			stopSelf();
		}

		// initialize the broadcast intent we'll use to send data to the receiver
		this.intent = new Intent(BROADCAST_ACTION);
	}


	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		sensorManager.unregisterListener(this);
		super.onDestroy();
	}

	private void sendStartResult(boolean started) {
		this.intent  = new Intent(START_ACTION);
		this.intent.putExtra("started", started);	
		sendBroadcast(this.intent);
	}

	private boolean checkAccelerometer() {
		Log.v(TAG, "checkAccelerometer()");
		boolean returnValue = false;
		// A second call while the timer exists starts nothing and returns false.
		if (timer == null) {
			if (startAccelerometer()){
				Log.v(TAG, "Starting accelerometer timer now.");
				data = new ArrayList<ActivityWatcherPoint>();
				timer = new Timer();
				timer.schedule(new DataCalculationTask(), Utils.getDataSendingDelay(), Utils.getDataSendingDelay());
				returnValue = true;
			} else {
				Log.e(TAG, "Failed to start accelerometer sensor.");
			}
		}
		return returnValue;
	}

	private boolean startAccelerometer() {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// SENSOR_DELAY_FASTEST asks for readings as often as the hardware allows, so the list can
		// grow large between sends.
		return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
	}

	private class DataCalculationTask extends TimerTask {

		public static final String TAG = "DataCalculationTask";

	    public DataCalculationTask() {}
	 
	    // takes the collected points and processes them
	    public void run() {
	    	// Copying under the lock and processing outside it keeps sensor callbacks from waiting
	    	// on the calculation.
	    	ArrayList<ActivityWatcherPoint> tempData = new ArrayList<ActivityWatcherPoint>();
	    	synchronized (data) {
	    		tempData.addAll(data);
	    		data.clear();
	    	}	
	        handleData(tempData);
	    }
	    
		private void handleData(ArrayList<ActivityWatcherPoint> data) {
			Log.v(TAG, "Got " + data.size() + " data points.");
	        int sum = 0;
			// Adds up the magnitude of each point; for example, (3, 4, 0) gives 5.
			for (ActivityWatcherPoint point : data) {
	           	double squareroot = Math.sqrt(
	        						Math.pow(point.getX(),2) + 
	        						Math.pow(point.getY(),2) + 
	        						Math.pow(point.getZ(),2));
	        	sum += squareroot;
			}

			double rawSum = sum;
			
	        // Totals below 50 count as no movement: nine points of magnitude 5 give 45 and become
	        // 0, while ten give 50 and stay. The base per-second value times the period is added
	        // in both cases.
	        sum = (sum < 50 ? 0 : sum);

	        sum += Utils.BASE_KCAL_ACTIVITY_VALUE_PER_SECOND * (Utils.getDataSendingPeriod());
	        
        	Log.v(TAG, "[" + Utils.getDataSendingPeriod() + "s] Total kcal " + (sum * Utils.ACTIVITY_MULTIPLIER * Utils.ACTIVITY_SECONDARY_MULTIPLIER) + " kcal, base/s 60.74074 kcal, "
        			+ " Raw activity: " + rawSum);
			
			kcalValue = sum * Utils.ACTIVITY_MULTIPLIER * Utils.ACTIVITY_SECONDARY_MULTIPLIER;
			sendDataToActivity.run();
		}
	}

	public void setCalibrated(boolean calibrated) {
		this.calibrated = calibrated;
	}

	public boolean isCalibrated() {
		return calibrated;
	}
}
