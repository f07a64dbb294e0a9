/*
 * Collects heart-rate readings from an ANT radio and sends them in batches. onCreate gets the ANT
 * interface when the device supports it; once the ANT service connects, the listener enables the
 * radio, claims the interface, registers antMessageReceiver and opens channel 0. Each received
 * message adds its BPM byte to hrData and updates the app's BPM value at most once a second.
 * HrCollectionTimerTask periodically drains hrData under the parentContext lock and sends it with
 * the last GPS location through DataManager.
 */
package com.telrevel.newwell.realtimeevents.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class HrBeltService extends Service
{
	public static final String TAG = "HrBeltService";
	/**
	 * Static, so the instance is shared beyond this service object and read by the listener,
	 * channel setup and teardown.
	 */
	public static AntInterface antInterface = null;
	
	/**
	 * Set to this service in onCreate and used only as the lock around hrData.
	 */
	protected static Context parentContext = null;
	private Timer timer = null;
	private List<Integer> hrData = null;
	private NewwellRealtimeEventsApp app = null;
	/**
	 * Wall-clock ms of the last app.setBpmValue call, used to throttle it.
	 */
	private long lastUpdateTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.v(TAG, "HrBelt Service onCreate() begin");
		this.app = (NewwellRealtimeEventsApp)getApplicationContext();
		this.hrData = new ArrayList<>();
		// Initialize ANT+ interface
		if (AntInterface.hasAntSupport(app))
		{
			Log.v(TAG, "ANT supported, getting instance");
			// Without ANT support antInterface stays null; the timer still runs but nothing fills
			// hrData.
			antInterface = AntInterface.getInstance(getApplicationContext(), antServiceListener);
		}
		timer = new Timer();
		// The same value serves as first delay and period, so a batch goes out every
		// Utils.getDataSendingDelay() ms.
		timer.schedule(new HrCollectionTimerTask(), Utils.getDataSendingDelay(), Utils.getDataSendingDelay());
		parentContext = this;
		Log.v(TAG, "HrBelt Service onCreate() end");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
		unregisterAntReceiver();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {		
		// We don't provide binding, so return null
		return null;
	}
	
	private class HrCollectionTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			Log.d(TAG, "HRCollectionTimerTask::run()");
			// Copying and clearing inside the lock lets the receiver keep adding values while the
			// send runs outside it.
			ArrayList<Integer> tempHrData = new ArrayList<>();
			synchronized (parentContext)
			{
				tempHrData.addAll(hrData);
				hrData.clear();
			}
			if (tempHrData != null && tempHrData.size() > 0)
			{
                Log.d(TAG, "Has data.");
                GpsCoordinate location = null;
                if (app.isGpsLocationEnabled())
                {
                    location = app.getLastGpsLocation();
                }
				DataManager.sendDataPacket("HrBeltService.java", 0, location, tempHrData);
                // A later packet carries a location only if one is published again after this
                // send.
                app.setLastGpsLocation(null);
			}
		}
	}
	
	private void registerAntReceiver() {
		Log.d(TAG, "registerAntReceiver()");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION");
		registerReceiver(antMessageReceiver, intentFilter);

		// Set up channel to receive data
		if (!antChannelSetup((byte)0x01, (byte)0x00, (short)0, (byte)0x78, (byte)0x00, (short)0x2F86, (byte)0x39, (byte)0x00)) {
			Log.w(TAG, "onClick Open channel: Channel Setup failed");
		}
		else {
			Log.e(TAG, "Could not set up channel.");
		}		
	}

	/**
	 * The first AntInterfaceException stops the sequence and returns false; true means
	 * ANTOpenChannel returned without error.
	 */
	private boolean antChannelSetup(byte networkNumber,byte channelNumber,short deviceNumber,byte deviceType, byte txType, short channelPeriod, byte radioFreq, byte proxSearch)
	{
		boolean channelOpen = false;
		try {
			antInterface.ANTAssignChannel(channelNumber, (byte) 0, networkNumber);
			antInterface.ANTSetChannelId(channelNumber, deviceNumber, deviceType, txType);
			antInterface.ANTSetChannelPeriod(channelNumber, channelPeriod);
			antInterface.ANTSetChannelRFFreq(channelNumber, radioFreq);
			antInterface.ANTSetChannelSearchTimeout(channelNumber, (byte) 0x00);
			antInterface.ANTSetLowPriorityChannelSearchTimeout(channelNumber, (byte) 0xFF);

			// Proximity search is applied only when the device number is 0.
			if(deviceNumber == 0)
			{
				antInterface.ANTSetProximitySearch(channelNumber,proxSearch);
			}
			antInterface.ANTOpenChannel(channelNumber);
			channelOpen = true;
		}
		catch (AntInterfaceException aie)
		{
			Log.e(TAG, "AntInterfaceException: " + aie.getMessage());
		}
		return channelOpen;
	}

	// Unregister the receiver messages from ANT service
	private void unregisterAntReceiver() {
		Log.d(TAG, "unregisterAntReceiver()");
		try {
			// Channel 0 is the one registerAntReceiver opens; an exception from either call,
			// including a null antInterface or an unregistered receiver, skips the rest and is
			// only logged.
			antInterface.ANTUnassignChannel((byte) 0);
			unregisterReceiver(antMessageReceiver);
		} catch (Exception e) {
			Log.d(TAG, "Exception in unregisterAntReceiver(): " + e.getMessage());
		}		
	}

	/**
	 * The service connection listener
	 */
	private AntInterface.ServiceListener antServiceListener = new AntInterface.ServiceListener()
	{
		// This is called when the ANT service is connected
		public void onServiceConnected()
		{
			Log.d(TAG, "antServiceListener - onServiceConnected()");

			// Enable ANT
			try {
				// A failure to enable is logged, and the claim below is still tried.
				antInterface.enable();
			} catch (Exception e) {
				Log.d(TAG, "Ant exception1 " + e.getMessage());
				Log.e(TAG, e.getMessage(), e);
			}

			// Check whether access to the ANT service is already claimed
			try {
				// registerAntReceiver runs only once this app holds the interface; if the claim is
				// refused nothing is registered.
				if (antInterface.hasClaimedInterface()) { // Already has access
					Log.d(TAG, "onServiceConnected, hasClaimedInterface.");
					registerAntReceiver();
				} else { // Doesn't have access, request it from the ANT interface class
					Log.d(TAG, "Claim interface now.");
					if (antInterface.claimInterface()) {
						Log.d(TAG, "Interface was claimed.");
						registerAntReceiver();
					} else {
						Log.w(TAG, "Couldn't claim interface.");
					}
				}
			}
			catch (Exception e) {
				Log.d(TAG, "Ant exception2: " + e.getMessage());
			}
		}

		// This is called when the ANT service is disconnected
		@Override
		public void onServiceDisconnected() {
			Log.d(TAG, "antServiceListener - onServiceDisconnected()");
			unregisterAntReceiver();
		}
	};

	/**
	 * The service message receiver
	 */
	private final BroadcastReceiver antMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.v(TAG, "antMessageReceiver::onReceive()");

        	byte[] ANTRxMessage = intent.getByteArrayExtra("com.dsi.ant.intent.ANT_MESSAGE");
        	
        	// Index 10 is read, so shorter messages are only logged.
        	if (ANTRxMessage.length > 10)
        	{
	        	// Masking reads the byte as unsigned 0..255: a raw byte of -106 gives 150.
	        	int bpm = 0xff & ANTRxMessage[10];
	        	Log.i(TAG, "RCV BPM: " + bpm);
				// Zero readings are neither stored nor shown.
				if (bpm > 0)
				{
                    synchronized (parentContext)
                    {
                        hrData.add(bpm);
                    }
                    // After an update at 10000 ms, readings at 10500 and 11000 only go into
                    // hrData; one at 11001 updates the app.
                    if (System.currentTimeMillis() - lastUpdateTime > 1000)
                    {
                        app.setBpmValue(bpm);
                        lastUpdateTime = System.currentTimeMillis();
                    }
				}
        	}
        	else
        	{
        		Log.v(TAG, "NORCV BPM");
        	}
		}
	};
}
