/*
 * Drives the stopwatch screen through start, a screen rotation, a lap and stop, then checks the
 * three packets the stub server recorded. All are for competitor 1 and share one client start
 * time. The start packet has no lap time and the lap packet has no total time. The stop packet's
 * total equals both laps together.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void startLapAndStopAreSentForFollowedPerson() throws Exception {
		NewwellRealtimeEventsMainActivity main = Host.login("anna", "anna123");
		// 5.0 m/s times 3.6 is 18.0 km/h, the speed the lap button label is checked for below.
		Host.app().setGpsSpeedMetersPerSecond(5.0);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.stopwatch));
		StopwatchActivity stopwatch = Host.launch(main);
		Button startStop = (Button) stopwatch.findViewById(R.id.button_start_stop_stopwatch);
		Button lap = (Button) stopwatch.findViewById(R.id.button_laptime);

		startStop.performClick();
		assertEquals(main.getString(R.string.stopwatch_stop), startStop.getText().toString());
		tick();
		// the screen turns while the stopwatch runs; the new screen goes on with it
		stopwatch = (StopwatchActivity) Host.controller(stopwatch).recreate().get();
		// recreate gives a new activity with new views, so both buttons are looked up again; the
		// old references belong to the destroyed screen.
		startStop = (Button) stopwatch.findViewById(R.id.button_start_stop_stopwatch);
		lap = (Button) stopwatch.findViewById(R.id.button_laptime);
		assertEquals(main.getString(R.string.stopwatch_stop), startStop.getText().toString());
		tick();
		String label = lap.getText().toString();
		// The label is passed as the failure message, so a mismatch shows the text the button
		// really had.
		assertTrue(label, label.contains("HR 128") && label.contains("TZ 55 %") && label.contains("18.0 km/h"));
		lap.performClick();
		tick();
		startStop.performClick();
		assertEquals(main.getString(R.string.stopwatch_start), startStop.getText().toString());

		List<Map<String, Object>> packets = Host.server().stopwatchPackets();
		assertEquals(3, packets.size());
		for (Map<String, Object> packet : packets) {
			assertEquals(1, number(packet, "selectedCompetitorId"));
			assertEquals(number(packets.get(0), "clientStartTime"), number(packet, "clientStartTime"));
		}
		assertNull(packets.get(0).get("lapTime"));
		assertNull(packets.get(1).get("totalTime"));
		long firstLap = number(packets.get(1), "lapTime");
		assertTrue(firstLap > 0);
		// So the stop packet's lapTime runs from the lap press and its totalTime from the start.
		assertEquals(firstLap + number(packets.get(2), "lapTime"), number(packets.get(2), "totalTime"));
	}

	/** Lets some time pass and runs the updates that the stopwatch thread posted. */
	private static void tick() throws InterruptedException {
		// Real time must pass so the lap is longer than zero, which firstLap > 0 relies on.
		Thread.sleep(50);
		Host.idle();
	}

	private static long number(Map<String, Object> packet, String key) {
		return ((Number) packet.get(key)).longValue();
	}
}
