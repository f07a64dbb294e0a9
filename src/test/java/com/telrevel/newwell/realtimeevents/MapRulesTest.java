/*
 * Checks rules that need no login: how CustomMapCalibrator turns a calibration string into points
 * and pixel scales, and how SharedUtils unpacks coordinates and computes intensity.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.data.GpsPoint;
import com.telrevel.newwell.droid.utils.SharedUtils;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapCalibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The calibration of custom maps and the coordinate and intensity rules of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	/**
	 * The string is read as longitude|latitude|x|y groups, and calibrate() is called before any
	 * point is asked for.
	 */
	private static CustomMapCalibrator calibrated(String calibration) {
		CustomMap map = new CustomMap();
		map.setCalibrationString(calibration);
		CustomMapCalibrator calibrator = new CustomMapCalibrator(null, map, false);
		calibrator.calibrate();
		return calibrator;
	}

	@Test
	public void calibratorAveragesScalesAndPlacesPoints() {
		CustomMapCalibrator two = calibrated("24|60|0|0|25|59|100|200");
		assertEquals(59.0, two.getCalibrationPoint(1).getLatitude(), 0);
		assertEquals(200, two.getCalibrationPoint(1).getMapY());
		assertNull(two.getCalibrationPoint(2));
		// Lat 59.5, lon 24.25 against the first point (24, 60) at pixel (0, 0): 0.25° × 100 px
		// gives x 25 and 0.5° × 200 px gives y 100.
		GpsPoint point = two.getPoint(59500000, 24250000);
		assertEquals(25, point.getX());
		assertEquals(100, point.getY());

		// the second pair has 200 px per degree east and 400 south: the averages are 150 and 300
		point = calibrated("24|60|0|0|25|59|100|200|27|58|500|600").getPoint(59500000, 24500000);
		assertEquals(75, point.getX());
		assertEquals(150, point.getY());

		// corners of a rectangular map: the first pair shares a latitude, the second a longitude
		point = calibrated("24|60|0|0|25|60|100|0|25|59|100|200").getPoint(59500000, 24250000);
		assertEquals(25, point.getX());
		assertEquals(100, point.getY());

		// A single point yields no calibration points at all.
		assertNull(calibrated("24|60|0|0").getCalibrationPoint(0));
	}

	@Test
	public void coordinatesUnpackAndIntensityIsShareOfHeartRateReserve() {
		// The packed form reads as degrees, minutes and tenths of seconds: 1230450 is 12° 30′
		// 45.0″ = 12.5125°, kept in millionths, and the sign carries over; a value with a
		// fraction, 60.18, is taken as degrees.
		assertEquals(12512500, SharedUtils.convertCoordinateToRealFormat(1230450));
		assertEquals(-12512500, SharedUtils.convertCoordinateToRealFormat(-1230450));
		assertEquals(60170000, SharedUtils.convertCoordinateToRealFormat(6010120));
		assertEquals(60180000, (int) SharedUtils.convertCoordinateToRealFormat(60.18));

		// the main screen's light: up to 69 green, up to 84 yellow, above red, 0 gray
		assertEquals(69.0, SharedUtils.calculateIntensity(119, 50, 150), 1e-9);
		// Intensity is the share of the reserve between 50 and 150: 119 gives 69, 120 gives 70,
		// and 135 gives 85.
		assertEquals(70.0, SharedUtils.calculateIntensity(120, 50, 150), 1e-9);
		assertEquals(85.0, SharedUtils.calculateIntensity(135, 50, 150), 1e-9);
		// A negative HR or a null resting rate gives 0, which the main screen shows as gray.
		assertEquals(0.0, SharedUtils.calculateIntensity(-1, 50, 150), 0);
		assertEquals(0.0, SharedUtils.calculateIntensity(120, null, 150), 0);
	}
}
