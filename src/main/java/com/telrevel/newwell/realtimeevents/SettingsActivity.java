/*
 * Settings screen for a tracking session. It toggles three background features, which are the
 * activity watcher, GPS location and the HR belt ANT service. It also picks a data sending period
 * of 5 or 120 seconds and an ANT configuration, and it records an exercise start time taken from
 * the server. Whether each feature is on is kept in the shared application object, mostly as a
 * stored service intent that is non-null while running. checkControls re-reads that state after
 * every click, spinner change, activity result and service stop, so button labels always follow
 * it. A broadcast receiver, registered in onCreate and unregistered in onDestroy, stops the HR
 * belt service when it reports a connection error.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.realtimeevents.activity_watcher.ActivityWatcherActivity;
import com.telrevel.newwell.realtimeevents.services.GpsLocationService;
import com.telrevel.newwell.realtimeevents.services.HrBeltAntService;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "SettingsActivity";
	private final static boolean setTrackingAsTitle = true;
	
	private NewwellRealtimeEventsApp app = null;
	/**
	 * Set to true just before the first checkControls, so the next onItemSelected callback is
	 * dropped instead of being taken as a user choice. That callback comes from the programmatic
	 * setSelection and the spinner's initial layout, and handling it could overwrite
	 * Utils.ANT_CONFIGURATION.
	 */
	private boolean ignoreSpinnerSelection = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.app = ((NewwellRealtimeEventsApp)getApplicationContext());
		
		setContentView(R.layout.settings);
        
        setTitle(getResources().getString(R.string.tracking));
        
        IntentFilter filter = new IntentFilter();
        // This action string must match the one checked in the receiver's onReceive and the one
        // HrBeltAntService broadcasts.
        filter.addAction("com.telrevel.newwell.realtimeevents.services.HrBeltAntService.errorConnecting");
        
        registerReceiver(receiver, filter);
        
        setupHrBeltSpinner();
        
        ignoreSpinnerSelection = true;
		checkControls();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Rebuilds every control from current state and re-attaches click listeners, so it can be
	 * called any number of times. The activity watcher and GPS count as on when the app holds
	 * their intent, while the HR belt uses the app's enabled flag.
	 */
	private void checkControls() {
		RadioButton radioButton5, radioButton2min;
		radioButton2min = (RadioButton)findViewById(R.id.radioButton_mode_2min);
		radioButton5 = (RadioButton)findViewById(R.id.radioButton_mode_5sec);
		
		if (radioButton2min != null && radioButton5 != null) {
			// A period other than 5 or 120 checks neither radio button, leaving the layout
			// default.
			if (Utils.getDataSendingPeriod() == 5) {
				radioButton5.setChecked(true);
			} else if (Utils.getDataSendingPeriod() == 120) {
				radioButton2min.setChecked(true);
			}
			if (Utils.IsSpecialHorseAnalyserNoSendMode()) {
				radioButton5.setVisibility(View.GONE);
				radioButton2min.setVisibility(View.GONE);
			}
		}
		
		Button button = (Button)findViewById(R.id.activity_watcher_enabled);
		
		if (button != null) {
			if (app.getActivityWatcherIntent() != null) {
				button.setText(R.string.on);
			} else {
				button.setText(R.string.off);
			}
			button.setOnClickListener(this);
			if (Utils.IsSpecialHorseAnalyserNoSendMode()) {
				button.setVisibility(View.GONE);
			}
		}
		button = (Button)findViewById(R.id.settings_button_apply_mode_selection);
		if (button != null) {
			button.setOnClickListener(this);
			if (Utils.IsSpecialHorseAnalyserNoSendMode()) {
				button.setVisibility(View.GONE);
			}
		}
		button = (Button)findViewById(R.id.gps_enabled);
		if (button != null) {
			if (app.getGpsLocationServiceIntent() != null) {
				button.setText(R.string.on);
			} else {
				button.setText(R.string.off);
			}
			button.setOnClickListener(this);
		}
		button = (Button)findViewById(R.id.hr_belt_enabled);
		if (button != null) {
			if (app.isHrBeltEnabled()) {
				button.setText(R.string.on);
			} else {
				button.setText(R.string.off);
			}
			button.setOnClickListener(this);
		}
		button = (Button)findViewById(R.id.settings_start);
		if (button != null) {
			button.setOnClickListener(this);
			// Once a start time has been saved, the start button stays disabled.
			if (Utils.GetExerciseStartTime(this) != null) {
				button.setEnabled(false);
			} else {
				button.setEnabled(true);
			}
		}
		if (Utils.IsSpecialHorseAnalyserNoSendMode()) {
			TextView tv = (TextView)findViewById(R.id.textview_activity_watcher);
			tv.setVisibility(View.GONE);
			tv = (TextView)findViewById(R.id.textview_transmit_mode);
			tv.setVisibility(View.GONE);
		}
		checkBeltSpinner();
	}
	
	private Spinner getHrBeltSpinner() {
		return (Spinner)findViewById(R.id.spinner_hr_belt);
	}
	
	/**
	 * Maps the current ANT configuration to a spinner index: GarminAntPlus gives 1 and any other
	 * non-null value gives 0. A null configuration leaves the selection as it is. The spinner is
	 * locked while the HR ANT service runs, so the configuration cannot change under a live belt
	 * connection.
	 */
	private void checkBeltSpinner() {
		Spinner spinner = getHrBeltSpinner();
		if (Utils.ANT_CONFIGURATION != null) {
			if (Utils.ANT_CONFIGURATION.equals(Utils.ANTConfiguration.GarminAntPlus)) {
				spinner.setSelection(1);
			} else {
				spinner.setSelection(0);
			}
		}
		if (app.isHRAntBeltServiceRunning()) {
			spinner.setEnabled(false);
		}
		else {
			spinner.setEnabled(true);
		}
	}
	
	private void setupHrBeltSpinner() {
		
		Spinner spinner = getHrBeltSpinner();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 and 1 must match the order of the spinner's entries; any other
				// position is logged and ignored.
				String chosenConfig = (String)parent.getItemAtPosition(position);
				Log.i(TAG, "SELECTED " + position + ": " + chosenConfig + ", id " + id);
				if (ignoreSpinnerSelection) {
					ignoreSpinnerSelection = false;
					Log.i(TAG, "Ignoring spinner selection");
					return;
				}
				Utils.ANTConfiguration newConfig;
				
				if (position == 0) {
					newConfig = Utils.ANTConfiguration.SuuntoAnt;
				} else if (position == 1) {
					newConfig = Utils.ANTConfiguration.GarminAntPlus;
				} else {
					Log.w(TAG, "Invalid position " + position);
					return;
				}
				
				// The shared configuration is only written when the choice differs from the
				// current one.
				if (newConfig != null && !newConfig.equals(Utils.ANT_CONFIGURATION)) {
					Log.i(TAG, "Setting ANT config: " + newConfig);
					Utils.ANT_CONFIGURATION = newConfig;
				}
				
				checkControls();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		// Back returns RESULT_OK, the same result the start button uses.
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Starting an exercise needs at least one of the three services to be running.
	 */
	private boolean isSomethingEnabled() {
		return app.isActivityWatcherServiceRunning() || app.isGpsLocationServiceRunning() || app.isHRAntBeltServiceRunning();
	}
	
	@Override
	public void onClick(View v) {
		// finish is deferred until checkControls has refreshed the screen.
		boolean doFinish = false;
		switch (v.getId()) {
		case R.id.settings_button_apply_mode_selection:
			if (setTransmitMode()) {
				Log.d(TAG, "Changing transmit mode");
				restartTransmitTimers();
			} else {
				Log.d(TAG, "Transmit mode not changed");
			}
			break;
		case R.id.activity_watcher_enabled:
			if ( app.getActivityWatcherIntent() != null ) {
				stopActivityWatcher();
			} else {
				// The activity watcher and the HR belt are mutually exclusive. The watcher cannot
				// start while an HR belt intent is stored, and the belt button is refused while
				// the watcher is on (see the hr_belt_enabled case).
				if (app.getHrBeltServiceIntent() != null) {
					Toast duration_toast = Toast.makeText(this,
							R.string.disable_hrbelt_first, Toast.LENGTH_SHORT);
					duration_toast.show();
					// This break leaves the switch without launching the watcher, but
					// checkControls below still runs.
					break;
				}
				startActivityWatcher();
			}
			break;
		case R.id.gps_enabled:
			if ( app.getGpsLocationServiceIntent() == null ) {
				startGpsLocationService();
			} else {
				stopGpsLocationService();
			}
			break;
		case R.id.hr_belt_enabled:
			if (app.getActivityWatcherIntent() != null) {
				Toast duration_toast = Toast.makeText(this,
						R.string.disable_activity_watcher_first,
						Toast.LENGTH_SHORT);
				duration_toast.show();
				break;
			}
			onActivateHrBelt();
			break;
		case R.id.settings_start:
			if (isSomethingEnabled()) {
				// If the server time cannot be fetched, the activity stays open so the user can
				// retry.
				if (this.saveExerciseStartTime()) {
					setResult(Activity.RESULT_OK);
					doFinish = true;
				}
			} else {
				Toast duration_toast = Toast.makeText(this, R.string.no_option_on, Toast.LENGTH_SHORT);
				duration_toast.show();
			}
			break;
		}
		checkControls();
		if (doFinish) {
			finish();
		}

	}
	
	/**
	 * Returns true whenever either radio button is checked, even if the period is unchanged.
	 * Applying therefore always restarts the running senders.
	 */
	private boolean setTransmitMode() {
		RadioButton radioButton5, radioButton2min;
		radioButton2min = (RadioButton)findViewById(R.id.radioButton_mode_2min);
		radioButton5 = (RadioButton)findViewById(R.id.radioButton_mode_5sec);

		if (radioButton2min != null && radioButton5 != null) {
			if (radioButton5.isChecked()) {
				Utils.setDataSendingPeriod(5);
				return true;
			}
			else if (radioButton2min.isChecked()) {
				Utils.setDataSendingPeriod(120);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both flags are captured before anything is toggled. onActivateHrBelt flips the belt state,
	 * so calling it twice means stop then start. Restarting the activity watcher reopens its
	 * configuration activity.
	 */
	private void restartTransmitTimers() {
		final boolean activityWatcherWasOn = (app.getActivityWatcherIntent() != null);
		final boolean hrBeltWasOn = (app.getHrBeltServiceIntent() != null);
		
		if (hrBeltWasOn) {
			Log.d(TAG, "HR BELT ON, TURNING OFF");
			this.onActivateHrBelt();
			Log.d(TAG, "HR BELT OFF, TURNING ON AGAIN");
			this.onActivateHrBelt();
			Log.d(TAG, "HR BELT ON AGAIN");
		} 
		
		if (activityWatcherWasOn) {
			Log.d(TAG, "ACTIVITY WATCHER ON, STOPPING");
			this.stopActivityWatcher();
			Log.d(TAG, "ACTIVITY WATCHER OFF, STARTING");
			this.startActivityWatcher();
			Log.d(TAG, "ACTIVITY WATCHER ON again");
		}
	}

	/**
	 * Chooses stop or start from whether the service is actually running, not from the stored
	 * intent or the enabled flag.
	 */
	private void onActivateHrBelt() {
		Log.d(TAG, "onActivateHrBelt()");
		
		if (app.isServiceRunning(HrBeltAntService.class.getName())) {
			stopHrBeltService();
		} else {
			startHrBeltService();
		}
		checkControls();
	}
	
	private void startHrBeltService() {
		Log.v(TAG, "Start hrBelt Service service.");
		
		// The intent is kept in the app so a later stop can use it and checkControls can see that
		// the belt is on.
		Intent i = new Intent(this, HrBeltAntService.class);
		app.setHrBeltServiceIntent(i);
		startService(app.getHrBeltServiceIntent());
		app.setHrBeltEnabled(true);
	}
    
    private void stopHrBeltService() {
    	// This can be reached from the error receiver outside any click, so it refreshes the
    	// controls itself after clearing the intent and the flag.
    	if (app.isServiceRunning(HrBeltAntService.class.getName())) {
    		Log.v(TAG, "Terminating hrbelt service.");
    		stopService(app.getHrBeltServiceIntent());
    		app.setHrBeltServiceIntent(null);
    		app.setHrBeltEnabled(false);
            checkControls();
    	}
        else {
        	Log.v(TAG, "Tried to stop activity watcher service, but it is not running.");
        }
    }
    
	private void stopActivityWatcher() {
    	if (app.getActivityWatcherIntent() != null) {
    		Log.v(TAG, "Terminating activity watcher service.");
    		stopService(app.getActivityWatcherIntent());
    		app.setActivityWatcherIntent(null);
    	}
        else {
        	Log.v(TAG, "Tried to stop activity watcher service, but it is not running.");
        }
    }
    
    /**
     * Request code that onActivityResult matches to recognise the watcher configuration result.
     */
    private static final int ACTIVTY_WATCHER_CONFIG_ACTIVITY_ID = 8;
	/**
	 * Only launches the configuration activity. This method does not set the app's watcher intent,
	 * so the button label changes only when checkControls runs after RESULT_OK.
	 */
	private void startActivityWatcher() {
		Log.v(TAG, "Start ActivityWatcher -activity");
		Intent i2 = new Intent(this, ActivityWatcherActivity.class);
		startActivityForResult(i2, ACTIVTY_WATCHER_CONFIG_ACTIVITY_ID);
	}
	
	private void startGpsLocationService() {
		Log.v(TAG, "Start gps location service.");

		Intent i = new Intent(this, GpsLocationService.class);
		app.setGpsLocationServiceIntent(i);
		startService(app.getGpsLocationServiceIntent());
		app.setGpsLocationEnabled(true);
	}
    
    private void stopGpsLocationService() {
    	Log.v(TAG, "Stop gps location service.");
    	// Nothing happens when no GPS intent is stored, so a repeated stop does no harm.
    	if (app.getGpsLocationServiceIntent() != null) {
    		stopService(app.getGpsLocationServiceIntent());
    		app.setGpsLocationServiceIntent(null);
    		app.setGpsLocationEnabled(false);
    	}
    }
    
    
	BroadcastReceiver receiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			// A connection error from the belt service stops it, which also clears its intent and
			// flag and refreshes the controls.
			if(intent.getAction().equals("com.telrevel.newwell.realtimeevents.services.HrBeltAntService.errorConnecting")) {
				stopHrBeltService();
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case ACTIVTY_WATCHER_CONFIG_ACTIVITY_ID:
				switch (resultCode) {
					// Only RESULT_OK triggers a refresh; any other result from the watcher screen
					// is ignored.
					case Activity.RESULT_OK:
						Log.d(TAG, "Activity watcher Activity.RESULT_OK " + resultCode);
						checkControls();
						break;
				}
				break;
		}
	}
	
	/**
	 * Fetches the server time with a blocking call on the calling thread, which is the UI thread
	 * when reached from onClick. The whole round trip is subtracted from the server's time. For
	 * example, a request starting at 1000 ms and ending at 1300 ms with a reply of 50000 stores
	 * 49700. Returns false on a missing reply or any exception.
	 */
	public boolean saveExerciseStartTime() {
		boolean result = false;
		try {
			
			final long timeBeforeRequesting = System.currentTimeMillis();
			
			Long serverTime = DataManager.getServerTime();
			
			// server time not received
			if (serverTime == null) {
				Toast duration_toast = Toast.makeText(getApplicationContext(), R.string.no_connection_to_server_try_again, Toast.LENGTH_SHORT);
				duration_toast.show();
				return false;
			} 
			
			final long timeAfterRequesting = System.currentTimeMillis();
			final long requestDuration = timeAfterRequesting - timeBeforeRequesting;
			
			SharedPreferences settings = getSharedPreferences("movescountSettingsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			final long serverTimeCompensated = serverTime - requestDuration;
			
			final Date date = new Date(serverTimeCompensated);
			// Formats in the device's default time zone and locale, and the zone name is included
			// in the stored text.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
			final String formattedDate = sdf.format(date);
			
			Log.d(TAG, "Saved exercise start time: " + serverTimeCompensated + " = " + formattedDate);
			editor.putString("excercise_start_time", formattedDate);
			// commit writes synchronously before the method reports success.
			editor.commit();
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Couldn't save exercise start time", ex);
			result = false;
		}
		return result;
	}

}
