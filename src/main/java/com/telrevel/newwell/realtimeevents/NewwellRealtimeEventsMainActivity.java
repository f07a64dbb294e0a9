/*
 * Main map screen: it sends the user to login when required, then shows either a street map or a
 * custom map image with the followed group's competitors and a heart-rate panel for the selected
 * person. A Timer runs CompetitorDataUpdater, which posts MESSAGE_DATA_UPDATED to
 * refreshDataHandler, and the handler redraws markers through updateCoordinates and the panel
 * through updateSinglePersonInfoView. Shared state (groups, followed group, selected competitor,
 * view mode, service intents) lives in the application object; menu sub-activities change it and
 * onActivityResult reacts. Broadcast receivers stop the measurement services on request and
 * forward kcal readings to DataManager.sendDataPacket.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.data.GpsCalibrationPoint;
import com.telrevel.newwell.droid.shared.enums.SoftwareVersion;
import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.droid.utils.SharedUtils;
import com.telrevel.newwell.realtimeevents.activity_watcher.ActivityWatcherService;
import com.telrevel.newwell.realtimeevents.adapter.OwnItemizedOverlay;
import com.telrevel.newwell.realtimeevents.adapter.OwnOverlayItem;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapCalibrator;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapChooser;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapView;
import com.telrevel.newwell.realtimeevents.grabber_tasks.CompetitorDataUpdater;
import com.telrevel.newwell.realtimeevents.groups.GroupChangeActivity;
import com.telrevel.newwell.realtimeevents.passive_mode.PassiveModeActivity;
import com.telrevel.newwell.realtimeevents.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class NewwellRealtimeEventsMainActivity extends MapActivity implements View.OnClickListener
{	
	/**
	 * Tag for every Log call in this class.
	 */
	public static final String TAG = "NewwellRealtimeEventsMainActivity";

	private NewwellRealtimeEventsApp app = null;
	
	/**
	 * Action shared by closeServicesIntent and the filter of stopServicesRequestReceiver; while
	 * that receiver is registered, a broadcast with this action stops the three measurement
	 * services.
	 */
	public static final String BROADCAST_STOP_SERVICES_REQUEST =
		"com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsMainActivity.stopServicesRequest";
	
    /**
     * Static, so it is built once per process and always carries BROADCAST_STOP_SERVICES_REQUEST
     * as its action.
     */
    public static final Intent closeServicesIntent = new Intent(BROADCAST_STOP_SERVICES_REQUEST); 
    
    /**
     * Sent to LoginActivity as the "loginFailed" extra; nothing in this class sets it to true.
     */
    private boolean loginFailed = false;
    /**
     * While true, the next usable coordinate recentres the map and then clears it; it is set back
     * to true when a person is chosen in PersonViewActivity or selectSelf selects the user's own
     * competitor.
     */
    private boolean firstGpsCoordinate = true;
    
    /**
     * MapActivity requires this override; no route is drawn, so it reports false.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    private CustomMapView customMapView = null;
    private MapView mapView = null;
    /**
     * Created in onCreate on the UI thread; the downloader thread posts what=1 with the Bitmap in
     * obj, or what=2 when loading failed.
     */
    private Handler mapDownloaderHandler = null;
    /**
     * Holds the download thread started by onNewCustomMapSelected; onReceivedMap interrupts it and
     * clears the field once a bitmap arrives.
     */
    private Thread mapDownloader = null;
    private Handler refreshDataHandler = null;
    /**
     * Non-null only while the refresh schedule is running; startRefreshDataGrabber and
     * stopRefreshDataGrabber keep at most one Timer alive.
     */
    private Timer updateDataTimer = null;
    /**
     * Time in ms of the back press that last showed the exit toast; starting at 0 makes the first
     * press always fall outside the two-second window.
     */
    private long closeTimer = 0;
    
    
    /**
     * Scans every running service and compares its class name exactly; onCreate uses the result
     * only for logging.
     */
    private boolean isServiceRunning(String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so no count limit can hide a match.
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Must precede checkControls and activateMapMode, which look views up with findViewById.
    	setContentView(R.layout.main);
    	
    	// Builds the title as app name, " - ", the version label and then major.minor.sub; with
    	// versions 1, 4 and 2 the title ends in "1.4.2".
    	setTitle(getResources().getString(R.string.app_name) + " - "
    			+ getResources().getString(R.string.version) + " "
    			+ Utils.VERSION_MAJOR + "."
    			+ Utils.VERSION_MINOR + "."
    			+ Utils.VERSION_SUB);
    	
    	// The check is only logged; this activity does not start or bind ActivityWatcherService
    	// here.
    	String serviceClass = ActivityWatcherService.class.getName();
    	boolean serviceRunning = isServiceRunning(serviceClass);
    	if (serviceRunning)
    	{
    		Log.d(TAG, "service " + serviceClass + " is running");
    	}
    	else
    	{
    		Log.d(TAG, "service " + serviceClass + " is NOT running");
    	}

    	//set global application class to keep state easily
    	app = ((NewwellRealtimeEventsApp)getApplicationContext());
		// The handlers, click listener and broadcast receivers below are created only when the
		// application object is present.
		if (app != null)
		{
			// Create own color map
			app.createUserColorMap();

			// reset timeout timer etc
			NetworkManager.setApplicationContext(this);
			// The same timestamp reset is repeated in onActivityResult on every return from a
			// child activity.
			NetworkManager.setTimeoutTimer(System.currentTimeMillis());
			
			// do we need to login?
			if (NetworkManager.isLoginRequired())
			{	
				// No map mode is activated on this path; a successful login returns through
				// onActivityResult, where onLogin activates it.
				startLoginActivity();
			}
			else
			{
				//activate selected map mode and do all the required init
				activateMapMode(app.getViewMode());
			}
			
			// Routes taps on the person info strip to onClick.
			checkControls();
			
			// Created on the UI thread so CompetitorDataUpdater, running on the Timer thread, can
			// hand updates over; only MESSAGE_DATA_UPDATED is acted on and any other what is
			// ignored.
			refreshDataHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
						case SharedConstants.MESSAGE_DATA_UPDATED:
							// Looked up on every message, so a change of followed group takes
							// effect on the next refresh tick.
							Group followedGroup = app.getGroupById(app.getFollowedGroup()); 
							if (followedGroup != null)
							{
								// if group was live map group, we are 
								// refreshing user's own group instead
								if (followedGroup.isLiveMapGroup() == true)
								{
									// A live-map group is shown with the primary group's
									// competitors, the same substitution
									// requestCompetitorsForGroup and updateSinglePersonInfoView
									// make.
									followedGroup = app.getGroupById(app.getPrimaryGroupId());
								}
								
								// Locks the Group object itself, the monitor
								// requestCompetitorsForGroup and requestUsersForGroup also hold
								// while replacing its lists.
								synchronized (followedGroup)
								{
									if (followedGroup.getCompetitors()!= null)
									{
										// Competitors already loaded: only the markers are rebuilt
										// from their stored positions.
										updateCoordinates(followedGroup);
									}
									else
									{
										//can be run at UI thread, this is done only on refreshdata timer refresh
										Log.d(TAG, "Request new competitors by handleMessage (DATA_UPDATED)");
										// This branch only loads and colours the list; no markers
										// are drawn until the next message reaches the branch
										// above.
										followedGroup.setCompetitors(DataManager.getCompetitors(followedGroup.getId()));
										// Colours are assigned right after the fetch because
										// updateCoordinates leaves out any competitor whose user
										// colour is null.
										app.setCompetitorColors(followedGroup.getId());
									}									
								}
								
								// Refresh info of the selected competitor
								if (app.getLastSelectedCompetitor() != null)
								{
									// The panel is refreshed only when a competitor is selected,
									// on every tick, so heart-rate text follows new data.
									updateSinglePersonInfoView();
								}
							}
							break;
						default:
							break;
					}
				}
			};
			
	    	// Captured so the anonymous Handler below can use the activity as the Toast context.
	    	final NewwellRealtimeEventsMainActivity activity = this;

			//called from background threads
			mapDownloaderHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Case 1 delivers the downloaded map and case 2 shows a short failure toast;
					// other message codes are ignored.
					switch (msg.what)
					{
					case 1:
						// obj is cast directly, so the sender must put a Bitmap (or null) there
						// for what=1.
						Bitmap map = (Bitmap)msg.obj;
						onReceivedMap(map);
						break;
					case 2:
						Toast toast = Toast.makeText(activity, R.string.failed_to_load_map, Toast.LENGTH_SHORT);
						toast.show();
						break;
					}
				}
			};
			
			// Both receivers are registered once here and removed only in
			// unregisterBroadcastReceivers (onDestroy or double back press), so they stay active
			// while the activity is paused.
			registerReceiver(serviceStartResultReceiver, new IntentFilter("com.telrevel.newwell.realtimeevents.activity_watcher.start_action"));
			registerReceiver(stopServicesRequestReceiver, new IntentFilter(BROADCAST_STOP_SERVICES_REQUEST));
		}
    }
    
    /**
     * Only the info strip gets a listener; a missing view leaves it unclickable without failing.
     */
    private void checkControls()
    {
		LinearLayout followingPersonInfo = (LinearLayout)findViewById(R.id.following_person_info);
		if (followingPersonInfo != null)
		{
			followingPersonInfo.setOnClickListener(this);
		}
    }

    @Override
	protected void onPause()
	{
		// Only the kcal receiver is dropped on pause; it is registered again when
		// serviceStartResultReceiver fires or SettingsActivity returns OK, not in onResume.
		unregisterServiceReceiver();
		
		super.onPause();
	}


	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    
	    Log.v(TAG, "onDestroy called");

	    // Marks login as required so a new instance of this activity starts at the login screen.
	    NetworkManager.setLoginRequired(true);

		//this stops only pending timers, startRefreshDataGrabber() restarts them
	    stopRefreshDataGrabber();
	    
	    //stop services forcefully
		stopMeasurementServices();
	    
		//unregister broadcast receivers
		unregisterBroadcastReceivers();
	}
    
    @Override
	protected void onResume()
	{
		super.onResume();
        // During the login flow the timer is started by onLogin via activateMapMode instead;
        // startRefreshDataGrabber cancels any existing Timer first, so repeated resumes keep a
        // single schedule.
        if (NetworkManager.isLoginRequired() == false)
        {        	
        	//reconnect timers etc.
        	startRefreshDataGrabber();
        }        	
	}

	/**
     * Finish Activity when back button is pressed twice within two seconds
     */
    @Override
    public void onBackPressed()
    {
    	Log.v(TAG, "onBackPressed, invalidate login.");
    	
    	// Example: closeTimer 0 makes the first press differ by far more than 2000 ms and show the
    	// toast; a second press 1500 ms later falls in the else branch and closes, while one 2500
    	// ms later just restarts the window.
    	if (System.currentTimeMillis() - closeTimer > 2000) 
    	{
			closeTimer = System.currentTimeMillis();
    		Toast.makeText(this, getResources().getString(R.string.to_close_application), Toast.LENGTH_SHORT).show();
    	}
    	else
    	{
    	    //require login next time
    	    NetworkManager.setLoginRequired(true);
    	    
    	    //here we must stop services and reconnect them on onResume
    	    stopRefreshDataGrabber();
    	    
    	    //here we have to force services to shut down
    	    stopMeasurementServices();
    	    unregisterBroadcastReceivers();
    	    
    	    // Temporary data is cleared before the activity finishes, so the next session starts
    	    // without cached values.
    	    app.clearTemporaryData();
    	    
    	    // Optionally clears the stored exercise start time, which filterMenu and the
    	    // R.id.settings handler read to choose between start and stop tracking.
    	    if (Utils.IsClearSuuntoExerciseOnExitEnabled())
    	    {
    	    	Utils.ClearExerciseStartTime(this);
    	    }
    	    
    	    // Finishing triggers onDestroy, whose stop calls then find null service intents and a
    	    // null timer and do nothing.
    	    super.onBackPressed();
    	}
    }
    
    private BroadcastReceiver stopServicesRequestReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the services are stopped; the refresh timer, receivers and the activity itself
			// stay as they are.
			if (BROADCAST_STOP_SERVICES_REQUEST.equals(intent.getAction()))
			{
				Log.v(TAG, "Received request to stop services");
				stopMeasurementServices();
			}
		}
    };
    
    /**
     * The activity watcher is stopped first because its stopper also drops the kcal receiver
     * before the service goes; each stopper is a no-op when its intent is already null.
     */
    private void stopMeasurementServices()
    {
		//stop activity watcher
		stopActivityWatcherService();
		
		//stop gps
		stopGpsService();

		//stop hr belt
		stopHrBeltService();
    }
    
    private void stopActivityWatcherService()
    {
		// The stored intent doubles as the running marker; clearing it and the enabled flag makes
		// registerServiceReceiver and later stop calls treat the service as stopped.
		if (app.getActivityWatcherIntent() != null)
		{
			Log.v(TAG, "Stopping Activity Watcher service");
			unregisterServiceReceiver();
			stopService(app.getActivityWatcherIntent());
			app.setActivityWatcherIntent(null);
			app.setActivityWatcherEnabled(false);
		}
		else
		{
			Log.v(TAG, "Activity Watcher service not running");
		}
    }
    
    private void stopGpsService()
    {
		// Same pattern as the activity watcher: stop with the saved intent, then clear the intent
		// and the enabled flag in the application object.
		if (app.getGpsLocationServiceIntent() != null)
		{
			Log.v(TAG, "Stopping GPS Location service");
			stopService(app.getGpsLocationServiceIntent());
			app.setGpsLocationServiceIntent(null);
			app.setGpsLocationEnabled(false);
		}
		else
		{
			Log.v(TAG, "GPS Location service not running");
		}
    }
    
    private void stopHrBeltService()
    {
		// Clearing this intent also switches updateSinglePersonInfoView back to the competitor's
		// stored bpm for the user's own entry.
		if (app.getHrBeltServiceIntent() != null)
		{
			Log.v(TAG, "Stopping HR belt service");
			stopService(app.getHrBeltServiceIntent());
			app.setHrBeltServiceIntent(null);
			app.setHrBeltEnabled(false);
		}
		else
		{
			Log.v(TAG, "HR belt service not running");
		}
    }
    
    /**
     * Receive Results for activityWatcher service that was started.
     */
    private BroadcastReceiver serviceStartResultReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.v(TAG, "ServiceReceiver registered.");
			// Any broadcast with the start action triggers registration; the intent's contents are
			// not read.
			registerServiceReceiver();
		}
    };
   
    private void registerServiceReceiver()
    {    	
    	// Registers only while the activity watcher intent is set, so it is a no-op when the
    	// service was never started or has been stopped.
    	if (app.getActivityWatcherIntent() != null)
    	{
			Log.d(TAG, "registerServiceReceiver ok.");
			
			// Set the broadcast receiver for recording the kcal increases
            IntentFilter intentFilter = new IntentFilter();
            // The activity watcher's result action; matching broadcasts reach broadcastReceiver,
            // which reads the kcal value.
            intentFilter.addAction("com.telrevel.newwell.realtimeevents.activity_watcher.result");
            registerReceiver(broadcastReceiver, intentFilter);
		}    	
    }
    
    private void unregisterServiceReceiver()
    {
    	// Unregistering a receiver that is not registered throws IllegalArgumentException;
    	// catching it lets onPause and stopActivityWatcherService call this whatever the current
    	// registration state.
    	try
    	{
    		unregisterReceiver(broadcastReceiver);
    		Log.v(TAG, "BroadcastReceiver unregistered.");
    	}
    	catch (Exception e)
    	{
    		Log.e(TAG, e.getMessage());
    	}
    }
    
    private void startLoginActivity()
    {    	
    	Log.v(TAG, "Start Login-Activity");
    	
        // The "loginFailed" extra tells the login screen about a previous failure; the result
        // returns under LOGIN_ACTIVITY.
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("loginFailed", loginFailed);
        intent.putExtras(bundle);
        
        startActivityForResult(intent, SharedConstants.LOGIN_ACTIVITY);
    }
    
    /**
     * Every return from a child activity resets the network timeout timer and then dispatches on
     * the request code; codes without a case (score view, messages, stopwatch, send-to) get
     * nothing beyond that reset.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	Log.d(TAG, "Activity result: request=" + requestCode + ", result=" + resultCode + ", data=" + data);
    	
		super.onActivityResult(requestCode, resultCode, data);
		
		//reset timeout timer
    	NetworkManager.setTimeoutTimer(System.currentTimeMillis());
		
		switch (requestCode)
		{
		case SharedConstants.LOGIN_ACTIVITY:
        	// An autologin failure closes the activity without showing the login screen again.
        	if (resultCode == SharedConstants.MESSAGE_AUTOLOGIN_FAILED)
        	{
        		Log.e(TAG, "Autologin failed, stopping...");
        		
        		finish();
				break;
        	}
			
			// Cancelling the login screen exits the app rather than staying on an unusable map.
			if (resultCode == RESULT_CANCELED)
			{
				//exit when user press back-button in login dialog
				finish();
				break;
			}
			
			// With null data none of this runs and login remains required.
			if (data != null)
			{
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					// getBoolean defaults to false, so a bundle without the "loginSucceeded" key
					// also finishes the activity.
					boolean loginSucceeded = bundle.getBoolean("loginSucceeded");
					if (loginSucceeded == false)
					{
						//exit when user press back-button in login dialog
						finish();
						break;
					}
				}
				else
				{
					//no result data from login dialog, exit
					finish();
					break;
				}

				//clear old temporary data
				app.clearTemporaryData();
				
				onLogin();
				// onLogin runs first and may already start the refresh timer via activateMapMode;
				// clearing the flag afterwards lets later onResume calls restart the timer.
				NetworkManager.setLoginRequired(false);
			}
			break;
			
		case SharedConstants.PERSON_VIEW_ACTIVITY:
						
			switch (resultCode)
			{
			case RESULT_OK:
			case RESULT_CANCELED:
				Log.d(TAG, "Returned from person view activity with result ok: " + app.getLastSelectedCompetitor());
				
				// Arming recentring makes the map jump to the newly chosen person's position on
				// the next update.
				firstGpsCoordinate = true;
				
				updateSinglePersonInfoView();
				break;
			}
			break;
			
		case SharedConstants.MAP_CHOOSER_ACTIVITY:
			
			switch (resultCode)
			{
			case RESULT_OK:
				// OK with map data loads that map; OK without data or a cancel both fall back to
				// the street map, so custom mode is never left showing no map.
				if (app.getSelectedCustomMapData() != null)
				{
					onNewCustomMapSelected();
				}
				else
				{
					app.setViewMode(Utils.MAP_MODE_OSMO);
					activateMapMode(app.getViewMode());
				}
				break;
			case RESULT_CANCELED:
				app.setViewMode(Utils.MAP_MODE_OSMO);
				activateMapMode(app.getViewMode());
				break;
			}
			break;
			
		case SharedConstants.GROUP_CHANGE_ACTIVITY:
			
			switch (resultCode)
			{
				case RESULT_OK:
				case RESULT_CANCELED:
				{
					Log.v(TAG, "Got new followed group id: " + app.getFollowedGroup());
					// Competitors and users for the new group are fetched synchronously before the
					// redraw below.
					onFollowedGroupChanged();
					
					//this is necessary to update user info window instantly to select group
					Group group = app.getGroupById(app.getFollowedGroup());
					if (group != null)
					{
						synchronized (group)
						{
							updateCoordinates(group);
						}
					}
					break;
				}
			}
			break;
			
		case SharedConstants.SETTINGS_ACTIVITY:
			Log.d(TAG, "Settings activity -> " + resultCode + ", use satellite maps? " + app.isSatelliteMaps());
			switch (resultCode)
			{
				case RESULT_OK:
				{
					Log.d(TAG, "SettingsActivity returned with ok.");
					
					//register kcal receiver if activity watcher is running
					registerServiceReceiver();
					break;
				}
				default:
					Log.d(TAG, "Result not OK");
					break;
			}
			
			// The satellite setting is reapplied on every return from settings, whatever the
			// result code.
			if (mapView != null)
			{
				Log.d(TAG, "Invalidating map view");
				mapView.setSatellite(app.isSatelliteMaps());
				mapView.invalidate();
			}
			
			break;
			
		case SharedConstants.PERSONAL_SETTINGS_ACTIVITY:
			
			switch (resultCode)
			{
			case RESULT_OK:
				
				// Nulling the groups makes requestGroups treat the next fetch as the first one, so
				// it resets the followed group to the primary group before the first group in the
				// list overrides it.
				app.setGroups(null);
				
				// Reloads the user's own competitor record before the groups are fetched again.
				app.setOwnCompetitor(DataManager.getCompetitor());
				
				if (requestGroups())
				{
					if (app.getGroups() != null && app.getGroups().size() > 0)
					{
						app.setFollowedGroup(app.getGroups().get(0).getId());
					}
					onFollowedGroupChanged();
					
					//this is necessary to update user info window instantly to select group
					Group group = app.getGroupById(app.getFollowedGroup());
					if (group != null)
					{
						synchronized (group)
						{
							updateCoordinates(group);
						}
					}
				}
				
				break;
			}
			
			break;
			
			
		case SharedConstants.PASSIVE_MODE_ACTIVITY:
			
			Log.d(TAG, "Passive mode exited, resuming data loading");
			
		    // startPassiveModeActivity stopped the timer before launching, so data loading resumes
		    // here.
		    startRefreshDataGrabber();
			break;
			
		}	
	}
    
    /**
     * Runs after a successful login: fetch groups and choose the followed group, load its
     * competitors and users, fetch invitations, then activate the stored map mode and fill the
     * info panel.
     */
    private void onLogin()
    {
    	Log.v(TAG, "onLogin, start requests.");
    	
		if (requestGroups())
		{
			if (app.getGroups() != null && app.getGroups().size() > 0)
			{
				// When a followed group is set it is replaced by the first group; with autologin
				// and the top-athletes branding, the first group whose getPublic1() equals 3 wins
				// instead, e.g. groups A(1), B(3), C(3) give B, and a single group skips the loop.
				if (app.getFollowedGroup() != null)
				{
					List<Group> groups = app.getGroups();
					app.setFollowedGroup(groups.get(0).getId());
					if (Utils.AUTOLOGIN != null && 
							Utils.SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS_TOP_ATHLETES))
					{
						Log.d(TAG, "AUTOLOGIN -> SELECT GROUP");
						if (groups.size() > 1)
						{
							Log.d(TAG, "GROUPS " + groups.size());
							for (Group g:groups)
					    	{
								
								Log.d(TAG, "GROUP id=" + g.getId() + " owner=" + g.getOwnerId() + 
										" pub=" + g.getPublic1());
								// The null check keeps groups without that value out of the
								// comparison.
								if (g.getPublic1() != null && 
										g.getPublic1().equals(3))
								{
									app.setFollowedGroup(g.getId());
									Log.d(TAG, "GROUP SET " + g.getId());
									break;
								}
					    	}
						}
					}
				}
			}
			
			Log.v(TAG,  "Set " + app.getFollowedGroup() + " as followed id.");

			// Only reached when requestGroups found at least one group.
			onFollowedGroupChanged();
		}
		
		//fetch invitations and show toast for them
		app.setInvitations(DataManager.getInvitations());
		if (app.getInvitations() != null && app.getInvitations().size() > 0)
		{
			Toast toast = Toast.makeText(this, getResources().getString(R.string.new_invitations, app.getInvitations().size()), Toast.LENGTH_LONG);
			toast.show();
		}
		
		
		// In street-map mode this starts the refresh timer; in custom mode without a loaded map it
		// opens the map chooser.
		activateMapMode(app.getViewMode());
				
		updateSinglePersonInfoView();
    }
    
    /**
     * Returns true when the fetched list is non-empty; only on the first fetch, when the stored
     * list was null, it also sets the followed group to the primary group, e.g. null list then
     * three groups returns true and follows the primary group.
     */
    private boolean requestGroups()
    {
    	Log.v(TAG, "Request Groups");

    	boolean firstGroupFetch = false;
    	if (app.getGroups() == null)
    	{
    		firstGroupFetch = true;
    	}
    	
    	if (app.getGroups() != null)
    	{
			// Locks the list being replaced while the new list is stored.
			synchronized (app.getGroups())
			{
				//fetch groups
				app.setGroups(DataManager.getGroups());
			}
    	}
    	else
    	{
    		//fetch groups
			app.setGroups(DataManager.getGroups());
    	}
    	
		if (app.getGroups().size() > 0)
		{
			if (firstGroupFetch == true)
			{
				app.setFollowedGroup(app.getPrimaryGroupId());
			}
			
			return true;
		}
		
		return false;
    }
    
    /**
     * Replaces the group's user list under the group's lock and reports whether the fetch gave a
     * non-null list; callers in this class ignore the result.
     */
    private boolean requestUsersForGroup(Integer groupId)
    {
    	Log.d(TAG, "Request users for group: " + groupId);
    	Group group = app.getGroupById(groupId);
    	if (group != null)
    	{
    		Log.d(TAG, "Group was found.");
			synchronized(group)
			{
	    		group.setUsers(DataManager.getUsers(groupId));
		    	
	    		//users is just list of all users
	    		if (group.getUsers() != null)
	    		{
	    			return true;
	    		}
			}
		}
		else
		{
			Log.d(TAG, "Group was not found for getGroupUsers()");
		}

		return false;
    }

    /**
     * Loads competitors for the group, or for the primary group when it is a live-map group, and
     * colours them; returns false when the group is unknown or the fetch gave null.
     */
    private boolean requestCompetitorsForGroup(Integer groupId)
    {
    	Log.d(TAG, "Request competitors for group: " + groupId);
    	Group group = app.getGroupById(groupId);
    	if (group != null)
    	{
    		Log.d(TAG, "Group was found.");
    		
    		//if group was live map group, we are refreshing user's own group instead
			if (group.isLiveMapGroup() == true)
			{
				Log.d(TAG, "Group is live map group, using own primary group instead!");
				group = app.getGroupById(app.getPrimaryGroupId());
			}
    		
			// The fetch runs while the lock is held, so the refresh handler cannot read a
			// half-replaced list of the same group.
			synchronized(group)
			{
				List<Competitor> competitors = DataManager.getCompetitors(group.getId());
				
				group.setCompetitors(competitors);
				
				if (group.getCompetitors() != null)
		    	{
					app.setCompetitorColors(group.getId());
		    	}
				else
		    	{
		    		Log.d(TAG, "group.getCompetitors() is null.");
		    		return false;
		    	}
			}
		}
		else
		{
			Log.d(TAG, "Group was not found.");
			return false;
		}
		
		return true;
    }
    
    /**
     * A null or non-positive followed id, e.g. 0, is replaced by the primary group id and stored;
     * competitors are then reloaded for that group (or the primary group if it is live-map) and
     * users for the followed group itself.
     */
    private void onFollowedGroupChanged()
    {
		Log.v(TAG, "onFollowedGroupChanged");

    	Integer followedGroupId = app.getFollowedGroup();
    	
    	if (followedGroupId == null || followedGroupId <= 0)
    	{
    		Log.d(TAG, "Group was not selected, selecting primary group.");
    		followedGroupId = app.getPrimaryGroupId();
    		app.setFollowedGroup(followedGroupId);
    	}
    	
    	//reset refresh competitors required has we requesting them now anyway
    	app.setRefreshCompetitorsRequired(false);
		
    	//refresh competitors and users
		requestCompetitorsForGroup(app.getFollowedGroup());
		requestUsersForGroup(app.getFollowedGroup());			

		// Runs after the competitor list is reloaded, since selectSelf searches that list.
		selectSelf();		
    }
    
    /**
     * When enabled, selects the user's own competitor in the followed group by id and arms
     * recentring; otherwise, or when there is no list or no match, the selection stays as it was.
     */
    private void selectSelf()
    {
    	if (Utils.SelectSelfOnLogin() == false)
        {
        	return;
        }
    	
    	if (app.getOwnCompetitor() != null && app.getOwnUser() != null && 
    			app.getFollowedGroup() != null)
    	{
    		Group myGroup = app.getGroupById(app.getFollowedGroup());
    		List<Competitor> compsList = myGroup.getCompetitors();
    		if (compsList == null)
    		{
    			return;
    		}
    		for (int i = 0; i < compsList.size(); i++)
    		{
    			Competitor c = compsList.get(i);
    			if (c.getId().equals(app.getOwnCompetitor().getId()))
    			{
    				app.setLastSelectedCompetitor(c.getId());
    				firstGpsCoordinate = true;
    				break;
    			}	
    		}
    	}
    }
    
    /**
     * Downloads only when the cached calibrator is for a different map id or has no image;
     * otherwise the cached calibrator is reused. The loading toast shows in both cases.
     */
    private void onNewCustomMapSelected()
    {    			
		if (customMapView != null)
		{
			CustomMap customMapData = app.getSelectedCustomMapData();
			if (customMapData != null)
			{
				Toast toast = Toast.makeText(this, R.string.loading_map_please_wait, Toast.LENGTH_LONG);
				toast.show();

				boolean updateMapRequired = true;
				if (app.getSelectedCustomMap() != null)
				{
					if (app.getSelectedCustomMap().getCustomMapData() != null)
					{
						if (app.getSelectedCustomMap().getCustomMapData().getId().equals(customMapData.getId()))
						{
							if (app.getSelectedCustomMap().getMapImage() != null)
							{
								updateMapRequired = false;
							}
						}
					}
				}
				
				if (updateMapRequired == true)
				{
					// The old calibrator is cleared so the view shows no stale map while the new
					// image downloads.
					customMapView.setCalibrator(null);
					
					// The thread reports through mapDownloaderHandler, so onReceivedMap runs later
					// on the UI thread.
					mapDownloader = new MapDownloaderThread(customMapData.getMapUrl(), mapDownloaderHandler);
					mapDownloader.start();
				}
				else
				{
					customMapView.setCalibrator(app.getSelectedCustomMap());
					customMapView.invalidate();
				}
			}		
		}
    }
    
    /**
     * Builds a calibrator from the downloaded bitmap and the selected map data and stores it in
     * the application object, which lets activateMapMode and onNewCustomMapSelected reuse it
     * without another download.
     */
    private void onReceivedMap(Bitmap bitmap)
    {
    	Log.v(TAG, "onReceivedMap called.");
    	
		if (customMapView != null)
		{
			Log.v(TAG, "Found customMapView, creating calibrator and setting map image. Which is: " + (bitmap == null ? "null!" : "not null."));

			CustomMapCalibrator calibrator = new CustomMapCalibrator(bitmap, app.getSelectedCustomMapData(), false);
			app.setSelectedCustomMap(calibrator);
			customMapView.setCalibrator(calibrator);
			
			// Calibration, centring and redraw happen only after the view has accepted the
			// calibrator.
			if (customMapView.getCalibrator() != null)
			{
				calibrator.calibrate();
				customMapView.centerMap();
				
				// Invalidate map view
				customMapView.invalidate();
			}
			else
			{
				Log.e(TAG, "Failed to create calibrator for customMap.");
			}
		}
		
		// The downloader has delivered its result, so it is interrupted and released.
		if (mapDownloader != null)
		{
			Log.v(TAG, "mapDownloader exists, sending interrupt and killing it.");
			mapDownloader.interrupt();
			mapDownloader = null;
		}
    }

	/**
	 * Adjusts the freshly inflated menu: disables messaging for commercial and live-map groups,
	 * removes items per branding, always removes send_to_movescount, retitles settings by tracking
	 * state, and decides whether settings2 stays. removeItem on an id not in the menu does
	 * nothing.
	 */
	private void filterMenu(Menu menu)
	{	
		Integer groupId = app.getFollowedGroup();
		
		if (groupId != null)
		{
			Group group = app.getGroupById(app.getFollowedGroup());
			if (group != null)
			{
				//commercial groups cant have messaging services
				if (group.isCommercialGroup() == true || group.isLiveMapGroup() == true)
				{
		    		menu.findItem(R.id.view_messages).setEnabled(false);
				}
			}			
		}
		
		if (Utils.SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS_TOP_ATHLETES))
		{
			menu.removeItem(R.id.personal_settings);
			menu.removeItem(R.id.settings);
			menu.removeItem(R.id.settings2);
            menu.removeItem(R.id.view_messages);
			menu.removeItem(R.id.passive_mode);
			menu.removeItem(R.id.stopwatch);
		}
				
		menu.removeItem(R.id.send_to_movescount);
		
		if (Utils.SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS))
		{
			// Only the settings item is retitled, so the loop stops once it is found.
			for (int idx = 0; idx < menu.size(); idx++)
			{
				MenuItem mi = menu.getItem(idx);
				
				if (mi.getItemId() == R.id.settings)
				{
					Date date = Utils.GetExerciseStartTime(this);
					if (date == null)
					{
						mi.setTitle(R.string.start_tracking);
					}
					else
					{
						mi.setTitle(R.string.stop_tracking);
					}
					break;
				}
			}
		}
		
		// settings2 stays only when it is not always hidden, an exercise start time is stored and
		// it is allowed during tracking; for example a stored start time with
		// isSettings2VisibleDuringTracking false removes it.
		if (Utils.isSettings2MenuOptionAlwaysHidden())
        {
            menu.removeItem(R.id.settings2);
        }
        else
        {
		    Date date = Utils.GetExerciseStartTime(this);
		    if (date == null)
		    {
				menu.removeItem(R.id.settings2);
		    }
        
        	else if (!Utils.isSettings2VisibleDuringTracking())
        	{
        		menu.removeItem(R.id.settings2);
        	}
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt from scratch each time it is prepared so the filters see the current
		// group, branding and tracking state; a view mode other than the two known ones leaves it
		// empty.
		menu.clear();
	
		MenuInflater inflater = getMenuInflater();
		
		int viewMode = app.getViewMode();
		if (viewMode == Utils.MAP_MODE_OSMO)
		{
			Log.d(TAG, "Inflate normal menu.");
			inflater.inflate(R.menu.main_menu, menu);
		}
		else if (viewMode == Utils.MAP_MODE_CUSTOM_MAP)
		{
			Log.d(TAG, "Inflate custom map menu");
			inflater.inflate(R.menu.custom_map_menu, menu);
		}
		
		filterMenu(menu);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only change_group and view_personlist are blocked, and only while app.stopwatchSuspended is
	 * set, each with its own toast; every other item passes.
	 */
	private boolean preCheckSelection(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.change_group:
			//you cannot change group if stopwatch is running or suspended
			if (app.stopwatchSuspended)
			{
				Toast.makeText(this, R.string.stopwatch_running_cant_change_group, Toast.LENGTH_SHORT).show();
				return false;
			}
			break;
		case R.id.view_personlist:
			//you cannot change followed person if stopwatch is running or suspended
			if (app.stopwatchSuspended)
			{
				Toast.makeText(this, R.string.stopwatch_running_cant_change_the_person_being_followed, Toast.LENGTH_SHORT).show();
				return false;
			}
			break;
		default:
			return true;
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A blocked item has already shown its toast and is not acted on.
		if (!preCheckSelection(item))
		{
			return false;
		}
	    
		switch (item.getItemId())
		{
		case R.id.settings:
		{

			Log.d(TAG, "R.id.settings");
			// When settings triggers tracking, no stored start time opens settings and a stored
			// one opens the send-to activity; otherwise settings always opens.
			if (Utils.IsSettingsTriggerForSuuntoTracking())
			{
				Date dateStarted = Utils.GetExerciseStartTime(this);
		    	if (dateStarted == null)
		    	{
		    		startSettingsActivity();
		    	}
		    	else
		    	{
		    		startSendToMovescountActivity();
		    	}
			}
	    	else
	    	{
	    		startSettingsActivity();
	    	}
			
			
			break;
		}
		
		case R.id.settings2:
		{
			Log.d(TAG, "R.id.settings2");
			
			startSettingsActivity();
		    
			break;
		}
		
		case R.id.send_to_movescount:
		{
			Log.d(TAG, "R.id.send_to_movescount");
			
			startSendToMovescountActivity();
		    
			break;
		}
		
		case R.id.change_group:
		{
			Log.d(TAG, "R.id.change_group");
			
			startGroupChangeActivity();

			break;
		}
		
		case R.id.view_personlist:
		{
			Log.d(TAG, "R.id.view_personlist");
			
			startViewPersonsActivity();
		}
		break;
		
		case R.id.view_scorelist:
		{
			Log.d(TAG, "R.id.view_scorelist");
			
			startViewScoreActivity();
		}
		break;

		case R.id.view_messages:
		{
			Log.d(TAG, "R.id.view_messages");
			
			startMessageViewActivity();
		}
		break;
			
		case R.id.personal_settings:
		{
			Log.d(TAG, "R.id.personal_settings");
			
			startPersonalSettingsActivity();
			break;
		}
		
		case R.id.stopwatch:
		{
			Log.d(TAG, "R.id.stopwatch");
			
			startStopwatchActivity();
			break;
		}
			
		case R.id.passive_mode:
		{
			Log.d(TAG, "R.id.passive_mode");
			
			startPassiveModeActivity();
			break;
		}
		
		case R.id.toggle_mapview:
		{
			Log.d(TAG, "R.id.toggle_mapview");
			
			// Toggles between the two modes; entering custom mode without a loaded map opens the
			// map chooser.
			if (app.getViewMode() == Utils.MAP_MODE_OSMO)
			{
				activateMapMode(Utils.MAP_MODE_CUSTOM_MAP);
			}
			else
			{
				activateMapMode(Utils.MAP_MODE_OSMO);
			}
		}
		break;
		
		case R.id.choose_map:
		    Log.d(TAG, "R.id.choose_map");
		    
			startMapChooserActivity();
			break;

		case R.id.friend_invite:
			// Started without a request code, so its return never reaches onActivityResult.
			startActivity(new Intent(this, FriendInviteActivity.class));
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private void startPassiveModeActivity()
	{
		Log.v(TAG, "Start Passive Mode -Activity");
		
        // The timer is stopped before passive mode and restarted in onActivityResult under
        // PASSIVE_MODE_ACTIVITY.
        stopRefreshDataGrabber();
		
		Intent intent = new Intent(this, PassiveModeActivity.class);
		startActivityForResult(intent, SharedConstants.PASSIVE_MODE_ACTIVITY);
	}
	
	private void startViewPersonsActivity()
	{
		Log.v(TAG, "Start View Persons -Activity");
		
		Intent intent = new Intent(this, PersonViewActivity.class);
		startActivityForResult(intent, SharedConstants.PERSON_VIEW_ACTIVITY);
	}
	
	private void startViewScoreActivity()
	{
		Log.v(TAG, "Start View Scores -Activity");
		
		Intent intent = new Intent(this, ScoreViewActivity.class);
		startActivityForResult(intent, SharedConstants.SCORE_VIEW_ACTIVITY);
	}
	
	private void startMessageViewActivity()
	{
		Log.v(TAG, "Start Message View -Activity");
		
		Intent intent = new Intent(this, MessageActivity.class);
		startActivityForResult(intent, SharedConstants.MESSAGE_VIEW_ACTIVITY);
	}
	
	private void startGroupChangeActivity()
	{
		Log.v(TAG, "Start group change -activity");
		
		Intent intent = new Intent(this, GroupChangeActivity.class);
		startActivityForResult(intent, SharedConstants.GROUP_CHANGE_ACTIVITY);
	}

	private void startSettingsActivity()
	{
		Log.v(TAG, "Start Settings-activity");
		
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivityForResult(intent, SharedConstants.SETTINGS_ACTIVITY);
	}
	
	private void startPersonalSettingsActivity()
	{
		Log.v(TAG, "Start PersonalSettings-activity");
		
		Intent intent = new Intent(this, PersonalSettingsActivity.class);
		startActivityForResult(intent, SharedConstants.PERSONAL_SETTINGS_ACTIVITY);
	}
	
	private void startSendToMovescountActivity()
	{
		Log.v(TAG, "Start SendToMovescount-activity");
		
		Intent intent = new Intent(this, SendToMovescountActivity.class);
		startActivityForResult(intent, SharedConstants.SEND_TO_MOVESCOUNT_ACTIVITY);
	}
	
	private void startStopwatchActivity()
	{
		Log.v(TAG, "Start Stopwatch -activity");
		
		Intent intent = new Intent(this, StopwatchActivity.class);
		startActivityForResult(intent, SharedConstants.STOPWATCH_ACTIVITY);
	}
	
	/**
	 * Stores the new mode, shows one map view and hides the other; on a switch from custom map to
	 * street map the street map is centred on the custom map's first calibration point.
	 */
	private void activateMapMode(int mapMode)
	{
		// Read before the new mode is stored, so the switch below can tell whether the mode
		// actually changed.
		int oldMode = app.getViewMode();
	
		if (app != null)
		{
			app.setViewMode(mapMode);
		}
		
		// Both views are looked up on every call instead of being cached.
		mapView = (MapView)findViewById(R.id.osm_mapview);
		customMapView = (CustomMapView)findViewById(R.id.custom_mapview);
		
		switch (mapMode)
		{
		case Utils.MAP_MODE_OSMO:
			Log.v(TAG, "MapMode is switching to OSMO now.");
			
			// Zero means no centre: the street map is recentred only when both values are
			// non-zero, so a calibration point with latitude or longitude exactly 0 leaves the
			// centre unchanged.
			double activeLat = 0f, activeLon = 0f;
			
			// Get current calibration point as active (initial) location
			if (oldMode != mapMode)
			{
				CustomMapCalibrator calibrator = customMapView.getCalibrator();
				if (calibrator != null)
				{
					GpsCalibrationPoint calibrationPoint = calibrator.getCalibrationPoint(0);
					if (calibrationPoint != null)
					{
						activeLat = calibrationPoint.getLatitude();
						activeLon = calibrationPoint.getLongitude();
					}
				}
			}
			
			if (customMapView != null)
			{
				customMapView.setEnabled(false);
				customMapView.setVisibility(View.GONE);
			}
			
			if (mapView != null)
			{
				mapView.setEnabled(true);
				mapView.setVisibility(View.VISIBLE);
				mapView.setSatellite(app.isSatelliteMaps());
				mapView.getController().setZoom(app.getZoomLevel());
				
				//add zoom controls to map
				mapView.setBuiltInZoomControls(true);
				
				// The timer starts only in street-map mode; switching to custom mode leaves any
				// running timer as it is.
				startRefreshDataGrabber();
				
				if (activeLat != 0f && activeLon != 0f)
				{
					GpsCoordinate calibratedCoordinate = new GpsCoordinate(activeLat, activeLon);
					// Converts the degree values into the integer form passed to the GeoPoint
					// constructor below.
					calibratedCoordinate.setLatitudeConvertedIntValue((int)SharedUtils.convertCoordinateToRealFormat(activeLat));
					calibratedCoordinate.setLongitudeConvertedIntValue((int)SharedUtils.convertCoordinateToRealFormat(activeLon));
					
					mapView.getController().setCenter(new GeoPoint(calibratedCoordinate.getLatitudeConvertedIntValue(),
							calibratedCoordinate.getLongitudeConvertedIntValue()));
				}
			}
			break;
		case Utils.MAP_MODE_CUSTOM_MAP:
			Log.v(TAG, "MapMode is switching to CustomMap now.");
			
			if (mapView != null)
			{
				mapView.setEnabled(false);
				mapView.setVisibility(View.GONE);
			}	
			
			if (customMapView != null)
			{
				customMapView.setEnabled(true);
				customMapView.setVisibility(View.VISIBLE);
				
				// The custom view handles its own touch events for panning.
				customMapView.setOnTouchListener(customMapView);
				
				// Cleared first so a stale calibrator is not drawn while the chooser is open.
				customMapView.setCalibrator(null);
				if (app.getSelectedCustomMap() != null)
				{
					customMapView.setCalibrator(app.getSelectedCustomMap());
					customMapView.invalidate();
				}
				else
				{
					startMapChooserActivity();
				}
			}				
			break;
		}
	}
	
	private void startRefreshDataGrabber()
	{
		Log.v(TAG, "Starting refresh data grabber.");
		// Any earlier Timer is cancelled first, so at most one schedule runs.
		if (updateDataTimer != null)
		{
			Log.v(TAG, "Refresh data grabber seemed to be already running, restarting it.");
			stopRefreshDataGrabber();
		}
		
		// A cancelled Timer cannot be reused, so each start creates a new one; the first run comes
		// after COMPETITOR_DATA_UPDATE_DELAY ms and then every COMPETITOR_DATA_UPDATE_PERIOD ms
		// with fixed delay.
		updateDataTimer = new Timer();
		updateDataTimer.schedule(
			new CompetitorDataUpdater(refreshDataHandler, app),
			Utils.COMPETITOR_DATA_UPDATE_DELAY,
			Utils.COMPETITOR_DATA_UPDATE_PERIOD);
	}
	
	private void stopRefreshDataGrabber()
	{
		Log.v(TAG, "Stopping refresh data grabber.");
		if (updateDataTimer != null)
		{
			// cancel drops all pending runs; a run already in progress is allowed to finish.
			updateDataTimer.cancel();
			updateDataTimer = null;
		}
	}
	
	private void startMapChooserActivity()
	{				
		Log.v(TAG, "Start map chooser activity.");
		
		Intent intent = new Intent(this, CustomMapChooser.class);
		startActivityForResult(intent, SharedConstants.MAP_CHOOSER_ACTIVITY);
	}
	
	/**
	 * In street-map mode, clears every overlay and builds one fresh overlay of coloured markers
	 * from the group's competitors; in custom mode it only asks the custom view to redraw.
	 */
	private void updateCoordinates(Group group)
	{
		if (app.getViewMode() == Utils.MAP_MODE_OSMO)
		{
			if (mapView.getOverlays() != null)
			{
				mapView.getOverlays().clear();
				
				List<OwnOverlayItem> competitorsToDisplay = new ArrayList<OwnOverlayItem>();
	
				if (group != null)
				{
					if (group.getCompetitors() != null)
					{
						for (Competitor c : group.getCompetitors())
						{	
							GpsCoordinate coord = new GpsCoordinate(c.getLatitude(), c.getLongitude());
							// A null latitude or longitude is treated as 0 before conversion.
							Double lat = new Double( c.getLatitude() != null ? c.getLatitude() : 0);
					        Double lon = new Double( c.getLongitude() != null ? c.getLongitude() : 0);
					        coord.setLatitudeConvertedIntValue(SharedUtils.convertCoordinateToRealFormat((int)(lat != null ? lat : 0)));
					        coord.setLongitudeConvertedIntValue(SharedUtils.convertCoordinateToRealFormat((int)(lon != null ? lon : 0)));
					        
					        if (coord != null)
					        {
					        	if (coord.getLatitude() != null && coord.getLongitude() != null)
					        	{
									// Only the first competitor with a non-zero position recentres
									// the map, and only while recentring is armed; later
									// competitors leave the centre alone.
									if (firstGpsCoordinate == true)
									{
										//if we only have gotten coordinate zeroes, don't use them to centralize the map
										if (coord.getLatitude() != 0.0 || coord.getLongitude() != 0.0)
										{							
											// Center mapview based on real coordinate data
											Log.d(TAG, "Center screen to converted int values: lat[" + coord.getLatitudeConvertedIntValue() + "] lon[" + coord.getLongitudeConvertedIntValue() + "]");
											mapView.getController().setCenter(new GeoPoint(coord.getLatitudeConvertedIntValue(),
													coord.getLongitudeConvertedIntValue()));							
											firstGpsCoordinate = false;
										}
									}

									// Create point on map
									OwnOverlayItem createdItem = 
										new OwnOverlayItem(new GeoPoint(coord.getLatitudeConvertedIntValue(), coord.getLongitudeConvertedIntValue()), c.getFirstName() + " " + c.getLastName(), c.getFirstName());
									// Competitors without a user colour are logged and left off
									// the map rather than drawn with a default marker.
									if (c.getUserColor() != null)
									{
										createdItem.setColor(c.getUserColor());
										createdItem.setMarker(c.getUserColor().getBitmap());
										competitorsToDisplay.add(createdItem);
									}
									else
									{
										Log.e(TAG, "Failed to add person to map since userColor was missing! Person id: " + c.getId() 
												+ " and group id: " + group.getId());
									}
					        	}
					        }
						}
					}
					else
					{
						Log.v(TAG, "Updating coordinates without group.");
					}
				}

				
				// The blue drawable is the overlay's default marker; each item replaces it with
				// its own colour bitmap.
				OwnItemizedOverlay overlay = new OwnItemizedOverlay(getResources().getDrawable(R.drawable.blue), this);

	            for(OwnOverlayItem item : competitorsToDisplay)
	            {
	            	overlay.addOverlay(item);
	            }

	            // Draw them into the map!
	            mapView.getOverlays().add(overlay);
	            // invalidate makes the map redraw with the new overlay.
	            mapView.invalidate();
			}
			else
			{
				Log.v(TAG, "no overlays");
			}
		}
		else
		{
			// The custom view draws from its own calibrator data, so no per-competitor work
			// happens here.
			customMapView.invalidate();
		}
	}
	
	/**
	 * Finds the selected competitor (id above 0) in the followed group, recentres on it once if
	 * armed, then fills the name, heart-rate text and intensity light; nothing changes when no
	 * competitor is selected or found.
	 */
	private void updateSinglePersonInfoView()
	{
		Log.v(TAG, "Update single person info view.");
		
		Competitor competitor = null;
		Group group = app.getGroupById(app.getFollowedGroup());
		// A live-map group shows the primary group's competitors instead.
		if (group != null && group.isLiveMapGroup())
			group = app.getPrimaryGroup();
		if (group != null)
		{
			synchronized (group)
			{
				if (app.getLastSelectedCompetitor() != null)
				{
					if (app.getLastSelectedCompetitor() > 0)
					{
						competitor = group.getCompetitorById(app.getLastSelectedCompetitor());
					}
				}
				
				if (competitor != null)
				{	
					if (firstGpsCoordinate == true)
					{	
						GpsCoordinate coord = new GpsCoordinate(competitor.getLatitude(), competitor.getLongitude());
						if (coord != null)
						{
							coord.setLatitudeConvertedIntValue(SharedUtils.convertCoordinateToRealFormat( 
									(int)(coord.getLatitude() != null ? coord.getLatitude() : 0)));
							coord.setLongitudeConvertedIntValue(SharedUtils.convertCoordinateToRealFormat( 
									(int)(coord.getLongitude() != null ? coord.getLongitude() : 0)));
							
							mapView.getController().setCenter(new GeoPoint(coord.getLatitudeConvertedIntValue(), coord.getLongitudeConvertedIntValue()));
							mapView.invalidate();
							
							firstGpsCoordinate = false;
						}
					}
					
					double tzPercentage = 0D;
					
					TextView personNameView = (TextView)findViewById(R.id.person_name);
					if (personNameView != null)
					{
						personNameView.setText(competitor.getFirstName() + " " + competitor.getLastName());
						personNameView.setTextColor(0xFFFF9900);
					}

					TextView personInfoView = (TextView)findViewById(R.id.person_info);
					if (personInfoView != null)
					{					
						Double bpmVal = null;
						// For the user's own entry while the HR belt service runs, the app's
						// latest bpm takes priority and is then cleared, so the next refresh falls
						// back to the competitor's stored value unless a new reading arrives.
						if (app.getHrBeltServiceIntent() != null && 
								app.getLastSelectedCompetitor().equals(app.getOwnCompetitor().getId()))
						{
							if (app.getBpmValue() != null)
							{
								bpmVal = (double)app.getBpmValue();
							}
							else
							{
								bpmVal = competitor.getBpmValue();
							}
							
							app.setBpmValue(null);
						}
						else
						{
							bpmVal = competitor.getBpmValue();
						}
						
						Integer minHr = competitor.getHeartRateMin();
						Integer maxHr = competitor.getHeartRateMax();
						// With no bpm the intensity stays 0, which also makes the light below
						// grey.
						if (bpmVal == null)
						{
							personInfoView.setText("HR ---, TZ ---");
							personInfoView.setTextColor(0xFFFF9900);
						}
						else
						{
							// Intensity comes from bpm and the competitor's min and max heart
							// rate; e.g. bpm 142.7 and intensity 65.4 display as "HR 142, TZ 65%
							// " since both are truncated.
							tzPercentage = 
								SharedUtils.calculateIntensity(
										bpmVal.intValue(),
										minHr,
										maxHr);
							personInfoView.setText(
									"HR " + 
									bpmVal.intValue() +
									", TZ " +
									(int)tzPercentage +
									"%  ");
							personInfoView.setTextColor(0xFFFFFFFF);
						}					
					}

					ImageView personIntensityView = (ImageView)findViewById(R.id.person_dailylight);
					if (personIntensityView != null)
					{
						// Red by default; 0 gives grey, up to INTENSITY_GREEN_LIGHT green, up to
						// INTENSITY_YELLOW_LIGHT yellow, anything above stays red.
						int personIntensityColor =
							R.drawable.dailylight_red;
						if (tzPercentage == 0D)
						{
							personIntensityColor =
								R.drawable.dailylight_gray;
						}
						else if (tzPercentage <= Utils.INTENSITY_GREEN_LIGHT)
						{
							personIntensityColor =
								R.drawable.dailylight_green;
						}
						else if (tzPercentage <= Utils.INTENSITY_YELLOW_LIGHT)
						{
							personIntensityColor =
								R.drawable.dailylight_yellow;
						}
						BitmapDrawable bmpDrawable =
							(BitmapDrawable)getResources().getDrawable(personIntensityColor);
						if (bmpDrawable != null)
						{
							personIntensityView.setImageBitmap(bmpDrawable.getBitmap());
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Only the info strip is handled; the same stopwatch rule as preCheckSelection blocks
		// opening the person list.
		switch(v.getId())
		{
		case R.id.following_person_info:
			
			//you cannot change followed person if stopwatch is running or suspended
			if (app.stopwatchSuspended)
			{
				Toast toast = Toast.makeText(this, R.string.stopwatch_running_cant_change_the_person_being_followed, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				startViewPersonsActivity();
			}
			break;
		}
	}
	
    /** {@link BroadcastReceiver} to receive kcal */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // -1 is the default when the "value" extra is missing, so only an exact -1 is rejected
            // and any other value, including 0, is sent.
            double kcal = intent.getDoubleExtra("value", -1);
            Log.d(TAG, "broadcastReceiver: onReceive: kcal " + kcal);
            if(kcal != -1)
            {
                Log.v(TAG, "Got data from ActivityWatcherService: " + kcal);
                GpsCoordinate validatedGps = null;
                // A GPS fix is attached only while GPS is enabled, and the stored fix is cleared
                // after every send so the same fix is not sent twice.
                if (app.isGpsLocationEnabled())
                {
                	validatedGps = app.getLastGpsLocation();
                }
                DataManager.sendDataPacket("NewwellRealtimeEventsMainActivity.java", kcal, validatedGps, null);
                app.setLastGpsLocation(null);
            }   
            else
            {
            	Log.v(TAG, "Got invalid data from ActivityWatcherService.");
            }
        }
    };
    
    /**
     * Both unregisters share one try, so if the first throws the second is not attempted and the
     * exception message is logged.
     */
    private void unregisterBroadcastReceivers()
	{
        try
        {
        	//since exiting, remove start service receiver also!
        	unregisterReceiver(serviceStartResultReceiver);
    		Log.v(TAG, "ServiceStartResultReceiver unregistered.");
        	
        	// Unregister this receiver and stop listening for broadcast
        	unregisterReceiver(stopServicesRequestReceiver);
            Log.v(TAG, "StopServiceRequestReceiver unregistered.");
        }
        catch (Exception e)
        {
        	Log.e(TAG, "Exception in " + TAG + ".java:unregisterBroadcastReceivers(): " + e.getMessage());
        }
	}
}
