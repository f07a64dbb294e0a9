/*
 * Each test logs in and opens the tracking settings through the options menu. The click helper
 * idles the main looper after every press, so work the press posts is done before the next
 * assertion. A service started by a click only exists after Host.runServices, which is why that
 * call follows each enable. Belts are fed by broadcasting raw radio messages, and what reached the
 * server is read back from DataManager through awaitPacket.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dsi.ant.AntInterface;
import com.telrevel.newwell.droid.shared.dao.PacketMode;
import com.telrevel.newwell.droid.shared.data.RefreshData;
import com.telrevel.newwell.droid.utils.SharedUtils;
import com.telrevel.newwell.realtimeevents.activity_watcher.ActivityWatcherActivity;
import com.telrevel.newwell.realtimeevents.activity_watcher.ActivityWatcherService;
import com.telrevel.newwell.realtimeevents.services.GpsLocationService;
import com.telrevel.newwell.realtimeevents.services.HrBeltAntService;
import com.telrevel.newwell.realtimeevents.services.HrBeltService;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Tracking settings (transmit period, activity watcher, GPS, HR belts over ANT, Start) and Send to Movescount. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private NewwellRealtimeEventsMainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Host.login("anna", "anna123");
	}

	@After
	public void tearDown() {
		// Idling delivers the close broadcast, then runServices handles what it asked of the
		// running services. This shuts a test's services down before the next test starts its own.
		main.sendBroadcast(NewwellRealtimeEventsMainActivity.closeServicesIntent);
		Host.idle();
		Host.runServices();
	}

	@Test
	public void periodApplyAndStartSavesServerTime() {
		SettingsActivity settings = settings();
		click(settings, R.id.radioButton_mode_2min);
		click(settings, R.id.settings_button_apply_mode_selection);
		// The period is held in seconds: the 2 min choice gives 120.
		assertEquals(120, Utils.getDataSendingPeriod());
		assertEquals(PacketMode.MOBILE, Utils.GetPacketMode());
		click(settings, R.id.radioButton_mode_5sec);
		click(settings, R.id.settings_button_apply_mode_selection);
		assertEquals(PacketMode.MOBILE_5S, Utils.GetPacketMode());

		click(settings, R.id.settings_start);
		assertEquals(main.getString(R.string.no_option_on), ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());

		click(settings, R.id.gps_enabled);
		Host.runServices();
		assertNotNull(Host.service(GpsLocationService.class));
		click(settings, R.id.settings_start);
		assertTrue(settings.isFinishing());
		Host.finish(settings);
		// The stub server's time reply comes from the same System.currentTimeMillis as this check.
		// A start time within 3000 ms of now therefore shows it was taken at the Start click.
		assertTrue(Math.abs(System.currentTimeMillis() - Utils.GetExerciseStartTime(main).getTime()) < 3000);
	}

	@Test
	public void activityWatcherSendsPacketsWithGpsFix() throws Exception {
		// The accelerometer is added before the settings open so the watcher has a sensor to
		// register with.
		shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		SettingsActivity settings = settings();
		click(settings, R.id.gps_enabled);
		click(settings, R.id.activity_watcher_enabled);
		ActivityWatcherActivity watcher = Host.launch(settings);
		click(watcher, R.id.activity_watcher_calibrate);
		Host.runServices();
		assertNotNull(Host.service(ActivityWatcherService.class));
		assertTrue(watcher.isFinishing());
		Host.finish(watcher);
		assertEquals(main.getString(R.string.on), text(settings, R.id.activity_watcher_enabled));

		click(settings, R.id.hr_belt_enabled);
		// Watcher and HR belt exclude each other: with the watcher on, the belt click only shows a
		// toast and starts no service.
		assertEquals(main.getString(R.string.disable_activity_watcher_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main.getApplication()).getNextStartedService());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(61.4978);
		fix.setLongitude(-58.3816);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.idle();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Odd i gives (3, 4, 9.81), a horizontal pull of 5 by the 3-4-5 triangle, and even i gives
		// (0, 0, 9.81). The twenty readings therefore alternate between no horizontal pull and a
		// pull of 5.
		for (int i = 0; i < 20; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 3 * (i % 2), 4 * (i % 2), 9.81f }).build());
		}

		// After its 8 s limit awaitPacket returns the row anyway, so a fix that never arrived
		// shows as a failed assertion below.
		RefreshData anna = awaitPacket(d -> d.getLatitude() != 6010120.0);
		// The converter gives degrees times 1e6, so 61.4978 is expected as 61497800, within 60
		// millionths of a degree.
		assertEquals(61497800, SharedUtils.convertCoordinateToRealFormat(anna.getLatitude().intValue()), 60);
		assertEquals(-58381600, SharedUtils.convertCoordinateToRealFormat(anna.getLongitude().intValue()), 60);
	}

	/** The system restarted the service after the app's process was killed, so the app knows nothing of it. */
	@Test
	public void activityWatcherOnRunningServiceAndLeftEarly() {
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		main.startService(new Intent(main, ActivityWatcherService.class));
		Host.runServices();
		SettingsActivity settings = settings();
		click(settings, R.id.activity_watcher_enabled);
		ActivityWatcherActivity watcher = Host.launch(settings);
		click(watcher, R.id.activity_watcher_calibrate);
		Host.runServices();
		assertTrue(watcher.isFinishing());
		Host.finish(watcher);
		assertEquals(main.getString(R.string.on), text(settings, R.id.activity_watcher_enabled));

		// Switching the watcher off unregisters every sensor listener, even though its service was
		// first started outside the settings screen.
		click(settings, R.id.activity_watcher_enabled);
		Host.runServices();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		// leaving before the start result: only the main screen still listens for it
		click(settings, R.id.activity_watcher_enabled);
		watcher = Host.launch(settings);
		click(watcher, R.id.activity_watcher_calibrate);
		Host.back(watcher);
		// A count of 2 here would mean the finished watcher screen kept its receiver registered.
		assertEquals(1, shadowOf(main.getApplication())
			.getReceiversForIntent(new Intent(ActivityWatcherService.START_ACTION)).size());
	}

	@Test
	public void garminBeltHeartRatesReachTheServer() throws Exception {
		SettingsActivity settings = settings();
		Spinner belts = (Spinner) settings.findViewById(R.id.spinner_hr_belt);
		// Idling before reading Utils.ANT_CONFIGURATION lets the spinner's selection of position 1
		// be handled first.
		belts.setSelection(1);
		Host.idle();
		assertEquals(Utils.ANTConfiguration.GarminAntPlus, Utils.ANT_CONFIGURATION);
		click(settings, R.id.hr_belt_enabled);
		Host.runServices();
		assertNotNull(Host.service(HrBeltAntService.class));

		click(settings, R.id.activity_watcher_enabled);
		// The exclusion holds the other way too: no activity is started for a result, and the belt
		// choice is locked while the belt runs.
		assertEquals(main.getString(R.string.disable_hrbelt_first), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		assertFalse(belts.isEnabled());

		for (int hr : new int[] { 140, 145, 0 }) {
			// Only the last byte changes, taking each hr in turn. The expected 145 shows the
			// trailing 0 does not replace the last real rate.
			belt(new byte[] { 9, 0x4E, 0, 0, 0, 0, 0, 0, 0, 0, (byte) hr });
		}
		assertEquals(145.0, awaitPacket(d -> d.getBpmValue() != 128.0).getBpmValue(), 0);
	}

	/** A steady 80 bpm Suunto belt (750 ms between beats) with every beat's message sent twice and one beat's lost. */
	@Test
	public void suuntoBeltWithLostBeatKeepsHeartRate() throws Exception {
		click(settings(), R.id.hr_belt_enabled);
		Host.runServices();
		for (int beat = 1; beat <= 12; beat++) {
			if (beat != 4) {
				// Each message carries the beat count and the times of this beat and the two
				// before it, cut to 16 bits. At beat 3, t = 66250 wraps to 714. With beat 4 lost,
				// beat 5 still gives its time as t - 750, so 60000 / 750 = 80 bpm holds.
				int t = 64000 + 750 * beat;
				byte[] message = { 9, 0x4E, 0, 1, (byte) beat, (byte) t, (byte) (t >> 8),
					(byte) (t - 750), (byte) ((t - 750) >> 8), (byte) (t - 1500), (byte) ((t - 1500) >> 8) };
				belt(message);
				// The copy repeats the beat count and times, so it must add no interval of its
				// own.
				belt(message);
			}
		}
		assertEquals(80.0, awaitPacket(d -> d.getBpmValue() != 128.0).getBpmValue(), 0);
	}

	@Test
	public void deprecatedHrBeltServiceSendsCollectedRates() throws Exception {
		// Started directly rather than through the settings screen, and destroyed by the test
		// itself once the packet is read.
		ServiceController<HrBeltService> service = Robolectric.buildService(HrBeltService.class).create().startCommand(0, 1);
		Host.idle();
		for (int hr : new int[] { 118, 121, 0 }) {
			belt(new byte[] { 9, 0x4E, 0, 0, 0, 0, 0, 0, 0, 0, (byte) hr });
		}
		RefreshData anna = awaitPacket(d -> d.getBpmValue() != 128.0);
		service.destroy();
		assertEquals(121.0, anna.getBpmValue(), 0);
	}

	@Test
	public void sendMoveToMovescount() {
		startTracking();
		// startTracking ends by choosing the settings item again; while tracking runs, that opens
		// the send-moves screen rather than SettingsActivity.
		SendToMovescountActivity moves = Host.launch(main);
		ListView list = (ListView) moves.findViewById(R.id.movescount_activity_list);
		// The list shows names while the server gets an id: picking position 1, Cycling, must send
		// activityId 4.
		assertEquals("Cycling", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		list.performItemClick(null, 1, 1);
		click(moves, R.id.button_send_to_movescount);
		assertEquals(main.getString(R.string.movescount_data_send_success), ShadowToast.getTextOfLatestToast());
		assertTrue(moves.isFinishing());
		Map<String, Object> move = Host.server().moves().get(0);
		assertEquals(4, ((Number) move.get("activityId")).intValue());
		assertTrue(((Number) move.get("startTime")).longValue() <= ((Number) move.get("stopTime")).longValue());
		// Sending the move ends the exercise, so the stored start time is cleared.
		assertNull(Utils.GetExerciseStartTime(main));
	}

	@Test
	public void removeTrackingStopsServices() {
		startTracking();
		// Removing tracking stops GPS, drops its location listeners, clears the start time and
		// sends no move. Afterwards the settings item opens SettingsActivity again.
		click(Host.launch(main), R.id.button_remove_tracking);
		Host.runServices();
		assertNull(Host.service(GpsLocationService.class));
		assertTrue(shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
			.getRequestLocationUpdateListeners().isEmpty());
		assertNull(Utils.GetExerciseStartTime(main));
		assertTrue(Host.server().moves().isEmpty());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		assertTrue(Host.launch(main) instanceof SettingsActivity);
	}

	/** Starts tracking with GPS on and opens the settings menu item again. */
	private void startTracking() {
		SettingsActivity settings = settings();
		click(settings, R.id.gps_enabled);
		Host.runServices();
		click(settings, R.id.settings_start);
		Host.finish(settings);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
	}

	private SettingsActivity settings() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		return Host.launch(main);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Host.idle();
	}

	private static String text(Activity activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	private void belt(byte[] message) {
		// Sent from main so the app's ANT receivers get it; idling delivers it before the next
		// message.
		main.sendBroadcast(new Intent(AntInterface.ACTION_RX_MESSAGE).putExtra(AntInterface.EXTRA_MESSAGE, message));
		Host.idle();
	}

	/** Anna's values on the server once they match, waiting at most for one period's packet. */
	private static RefreshData awaitPacket(Predicate<RefreshData> sent) throws InterruptedException {
		// Polls DataManager every 200 ms for competitor 1's row. Once 8000 ms have passed the
		// predicate no longer matters, and the first row with id 1 is returned for the caller's
		// assertion to judge.
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			for (RefreshData d : DataManager.getRefreshData(1)) {
				if (d.getId() == 1 && (sent.test(d) || System.currentTimeMillis() > end)) {
					return d;
				}
			}
			Thread.sleep(200);
		}
	}
}
