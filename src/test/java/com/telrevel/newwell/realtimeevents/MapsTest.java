/*
 * Drives the main screen's map switching with native graphics, so drawn pixels can be read back.
 * The test turns on the custom map, picks a group map in CustomMapChooser, waits for it to be
 * downloaded and calibrated, and checks the drawn image and icon. It then pinches to zoom and
 * chooses the ordinary map again. pinch builds the two-finger touch events itself.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapCalibrator;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapChooser;
import com.telrevel.newwell.realtimeevents.custom_mapview.CustomMapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Switching between the map and a group's custom map, and choosing the map type. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsTest {
	private NewwellRealtimeEventsMainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Host.login("anna", "anna123");
	}

	@After
	public void tearDown() {
		MainScreenTest.leave(main);
	}

	@Test
	public void customMapIsDownloadedCalibratedAndDrawn() throws Exception {
		NewwellRealtimeEventsApp app = Host.app();
		// toggle_mapview shows the custom map view in place of the map and opens the chooser.
		MainScreenTest.select(main, R.id.toggle_mapview);
		CustomMapView custom = main.findViewById(R.id.custom_mapview);
		assertEquals(View.VISIBLE, custom.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.osm_mapview).getVisibility());

		CustomMapChooser chooser = Host.launch(main);
		ListView list = chooser.findViewById(R.id.custom_maps_list);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(MainScreenTest.rowText(list, 2, R.id.custom_map_listitem_name).startsWith("Kaivopuisto"));
		// The choose button stays disabled until a row is picked.
		assertFalse(chooser.findViewById(R.id.button_choose_map).isEnabled());
		list.performItemClick(null, 2, 2);
		chooser.findViewById(R.id.button_choose_map).performClick();
		Host.finish(chooser);

		// The chosen map arrives asynchronously, so await polls until the app holds it; the view
		// then draws with that same calibrator.
		MainScreenTest.await(() -> app.getSelectedCustomMap() != null);
		CustomMapCalibrator calibrator = app.getSelectedCustomMap();
		assertSame(calibrator, custom.getCalibrator());
		assertEquals(256, calibrator.getMapImage().getWidth());

		// the map image is centred on the view's origin; Liisa's green icon sits at (64, 64)
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		custom.draw(new Canvas(screen));
		int liisa = app.getGroupById(1).getCompetitorById(3).getUserColor().getBitmap().getBitmap().getPixel(12, 12);
		// The 256 px image is centred on the view's origin, so image pixel (128, 128) lies at view
		// (0, 0) and view (100, 100) shows image pixel (228, 228); the icon colour is sampled at
		// (12, 12), as in MainScreenTest.
		assertEquals(liisa, screen.getPixel(64, 64));
		assertEquals(calibrator.getMapImage().getPixel(228, 228), screen.getPixel(100, 100));

		// pinching to twice the size keeps the image pixel at the view's centre in place
		float x = custom.getViewPortX();
		float y = custom.getViewPortY();
		pinch(custom, 300, 350, 700);
		// Doubling the scale about the view's centre moves the viewport by half the half-width in
		// image pixels: for a 200 px wide view, 50.
		assertEquals(x - (custom.getWidth() >> 1) / 2f, custom.getViewPortX(), 0.01);
		assertEquals(y - (custom.getHeight() >> 1) / 2f, custom.getViewPortY(), 0.01);

		MainScreenTest.select(main, R.id.choose_map);
		chooser = Host.launch(main);
		((ListView) chooser.findViewById(R.id.custom_maps_list)).performItemClick(null, 1, 1);
		chooser.findViewById(R.id.button_choose_map).performClick();
		Host.finish(chooser);
		View map = main.findViewById(R.id.osm_mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, custom.getVisibility());
		map.draw(new Canvas(screen));
		// After row 1 is chosen, the ordinary map is shown again and drawn into the same bitmap.
		assertEquals(Color.rgb(60, 80, 50), screen.getPixel(1, 1));
	}

	/** One finger down, then a second on the same row at each of the given distances from it. */
	private static void pinch(View view, int... spans) {
		// The first finger goes down at (10, 100).
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// The second finger arrives as pointer index 1 in the first event, and every later span is
		// sent as a move.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		for (int span : spans) {
			MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			ids[1].id = 1;
			at[0].x = 10;
			at[1].x = 10 + span;
			at[0].y = at[1].y = 100;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
			action = MotionEvent.ACTION_MOVE;
		}
	}
}
