/*
 * Keeps application-wide state in memory for all activities and services. This includes login
 * credentials, the loaded groups and messages, competitor colors, map and message view settings,
 * service flags and intents, the last GPS fix, heart rate, speed and stopwatch values. Most
 * members are plain getters and setters; the logic sits in group lookup, competitor coloring,
 * applying refreshed competitor data and tracking the newest message time. createUserColorMap must
 * run before setCompetitorColors, which indexes the color list. Group lookup locks the group list,
 * handleRefreshData and the GPS location accessors lock the application object, and
 * setCompetitorColors locks the group it colors.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.InvitationDTO;
import com.telrevel.newwell.droid.shared.dao.Message;
import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.droid.shared.data.RefreshData;
import com.telrevel.newwell.droid.shared.data.UserColor;
import com.telrevel.newwell.realtimeevents.activity_watcher.ActivityWatcherService;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapCalibrator;
import com.telrevel.newwell.realtimeevents.services.GpsLocationService;
import com.telrevel.newwell.realtimeevents.services.HrBeltAntService;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewwellRealtimeEventsApp extends Application
{
	/**********************************************************************
	 *  fields
	 **********************************************************************/
	public static final String TAG = "NewwellRealtimeEventsApp";
    private String username;
    private String password;
    /**
     * Filled by createUserColorMap; setCompetitorColors cycles through it by index.
     */
    private List<UserColor> userColorMap = null;
    /**
     * Private messages; setMessages replaces this list, and addMessages appends to it.
     */
    private List<Message> messages = null;
    private List<Group> groups = null;
    private Integer lastSelectedCompetitor = null;;
    /**
     * Id of the followed group; handleRefreshData and MessageActivity resolve it with
     * getGroupById.
     */
    private Integer followedGroup = null;
    private User ownUser = null;
    private Competitor ownCompetitor = null;
    /**
     * Creation time in milliseconds of the newest message seen by setMessages or addMessages; it
     * starts at 0, so any message created after the epoch raises it.
     */
    private Long lastMessageDate = (long) 0;
    private int viewMode = Utils.MAP_MODE_OSMO;
    /**
     * Index into userColorMap of the next color to give; reset to 0 at the start of each
     * setCompetitorColors call.
     */
    private int lastGivenColor = 0;
    private int zoomLevel = 7;
    /**
     * The three refresh flags start true and are set back to true together by invalidateGroupData.
     */
    private boolean refreshCompetitorsRequired = true;
    private boolean refreshMessagesRequired = true;
    private boolean refreshUsersRequired = true;
    private Integer lastMessageReceiverId = null; 
    private CustomMap selectedCustomMapData = null;
    private CustomMapCalibrator selectedCustomMap = null;
    private boolean activityWatcherEnabled = false;
    private boolean gpsLocationEnabled = false;
    private boolean hrBeltEnabled = false;
    private Intent activityWatcherIntent = null;
    private Intent gpsLocationServiceIntent = null;
    private Intent hrBeltServiceIntent = null;
    private GpsCoordinate lastGpsLocation = null;
    private List<InvitationDTO> invitations = null;
    private Integer bpmValue = null;
    /**
     * Stored on the application object, so the mode chosen in MessageActivity outlives that
     * activity.
     */
    private int messageViewMode = Utils.VIEW_PRIVATE;  // private messages
    private boolean satelliteMaps = false;
    
    // Stopwatch data
    private long stopwatchStartTime = 0;
    /**
     * The stopwatch values are held here for other components to read and write; this class does
     * no timing arithmetic on them.
     */
    private long stopwatchElapsedTime = 0;
    private long stopwatchLapTime = 0;
    private long stopwatchElapsedBeforeLap = 0;
    /**
     * Public, so it is read and written directly without an accessor.
     */
    public boolean stopwatchSuspended = false;
    
    /**
     * Set through setGpsSpeedMetersPerSecond and set to null by clearTemporaryData.
     */
    private Double speedMetersPerSecond = null;
    
	/**********************************************************************
	 *  Services
	 **********************************************************************/
    
    public boolean isHRAntBeltServiceRunning()
    {	    
    	return isServiceRunning(HrBeltAntService.class.getName());	
    }

    public boolean isGpsLocationServiceRunning()
    {	    
    	return isServiceRunning(GpsLocationService.class.getName());	
    }
    
    public boolean isActivityWatcherServiceRunning()
    {	    
    	return isServiceRunning(ActivityWatcherService.class.getName());	
    }

    /**
     * Asks ActivityManager for up to Integer.MAX_VALUE running services and compares each
     * service's component class name with the given fully qualified name. The three wrappers above
     * pass names produced by Class.getName.
     */
    public boolean isServiceRunning(String className)
    {
	    ActivityManager manager = 
	    		(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : 
	    	manager.getRunningServices(Integer.MAX_VALUE)) 
	       {
	        if (className.equals(service.service.getClassName()))
	        		return true;
	       }
    	return false;
    }

	/**********************************************************************
	 *  Stopwatch
	 **********************************************************************/
	public long getStopwatchElapsedBeforeLap() {
            return stopwatchElapsedBeforeLap;
        }
    public void setStopwatchElapsedBeforeLap(long stopwatchElapsedBeforeLap) {
            this.stopwatchElapsedBeforeLap = stopwatchElapsedBeforeLap;
    }
    public long getStopwatchLapTime() {
            return stopwatchLapTime;
    }
    public void setStopwatchLapTime(long stopwatchLapTime) {
            this.stopwatchLapTime = stopwatchLapTime;
    }
    public long getStopwatchStartTime() {
        return stopwatchStartTime;
    }
    public void setStopwatchStartTime(long stopwatchStartTime) {
        this.stopwatchStartTime = stopwatchStartTime;
    }
    public long getStopwatchElapsedTime() {
        return stopwatchElapsedTime;
    }
    public void setStopwatchElapsedTime(long stopwatchElapsedTime) {
        this.stopwatchElapsedTime = stopwatchElapsedTime;
    }

	/**********************************************************************
	 *  Methods
	 **********************************************************************/
    public void createUserColorMap()
    {
    	// Builds a new list on each call, replacing any earlier one; the order fixes which color
    	// each index gets, so Blue is index 0 and Yellow index 7.
    	userColorMap = new ArrayList<UserColor>();
    	  	
		// Hardcoded colors
    	userColorMap.add(new UserColor(
    			"Blue", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.blue), 
    			Color.rgb(0, 0, 200)));
    	// Each entry pairs a name, a marker drawable and an RGB color; each drawable resource must
    	// be a bitmap for the BitmapDrawable cast to succeed.
    	userColorMap.add(new UserColor(
    			"Brown", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.brown),
    			Color.rgb(255, 128, 0)));
    	userColorMap.add(new UserColor(
    			"Green", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.green),
    			Color.rgb(0, 200, 0)));
    	userColorMap.add(new UserColor(
    			"Grey", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.grey),
    			Color.rgb(128, 128, 128)));
    	userColorMap.add(new UserColor(
    			"Light Blue", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.light_blue),
    			Color.rgb(0, 64, 255)));
    	userColorMap.add(new UserColor(
    			"Purple", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.purple),
    			Color.rgb(200, 22, 200)));
    	userColorMap.add(new UserColor(
    			"Red", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.red),
    			Color.rgb(255, 0, 0)));
    	userColorMap.add(new UserColor(
    			"Yellow", 
    			(BitmapDrawable)getResources().getDrawable(R.drawable.yellow),
    			Color.rgb(255, 255, 0)));
    }
    
	/** 
	 * Assigns the colors of the user color map to the competitors of the 
	 * group in turn, starting again from the first color when all are used.
	 * 
	 * @param groupId
	 */
    public void setCompetitorColors(Integer groupId)
    {
    	Log.d(TAG, "setCompetitorColors called with groupId: " + groupId);

    	// A null id or an unloaded group list also gives null here and reaches the error log at
    	// the end.
    	Group group = getGroupById(groupId);
    	if (group != null)
    	{
	    	if (group.getCompetitors() != null)
	    	{
		    	if (group.getCompetitors().size() > 0)
		    	{
		    		Log.d(TAG, "Ok to set competitor colors.");
		        	// Each call restarts at the first color, so the same competitor order always
		        	// gets the same colors.
		        	lastGivenColor = 0;  // set back to 0
		    		// Holds the group's lock while iterating, so code that also locks the group
		    		// cannot change it during the loop.
		    		synchronized (group)
		    		{		
				    	for (Competitor c: group.getCompetitors())
				    	{
				    		Log.d(TAG, "Setting color " + lastGivenColor + " for competitor " + c.getId());
				    			// Needs createUserColorMap to have run; with its 8 colors, 10
				    			// competitors get indices 0 to 7 and then 0 and 1 again.
				    			c.setUserColor(userColorMap.get(lastGivenColor));
				    			lastGivenColor++;
				    			// Wraps the index back to 0 after the last color.
				    			if (lastGivenColor >= userColorMap.size())
				    				lastGivenColor = 0;
				
				    	}
		    		}
		    	}
		    	else
		    		Log.w(TAG, "Setting competitor colors, but competitors size is 0.");
	    	}
	    	else
	    		Log.e(TAG, "Setting competitor colors, but competitors is null.");
    	}
    	else
    		Log.e(TAG, "Group was null for setcompetitorcolors!!!");
    }
    
    /**
     * Called in order to update competitor values.
     * 
     * @param data
     */
    public boolean handleRefreshData(List<RefreshData> data)
    {
    	// Locks the application object for the whole lookup and update; getGroupById additionally
    	// locks the group list inside.
    	synchronized (this)
    	{
        	// A null followedGroup gives a null group, and the method returns false.
        	Group group = getGroupById(this.followedGroup);
        	// A live map group is refreshed through the primary group, as the main activity shows it.
        	if (group != null && group.isLiveMapGroup())
        		group = getPrimaryGroup();
        	if (group == null)
        		return false;
        	
    		// Null or empty data returns false without touching any competitor.
    		if (data != null && data.size() > 0)
        	{
    			for (RefreshData d: data)
    			{
    				// Entries whose id matches no competitor in the group are skipped, yet the
    				// method still returns true.
    				Competitor c = group.getCompetitorById(d.getId());
    				if (c != null)
    				{
    					// Set map latest position
	    				c.setBpmValue(d.getBpmValue());
	    				c.setLongitude(d.getLongitude());
	    				c.setLatitude(d.getLatitude());
	    				c.setTrimpValue(d.getTrimpValue());
    				}
    			}
        	}
    		else
    			return false;
    	}

		// True means a group was found and the data was non-empty, not that any competitor
		// changed.
		return true;
    }
    
    /**
     * Fetches a complete group object with id from local application 
     * data. If group is not found, NULL value is returned.
     * Please make sure that this method is called with synchronized 
     * if content of the group is updated (e.g. positions, logs etc)
     * 
     * @param id
     * @return complete Group object if exists or null
     */
    public Group getGroupById(Integer id)
    {
    	// Returns null at once when either the id or the group list is missing.
    	if (id == null || groups == null)
    		return null;
    	
    	// Locks the list, so code that also synchronizes on it cannot modify it during the scan.
    	synchronized (groups)
    	{
	    	for (Group g: groups)
	    	{
	    		// Integer.equals compares values, so ids outside the boxed-integer cache still
	    		// match.
	    		if (g.getId().equals(id))
	    			return g;
	    	}
    	}
    	return null;
    }
    
    /**
     * Marks competitor, message and user data as requiring a refresh.
     */
    public void invalidateGroupData()
    {
    	// Sets all three flags together; they are cleared one at a time through their setters.
    	refreshCompetitorsRequired = true;
    	refreshMessagesRequired = true;
    	refreshUsersRequired = true;
    }
    
	/**********************************************************************
	 *  Setters / Getters
	 **********************************************************************/
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public int getViewMode() {
		return viewMode;
	}
	
    public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
    	
	public void setOwnUser(User ownUser) {
		this.ownUser = ownUser;
	}

	public User getOwnUser() {
		return ownUser;
	}
	
	public void setLastSelectedCompetitor(Integer lastSelectedCompetitor) {
		this.lastSelectedCompetitor = lastSelectedCompetitor;
	}

	public Integer getLastSelectedCompetitor() {
		return lastSelectedCompetitor;
	}
		
	public void setMessages(List<Message> messages) {
		// Expects a non-null list, because the loop below iterates it without a check.
		this.messages = messages;
		// lastMessageDate only moves forward here, so a list of older messages keeps the previous
		// newest time; for example, a stored 5000 with messages at 3000 and 4000 stays 5000.
		for (Message m: messages)
		{
			if (m.getTimeCreated() != null && m.getTimeCreated().getTime() > lastMessageDate)
				lastMessageDate = m.getTimeCreated().getTime();
		}
	}

	public void addMessages(List<Message> messages)
	{
		// Creates an empty list first, so after any call getMessages returns non-null.
		if (this.messages == null)
			this.messages = new ArrayList<Message>();
		
		// Null or empty input changes nothing beyond the list creation above.
		if (messages != null && messages.size() > 0)
		{
			for (Message m: messages)
			{
				// Messages without a creation time are appended but never move lastMessageDate. A
				// null lastMessageDate counts as 0. For example, a stored 1000 with messages at
				// 900 and 1500 ends at 1500.
				if (m.getTimeCreated() != null)
				{
					//set last message date
					if (m.getTimeCreated().getTime() > ((lastMessageDate != null) ? lastMessageDate : 0))
					{
						// Logs the previous value, before the update below.
						Log.v(TAG, "****Set new lastMessageDate: " + new Date((lastMessageDate != null) ? lastMessageDate : 0).toGMTString());
						lastMessageDate = m.getTimeCreated().getTime();
					}
				}
			}
			// Appends every given message, duplicates included, after the date scan.
			this.messages.addAll(messages);
		}
	}
	
	public List<Message> getMessages() {
		return messages;
	}
	
	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}

	public List<Group> getGroups() {
		return groups;
	}
	
	public void setFollowedGroup(Integer followedGroup) {
		this.followedGroup = followedGroup;
	}

	public Integer getFollowedGroup() {
		return followedGroup;
	}
	
	public void setRefreshCompetitorsRequired(boolean refreshCompetitorsRequired) {
		this.refreshCompetitorsRequired = refreshCompetitorsRequired;
	}

	public boolean isRefreshCompetitorsRequired() {
		return refreshCompetitorsRequired;
	}
	
	public void setRefreshMessagesRequired(boolean refreshMessagesRequired) {
		this.refreshMessagesRequired = refreshMessagesRequired;
	}

	public boolean isRefreshMessagesRequired() {
		return refreshMessagesRequired;
	}
	
	public void setRefreshUsersRequired(boolean refreshUsersRequired) {
		this.refreshUsersRequired = refreshUsersRequired;
	}

	public boolean isRefreshUsersRequired() {
		return refreshUsersRequired;
	}
	
	public void setLastMessageReceiverId(Integer lastMessageReceiverId) {
		this.lastMessageReceiverId = lastMessageReceiverId;
	}

	public Integer getLastMessageReceiverId() {
		return lastMessageReceiverId;
	}
	
	/**
	 * A null value set here is treated as 0 by addMessages.
	 */
	public void setLastMessageDate(Long lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}

	public Long getLastMessageDate() {
		return lastMessageDate;
	}
	
	public void setSelectedCustomMap(CustomMapCalibrator selectedCustomMap) {
		this.selectedCustomMap = selectedCustomMap;
	}

	public CustomMapCalibrator getSelectedCustomMap() {
		return selectedCustomMap;
	}
	
	public void setSelectedCustomMapData(CustomMap selectedCustomMapData) {
		this.selectedCustomMapData = selectedCustomMapData;
	}

	public CustomMap getSelectedCustomMapData() {
		return selectedCustomMapData;
	}

	public void setActivityWatcherEnabled(boolean activityWatcherEnabled) {
		this.activityWatcherEnabled = activityWatcherEnabled;
	}

	public boolean isActivityWatcherEnabled() {
		return activityWatcherEnabled;
	}
	
	public void setGpsLocationEnabled(boolean gpsLocationEnabled) {
		this.gpsLocationEnabled = gpsLocationEnabled;
	}

	public boolean isGpsLocationEnabled() {
		// Read under the application object's lock.
		synchronized (this)
		{
			return gpsLocationEnabled;
		}
	}
	
	public void setHrBeltEnabled(boolean hrBeltEnabled) {
		this.hrBeltEnabled = hrBeltEnabled;
	}
	
	public boolean isHrBeltEnabled() {
		return hrBeltEnabled;
	}

	public void setActivityWatcherIntent(Intent activityWatcherIntent) {
		this.activityWatcherIntent = activityWatcherIntent;
	}

	public Intent getActivityWatcherIntent() {
		return activityWatcherIntent;
	}
	
	public void setLastGpsLocation(GpsCoordinate lastGpsLocation) {
		// The GPS location is read, written and cleared under the application object's lock,
		// including in clearTemporaryData.
		synchronized (this)
		{
			this.lastGpsLocation = lastGpsLocation;
		}
	}
	
	public GpsCoordinate getLastGpsLocation() 
	{
		synchronized (this)
		{
			return this.lastGpsLocation;
		}
	}

	public void setGpsLocationServiceIntent(Intent gpsLocationServiceIntent) {
		this.gpsLocationServiceIntent = gpsLocationServiceIntent;
	}

	public Intent getGpsLocationServiceIntent() {
		return gpsLocationServiceIntent;
	}
	
	public void setOwnCompetitor(Competitor ownCompetitor) {
		this.ownCompetitor = ownCompetitor;
	}

	public Competitor getOwnCompetitor() {
		return ownCompetitor;
	}

	public void setInvitations(List<InvitationDTO> invitations) {
		this.invitations = invitations;
	}

	public List<InvitationDTO> getInvitations() {
		return invitations;
	}

	public Intent getHrBeltServiceIntent() {
		return hrBeltServiceIntent;
	}

	public void setHrBeltServiceIntent(Intent hrBeltServiceIntent) {
		this.hrBeltServiceIntent = hrBeltServiceIntent;
	}
	
	/**
	 * Returns the id of the first group whose public1 value is 0,
	 * or null if there is none.
	 */
	public Integer getPrimaryGroupId()
	{
		// With several matching groups, the earliest in list order wins; getPrimaryGroup below
		// applies the same test and returns the group itself.
		if (groups != null && groups.size() > 0)
		{
			for (Group g: groups)
			{
				if (g.getPublic1().equals(0))
					return g.getId();
			}
		}
		return null;
	}
	
	/**
	 * Returns the first group whose public1 value is 0,
	 * or null if there is none.
	 */
	public Group getPrimaryGroup()
	{
		// handleRefreshData uses this in place of a followed group that is a live map group.
		if (groups != null && groups.size() > 0)
		{
			for (Group g: groups)
			{
				if (g.getPublic1().equals(0))
					return g;
			}
		}
		return null;		
	}
	
	public int getMessageViewMode() {
		return messageViewMode;
	}

	public void setMessageViewMode(int messageViewMode) {
		this.messageViewMode = messageViewMode;
	}

	public Integer getBpmValue() {
		return bpmValue;
	}

	public void setBpmValue(Integer bpmValue) {
		this.bpmValue = bpmValue;
	}
	
	public boolean isSatelliteMaps() {
		return satelliteMaps;
	}

	public void setSatelliteMaps(boolean satelliteMaps) {
		this.satelliteMaps = satelliteMaps;
	}
	
	public void clearTemporaryData()
	{
		// Heart rate and speed are cleared without a lock, while the GPS fix is cleared under the
		// application object's lock, as in its accessors.
		setBpmValue(null);
		setGpsSpeedMetersPerSecond(null);
		synchronized (this)
		{
			lastGpsLocation = null;
		}
		Utils.ResetSettings();
	}

	public void setGpsSpeedMetersPerSecond(Double speedMetersPerSecond) {
		this.speedMetersPerSecond = speedMetersPerSecond;
	}

	public Double getGpsSpeedMetersPerSecond() {
		return speedMetersPerSecond;
	}

}
