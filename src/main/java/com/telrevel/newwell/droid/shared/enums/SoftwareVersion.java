/*
 * Lists seven product variants; declaration order fixes each ordinal.
 */
package com.telrevel.newwell.droid.shared.enums;

public enum SoftwareVersion {
	HORSE_ANALYSER,
		HOME_COACH,
		MILITUP, 
		REALTIME_EVENTS,
		REALTIME_EVENTS_TOP_ATHLETES,
		SAFE_HUNT, REALTIME_EVENTS_LE1
}
