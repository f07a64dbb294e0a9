/*
 * Shows a calibrate button that starts ActivityWatcherService, then closes once the service's
 * start result is known. The result arrives as a START_ACTION broadcast with a boolean "started"
 * extra, or is built locally when the service already runs. Either way, onStartResult shows a
 * toast, sets RESULT_OK or RESULT_CANCELED, unregisters the receiver and finishes.
 */
package com.telrevel.newwell.realtimeevents.activity_watcher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;

public class ActivityWatcherActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "ActivityWatcherActivity";
	
	private NewwellRealtimeEventsApp app = null;

	private BroadcastReceiver serviceStartResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v(TAG, "Updating UI now.");
			onStartResult(intent);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (NewwellRealtimeEventsApp) getApplicationContext();
		setContentView(R.layout.activity_watcher);

		checkControls();
	}

	@Override
	protected void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	private void checkControls() {
		Button button;

		button = (Button) findViewById(R.id.activity_watcher_calibrate);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_watcher_calibrate:
			startActivityWatcher();
			break;
		}
	}
	
	
	private void onStartResult(Intent intent) {
		// A missing extra counts as a failed start.
		boolean started = intent.getBooleanExtra("started", false);
		Toast toast;
		if (started) {
			toast = Toast.makeText(this, R.string.activity_watcher_start_ok, Toast.LENGTH_SHORT);
			setResult(RESULT_OK);
		} else {
			toast = Toast.makeText(this, R.string.activity_watcher_start_failed, Toast.LENGTH_SHORT);
			setResult(RESULT_CANCELED);
		}
		unregisterListener();
		toast.show();
		finish();
	}
	
	/**
	 * unregisterReceiver throws when the receiver is not registered. That happens in onDestroy
	 * after onStartResult has already unregistered it, or when calibrate was never clicked; the
	 * exception is only logged.
	 */
	private void unregisterListener() {
		try {
			unregisterReceiver(serviceStartResultReceiver);
			Log.v(TAG, "ServiceStartResultReceiver unregistered.");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}


	private void startActivityWatcher() {
		// Registered before startService because the service broadcasts its start result from
		// onCreate; a receiver registered later would miss it. A service that already runs is
		// not created again and sends none, so it counts as started.
		boolean running = app.isActivityWatcherServiceRunning();
		registerReceiver(serviceStartResultReceiver, new IntentFilter(ActivityWatcherService.START_ACTION));
		app.setActivityWatcherIntent(new Intent(this, ActivityWatcherService.class));
		startService(app.getActivityWatcherIntent());
		if (running)
			onStartResult(new Intent(ActivityWatcherService.START_ACTION).putExtra("started", true));
	}

}
