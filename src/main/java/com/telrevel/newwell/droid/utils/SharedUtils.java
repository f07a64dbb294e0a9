/*
 * Static helpers: coordinate conversion to microdegrees, heart-rate intensity, date formatting,
 * time-zone listing, trimmed number parsing, and speed and distance between two GpsHistory fixes.
 * None of them keeps state between calls.
 */
package com.telrevel.newwell.droid.utils;

import com.telrevel.newwell.droid.shared.data.GpsHistory;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SharedUtils {
	/**
	 * Mean Earth radius in metres; every haversine distance scales with it.
	 */
	private static final double EARTH_RADIUS_M = 6371000.0;

	/**
	 * Unpacks a position that GpsLocationService packed as (degrees + minutes / 100 + tenths of
	 * seconds / 100000) * 100000 into microdegrees, e.g. 1230450 to 12512500. Negative values
	 * carry the sign in every part.
	 */
	public static int convertCoordinateToRealFormat(int packed) {
		int degrees = packed / 100000;
		// Integer division and % keep the sign of packed, so for -1230450 all three parts come out
		// negative.
		int minutes = (packed % 100000) / 1000;
		int tenthsOfSeconds = packed % 1000;
		// One degree is 60 minutes or 36000 tenths of seconds; each part is turned into
		// microdegrees, and only the fractional sum is rounded.
		return degrees * 1000000 + (int) Math.round(minutes * 1000000 / 60.0 + tenthsOfSeconds * 1000000 / 36000.0);
	}

	/**
	 * Decimal degrees to microdegrees.
	 */
	public static double convertCoordinateToRealFormat(double degrees) {
		// No rounding: 12.5 gives 12500000.0.
		return degrees * 1000000.0;
	}

	/**
	 * The share of the heart rate reserve in percent; 0 without a reading (bpm 0 or below) or
	 * without both limits.
	 */
	public static double calculateIntensity(int bpm, Integer hrMin, Integer hrMax) {
		if (bpm <= 0 || hrMin == null || hrMax == null) {
			return 0;
		}
		// Not clamped: 150 bpm with limits 60 and 180 gives 90 * 100 / 120 = 75, while 50 bpm
		// gives about -8.3.
		return (bpm - hrMin) * 100.0 / (hrMax - hrMin);
	}

	public static String getReadableTime(Date date) {
		if (date == null) {
			return "";
		}
		// A new formatter is made on every call, since SimpleDateFormat keeps state; it uses the
		// default time zone and locale.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
	}

	public static List<String> getTimeZones() {
		// The list is backed by the array, so adding to it or removing from it throws
		// UnsupportedOperationException.
		return Arrays.asList(TimeZone.getAvailableIDs());
	}

	public static double parseDouble(String text) {
		// Whitespace around the text is trimmed first; null text throws NullPointerException, and
		// other bad text throws NumberFormatException.
		return Double.parseDouble(text.trim());
	}

	public static int parseInteger(String text) {
		return Integer.parseInt(text.trim());
	}

	/**
	 * {speed in m/s, distance in m} between two fixes in decimal degrees, by the haversine formula
	 * over their times in milliseconds; the speed is 0 when the times are equal.
	 */
	public static Double[] calculateSpeedAndDistance(GpsHistory current, GpsHistory previous) {
		double lat1 = Math.toRadians(previous.getLatitude());
		double lat2 = Math.toRadians(current.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(current.getLongitude() - previous.getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: fixes 0.001 degree of latitude apart give about 111.2 m, and 10000 ms between
		// them gives about 11.1 m/s.
		double distance = 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// The absolute difference is used, so the order of the two fixes does not change the
		// speed.
		long millis = Math.abs(current.getTime() - previous.getTime());
		double speed = (millis == 0) ? 0d : distance / (millis / 1000.0);
		return new Double[] { speed, distance };
	}
}
