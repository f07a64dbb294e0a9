/*
 * Integer codes shared between screens and a background service: one group tags messages passed
 * between them, and the other identifies activities and similar targets. The two groups overlap
 * numerically, so a value only has meaning within its own group. Each value must stay unique
 * inside its group.
 */
package com.telrevel.newwell.droid.shared.constants;

public class SharedConstants {
	/***
	 * Activity<->Service message
	 */
	public static final int MESSAGE_DATA_UPDATED = 0;
	/**
	 * Message codes run from 0 to 10 without gaps, so a new update kind should take the next free
	 * number rather than reuse one.
	 */
	public static final int MESSAGE_UPDATE_COORDINATES = 1;
	public static final int MESSAGE_UPDATE_HRDATA = 2;
	public static final int MESSAGE_UPDATE_PULSE = 3;
	
	public static final int MESSAGE_UPDATE_SINGLE_PERSON_INFO = 4;
	public static final int MESSAGE_UPDATE_SCORES = 5;
	public static final int MESSAGE_UPDATE_MESSAGES = 6;
	public static final int MESSAGE_UPDATE_ALLMESSAGES = 7;
	public static final int MESSAGE_GOT_MESSAGES = 8;
	public static final int MESSAGE_UPDATE_LIST = 9;
	
	public static final int MESSAGE_AUTOLOGIN_FAILED = 10;
	

	/***
	 * Activity constants
	 */
	public static final int LOGIN_ACTIVITY=1;
	/**
	 * Activity codes start at 1 and use the same numbering for targets that are not screens, such
	 * as contact picking and the location service.
	 */
	public static final int PERSON_VIEW_ACTIVITY = 2;
	public static final int MAP_CHOOSER_ACTIVITY = 3;	
	public static final int SCORE_VIEW_ACTIVITY = 4;
	public static final int MESSAGE_VIEW_ACTIVITY = 5;
	public static final int SEND_MESSAGE_ACTIVITY=6;
	public static final int GROUP_CHANGE_ACTIVITY = 7;		
	public static final int ACTIVITY_WATCHER_CALIBRATION_ACTIVITY = 8;
	public static final int SETTINGS_ACTIVITY = 9;
	public static final int FRIEND_INVITE_ACTIVITY = 10;
	public static final int PICK_CONTACT = 11;
	public static final int GPS_LOCATION_SERVICE = 12;
	public static final int VIEW_INVITATIONS_ACTIVITY = 13;
	public static final int VIEW_INVITATION_ACTIVITY = 14;
	public static final int CREATE_INVITATION_ACTIVITY = 15;
	public static final int PERSONAL_SETTINGS_ACTIVITY = 16;
	public static final int CREATE_GROUP_ACTIVITY = 17;
	public static final int JOIN_GROUP_ACTIVITY = 18;
	public static final int VIEW_PUBLIC_GROUPS_ACTIVITY = 19;
	public static final int MANAGE_GROUP_ACTIVITY = 20;
	public static final int STOPWATCH_ACTIVITY = 21;
	public static final int PASSIVE_MODE_ACTIVITY=22;
	public static final int SEND_TO_MOVESCOUNT_ACTIVITY=23;

}
