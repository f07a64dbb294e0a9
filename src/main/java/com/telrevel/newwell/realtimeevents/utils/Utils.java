/*
 * Holds app-wide constants and a few static helpers that the rest of the app reads. Two behaviour
 * flags are derived from SOFTWARE_BRANDING, and the rest return fixed values. The data-sending
 * period and its millisecond delay are written together under one lock, so each locked read sees a
 * pair that was set at the same time. The exercise start time is read from and removed from a
 * private SharedPreferences file, and access to that file is serialized by a separate lock.
 */
package com.telrevel.newwell.realtimeevents.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.telrevel.newwell.droid.shared.dao.PacketMode;
import com.telrevel.newwell.droid.shared.data.AutoLoginEntry;
import com.telrevel.newwell.droid.shared.enums.SoftwareVersion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	public static final String TAG = "Utils";
	
	public static final int VIEW_PRIVATE = 0;
	public static final int VIEW_GROUP = 1;
	
	public static final boolean LOG_MORE = true; 
	public static final boolean EXTRA_DEBUG = false;
	public static final boolean DUMMY_BELT = false;
	
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 0;
	public static final int VERSION_SUB = 20;
	public static final String VERSION_ADD = "";
	
	public static final int USERNAME_MINIMUM_LENGTH = 5;
	
	public static final int SCORE_FETCHING_TIME_DELAY = 10000; // 10 sec
	public static final int MESSAGE_FETCHING_TIME_DELAY = 10000; // 10 sec
	
	public static final int MESSAGES_FROM_DAYS_IN_PAST = 4;
	public static final int DAILY_GREEN_LIGHT = 129;
	public static final int DAILY_YELLOW_LIGHT = 219;
	public static final int WEEKLY_GREEN_LIGHT = 849;
	public static final int WEEKLY_YELLOW_LIGHT = 1249;
	
	public static final int INTENSITY_GREEN_LIGHT = 69;
	public static final int INTENSITY_YELLOW_LIGHT = 84;
	
	public static final double ACTIVITY_MULTIPLIER = 0.0003825;
	public static final double ACTIVITY_SECONDARY_MULTIPLIER = 0.1;
	public static final double BASE_KCAL_ACTIVITY_VALUE_PER_SECOND = 60.74074;
	
	public static final long GPS_UPDATE_START_DELAY = 625;  // ms
	public static final long GPS_UPDATE_INTERVAL = 625;  // ms
	
	public static final long COMPETITOR_DATA_UPDATE_PERIOD = 5000; // 5 sec
	public static final long COMPETITOR_DATA_UPDATE_DELAY = 1000; // 1 sec
	/**
	 * The averaging window is the competitor update period plus 2500 ms, so 5000 + 2500 = 7500 ms,
	 * which is longer than one update cycle.
	 */
	public static final long GPS_SPEED_AVERAGING_PERIOD = COMPETITOR_DATA_UPDATE_PERIOD + 2500; // ms 
	
	public static final int DRAG = 2;
	
	public static final String MOVESCOUNT_SETTINGS_FILE = "movescountSettingsFile";
	
	public static final int LIST_ITEM_TEXT_COLOR = 0xFFFF9900;
	
	public static final int NO_MODE = 0;
	public static final int ZOOM = 1;
	
	public static final int MAP_MODE_OSMO = 0;
	public static final int MAP_MODE_CUSTOM_MAP = 1;
	
	/**
	 * Picks the custom map mode (value 1) at compile time, and MAP_MODE_OSMO is the other choice.
	 */
	public static final int USE_MAP_MODE = MAP_MODE_CUSTOM_MAP;
	
	public static final SoftwareVersion SOFTWARE_BRANDING = SoftwareVersion.REALTIME_EVENTS;
	public static final AutoLoginEntry AUTOLOGIN = null;
	
	/**
	 * 30 * 60 * 1000L = 1,800,000 ms, and the L suffix makes the multiplication long.
	 */
	public static final long TIMEOUT_TIME = 30 * 60 * 1000L; // 30 minutes
	
	/**
	 * Each constant bundles the fixed channel parameters for one ANT radio setup, and callers read
	 * them through the public final fields.
	 */
	public static enum ANTConfiguration {
		GarminAntPlus(
				(byte) 0x01
				, (byte) 0x00
				, (short) 0x0000
				, (byte) 120
				, (byte) 0x00
				, (short) 0x2F86
				, (byte) 57
				, (byte) 0x00),
		SuuntoAnt(
				(byte) 0x00
				, (byte) 0x41
				, (short) 0x0000
				, (byte) 0x04
				, (byte) 0x00
				, (short) 0x199A
				, (byte) 0x41
				, (byte) 0x0A);
		
		private ANTConfiguration(byte networkNumber, byte channelNumber, short deviceNumber, byte deviceType, byte txType, short channelPeriod, byte radioFreq, byte proxSearch) {
			this.networkNumber = networkNumber;
			this.channelNumber = channelNumber;
			this.deviceNumber = deviceNumber;
			this.deviceType = deviceType;
			this.txType = txType;
			this.channelPeriod = channelPeriod;
			this.radioFreq = radioFreq;
			this.proxSearch = proxSearch;
			
			// values are printed as unsigned
			StringBuilder sb = new StringBuilder(200);
			// Masking with 0xff or 0xffff turns the signed byte or short into its unsigned value,
			// so (byte) 0x80 prints as 128 rather than -128.
			sb.append(name()).append("[networkNumber=").append(networkNumber & 0xff).append(", channelNumber=").append(channelNumber & 0xff);
			sb.append(", deviceNumber=").append(deviceNumber & 0xffff).append(", txType=").append(txType & 0xff).append(", channelPeriod=");
			sb.append(channelPeriod & 0xffff).append(", radioFreq=").append(radioFreq & 0xff).append(", proxSearch=").append(proxSearch & 0xff).append("]");
			// The description is built once in the constructor and cached, so asString does no
			// work per call.
			_toString = sb.toString();
		}
		public final byte networkNumber;
		public final byte channelNumber;
		public final short deviceNumber;
		public final byte deviceType;
		public final byte txType;
		public final short channelPeriod;
		public final byte radioFreq;
		public final byte proxSearch;
		public final String _toString;
		
		public String asString() {
			return _toString;
		}
	}
	
	
	
	/**
	 * This field is not final, so the active configuration can be reassigned at run time, and it
	 * starts as the second enum constant.
	 */
	public static ANTConfiguration ANT_CONFIGURATION = ANTConfiguration.SuuntoAnt;
	
	public static boolean SelectSelfOnLogin() {
		return true;
	}
	
	private static final int DEFAULT_DATA_SENDING_PERIOD = 5;
	/**
	 * The period is in seconds and the delay in milliseconds, and after the initializers they are
	 * written only in setDataSendingPeriod under DATA_PERIOD_LOCK, which keeps the delay equal to
	 * period * 1000.
	 */
	private static int DATA_SENDING_PERIOD = DEFAULT_DATA_SENDING_PERIOD;
	private static int DATA_SENDING_DELAY = DATA_SENDING_PERIOD * 1000;
	private static final Object DATA_PERIOD_LOCK = new Object();
	/**
	 * Restores the 5-second default through the locked setter, so the delay returns to 5000 ms.
	 */
	public static void ResetSettings() {
		setDataSendingPeriod(DEFAULT_DATA_SENDING_PERIOD);
	}
	/**
	 * There is no range check, so zero gives a zero delay and a negative period gives a negative
	 * delay. Periods above about 2,147,483 seconds overflow the int multiplication.
	 */
	public static void setDataSendingPeriod(final int periodInSeconds) {
		synchronized (DATA_PERIOD_LOCK) {
			DATA_SENDING_PERIOD = periodInSeconds;
			DATA_SENDING_DELAY = DATA_SENDING_PERIOD * 1000;
		}
	}
	
	/**
	 * Only a period of exactly 5 seconds maps to MOBILE_5S, and any other value, such as 10,
	 * yields MOBILE.
	 */
	public static PacketMode GetPacketMode() {
		synchronized (DATA_PERIOD_LOCK) {
			if (DATA_SENDING_PERIOD == 5)
				return PacketMode.MOBILE_5S;
			else
				return PacketMode.MOBILE;
		}
	}
	
	public static int getDataSendingPeriod() {
		synchronized (DATA_PERIOD_LOCK) {
			return DATA_SENDING_PERIOD;
		}
	}
	
	public static int getDataSendingDelay() {
		synchronized (DATA_PERIOD_LOCK) {
			return DATA_SENDING_DELAY;
		}
	}
	
	/**
	 * Returns false only for the REALTIME_EVENTS_TOP_ATHLETES branding, so with the current
	 * REALTIME_EVENTS branding it returns true.
	 */
	public static boolean IsLeavingGroupEnabled() {
		return 
			!SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS_TOP_ATHLETES);
	}
	
	public static boolean IsSpecialHorseAnalyserNoSendMode() 
	{
		return false;
	}
	
	private final static Object EXERCISE_START_TIME_LOCK = new Object();
	
	/**
	 * Stored text must follow this pattern of year.month.day hour:minute:second and a time zone,
	 * or parsing fails.
	 */
	private final static SimpleDateFormat exerciseStartTimeSDF = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");

	/**
	 * Returns null when the key is absent or the text does not parse, and a parse failure is only
	 * printed. The lock covers just the preferences read.
	 */
	public static Date GetExerciseStartTime(Activity parentActivity) {
		Date result = null;
		String text = null;
		synchronized (EXERCISE_START_TIME_LOCK) {
			SharedPreferences settings = 
				parentActivity.getSharedPreferences(Utils.MOVESCOUNT_SETTINGS_FILE, Context.MODE_PRIVATE);
			// The key string must match, spelling included, the key removed in
			// ClearExerciseStartTime and the one used wherever the time is stored.
			text = settings.getString("excercise_start_time", null);	
		}

		if (null != text) {
			Log.v(TAG, "Got start time: " + text);
			try {
				result = exerciseStartTimeSDF.parse(text);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static void ClearExerciseStartTime(Activity parentActivity) {
		synchronized (EXERCISE_START_TIME_LOCK) {
			SharedPreferences settings = 
				parentActivity.getSharedPreferences(Utils.MOVESCOUNT_SETTINGS_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("excercise_start_time");
			// commit writes synchronously while the lock is held, so a concurrent
			// GetExerciseStartTime waits until the removal is finished.
			editor.commit();
		}
	}
	
	public static boolean IsSettingsTriggerForSuuntoTracking() {
		// True only for the REALTIME_EVENTS branding, which is the current SOFTWARE_BRANDING
		// value.
		return SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS);
	}

	public static boolean isSettings2VisibleDuringTracking() {
		return true;
	}

	public static boolean isSettings2MenuOptionAlwaysHidden() {
		return
			false
		;
	}

	public static boolean IsClearSuuntoExerciseOnExitEnabled() {

		return
			false;
	}
}
