/*
 * Exercises the main screen after a login as anna: the followed person's panel, the map markers,
 * the person and score lists, passive mode and closing the app. Other users' positions and heart
 * rates are posted to the server through DataManager under their own credentials, and the test
 * then polls the main looper with await until the app's refresh has shown them. tearDown always
 * calls leave(), and the static helpers select, leave, await, post and rowText are shared with the
 * other screen tests.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.GpsCoordinate;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.SendInvitationDTO;
import com.telrevel.newwell.droid.shared.data.UserColor;
import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.realtimeevents.adapter.OwnItemizedOverlay;
import com.telrevel.newwell.realtimeevents.adapter.OwnOverlayItem;
import com.telrevel.newwell.realtimeevents.groups.GroupChangeActivity;
import com.telrevel.newwell.realtimeevents.passive_mode.PassiveModeActivity;
import com.telrevel.newwell.realtimeevents.services.GpsLocationService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The main screen: live following, person and score lists, passive mode and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private NewwellRealtimeEventsMainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Host.login("anna", "anna123");
	}

	@After
	public void tearDown() {
		leave(main);
	}

	@Test
	public void groupLoadsAndRefreshMovesCompetitors() throws Exception {
		NewwellRealtimeEventsApp app = Host.app();
		Group group = app.getGroupById(1);
		assertEquals(Integer.valueOf(1), app.getOwnCompetitor().getId());
		assertEquals(3, group.getUsers().size());
		// Each of the three competitors gets a colour of its own, so the set keeps three names.
		Set<String> colours = new HashSet<String>();
		for (Competitor c : group.getCompetitors()) {
			colours.add(c.getUserColor().getColorName());
		}
		assertEquals(3, colours.size());
		// The login reports the number of pending invitations as a toast.
		assertEquals("You have 1 new invitations", ShadowToast.getTextOfLatestToast());
		assertPerson("Anna Virtanen", "HR 128, TZ 55%  ", R.drawable.dailylight_green);

		// The packed 6010120 is 60°10′12.0″, which the map shows as 60170000 millionths of a
		// degree; Mikko's 6011000 becomes 60183333.
		post("anna", "anna123", 6010120, 2456240, 170);
		post("mikko", "mikko123", 6011000, 2457000, 150);
		// Mikko's marker reaching the new latitude shows that a refresh has run after both posts.
		await(() -> marker("Mikko Korhonen") != null && marker("Mikko Korhonen").getLatitudeE6() == 60183333);
		assertEquals(24950000, marker("Mikko Korhonen").getLongitudeE6());
		assertEquals(60170000, marker("Anna Virtanen").getLatitudeE6());
		// HR 170 takes Anna to 86%, past the 84% limit for yellow, so the light turns red.
		assertPerson("Anna Virtanen", "HR 170, TZ 86%  ", R.drawable.dailylight_red);
	}

	@Test
	public void liveMapGroupFollowsThePrimaryGroupsPeople() throws Exception {
		// Pekka joins the primary group as its fourth member
		DataManager.sendInvitation(new SendInvitationDTO("pekka", "", 1));
		// Pekka answers the invitation under his own credentials, then anna's are set back for the
		// rest of the test.
		NetworkManager.setUsername("pekka");
		NetworkManager.setPassword("pekka123");
		DataManager.sendInvitationAnswer(DataManager.getInvitations().get(0).getId(), true);
		NetworkManager.setUsername("anna");
		NetworkManager.setPassword("anna123");

		select(main, R.id.change_group);
		GroupChangeActivity groups = Host.launch(main);
		((ListView) groups.findViewById(R.id.groups_list)).performItemClick(null, 3, 3);
		Host.back(groups);
		assertEquals(Integer.valueOf(7), Host.app().getFollowedGroup());
		// the fourth colour, Grey, writes the name in the grey of its marker
		UserColor grey = Host.app().getGroupById(1).getCompetitorById(4).getUserColor();
		assertEquals("Grey", grey.getColorName());
		assertEquals(grey.getBitmap().getBitmap().getPixel(12, 12), grey.getNameColor());

		main.findViewById(R.id.following_person_info).performClick();
		PersonViewActivity persons = Host.launch(main);
		ListView list = persons.findViewById(R.id.persons_list);
		// Clicking row 1 picks Mikko, whose figures the main screen's panel shows once the back
		// key has closed the list.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		persons.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.finish(persons);
		assertPerson("Mikko Korhonen", "HR 151, TZ 75%  ", R.drawable.dailylight_yellow);

		// At HR 170 Mikko reaches 89%, red as for Anna at 86%.
		post("mikko", "mikko123", 6011000, 2457000, 170);
		await(() -> marker("Mikko Korhonen") != null && marker("Mikko Korhonen").getLatitudeE6() == 60183333);
		assertPerson("Mikko Korhonen", "HR 170, TZ 89%  ", R.drawable.dailylight_red);

		select(main, R.id.view_scorelist);
		ListView scores = Host.launch(main).findViewById(R.id.personscores_list);
		// The score list shows the same weekly figures as in
		// scoreListAddsTodaysTrimpToWeeklyScore.
		assertEquals("982 ", rowText(scores, 0, R.id.score_listitem_week_info));
		assertEquals("1375 ", rowText(scores, 1, R.id.score_listitem_week_info));
	}

	@Test
	public void personListChoosesTheFollowedPerson() throws Exception {
		main.findViewById(R.id.following_person_info).performClick();
		PersonViewActivity persons = Host.launch(main);
		ListView list = persons.findViewById(R.id.persons_list);
		// One row per competitor of group 1, named by surname and initial; row 1 is Mikko.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Korhonen, M.", rowText(list, 1, R.id.person_listitem_name));
		assertEquals("HR 151, TZ 75%  ", rowText(list, 1, R.id.person_listitem_info));

		// the user leaves the list and comes back to it; the list goes on refreshing
		Host.controller(persons).pause().resume();
		post("anna", "anna123", 6010120, 2456240, 170);
		// Both the panel and row 0 of the list must show Anna's new HR, so the list keeps
		// refreshing after the pause and resume.
		await(() -> ((TextView) main.findViewById(R.id.person_info)).getText().toString().equals("HR 170, TZ 86%  "));
		await(() -> rowText(list, 0, R.id.person_listitem_info).equals("HR 170, TZ 86%  "));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		persons.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.finish(persons);
		// Choosing Mikko stores his id 2 as the last selected competitor, and the panel follows
		// him.
		assertEquals(Integer.valueOf(2), Host.app().getLastSelectedCompetitor());
		assertPerson("Mikko Korhonen", "HR 151, TZ 75%  ", R.drawable.dailylight_yellow);
	}

	@Test
	public void scoreListAddsTodaysTrimpToWeeklyScore() {
		select(main, R.id.view_scorelist);
		ScoreViewActivity scores = Host.launch(main);
		ListView list = scores.findViewById(R.id.personscores_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Virtanen, A.", rowText(list, 0, R.id.score_listitem_name));
		// Anna's row: today's trimp 42, and a weekly 982 that, by the test's name, already
		// includes those 42.
		assertEquals("42 ", rowText(list, 0, R.id.score_listitem_day_info));
		assertEquals("982 ", rowText(list, 0, R.id.score_listitem_week_info));
		assertEquals("1375 ", rowText(list, 1, R.id.score_listitem_week_info));
	}

	@Test
	public void passiveModePausesRefreshUntilBack() throws Exception {
		select(main, R.id.passive_mode);
		PassiveModeActivity passive = Host.launch(main);
		post("mikko", "mikko123", 6011000, 2457000, 150);
		// The pause leaves time for a refresh; idle then runs anything queued on the main looper,
		// so a marker still away from 60183333 shows that refresh has stopped.
		Thread.sleep(1500);
		Host.idle();
		GeoPoint paused = marker("Mikko Korhonen");
		assertTrue(paused == null || paused.getLatitudeE6() != 60183333);

		Host.back(passive);
		// Back on the main screen, refresh resumes and moves Mikko within await's 8 s.
		await(() -> marker("Mikko Korhonen") != null && marker("Mikko Korhonen").getLatitudeE6() == 60183333);
	}

	@Test
	public void backTwiceStopsServicesAndAsksForLogin() {
		// GPS on, as the settings screen turns it on
		NewwellRealtimeEventsApp app = Host.app();
		// The intent is stored on the app and used to start the service; runServices lets the
		// service come up before it is checked.
		app.setGpsLocationServiceIntent(new Intent(app, GpsLocationService.class));
		app.startService(app.getGpsLocationServiceIntent());
		Host.runServices();
		assertNotNull(Host.service(GpsLocationService.class));

		// The first back only warns with a toast, and the screen stays open.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals("Press Back again to close the application", ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		// After the second back the GPS service is gone, the screen finishes, and the next main
		// screen must start the login screen.
		Host.runServices();
		assertTrue(main.isFinishing());
		assertNull(Host.service(GpsLocationService.class));
		assertTrue(NetworkManager.isLoginRequired());

		NewwellRealtimeEventsMainActivity next =
			Robolectric.buildActivity(NewwellRealtimeEventsMainActivity.class).setup().get();
		assertTrue(Host.launch(next) instanceof LoginActivity);
	}

	/** Picks an item of the options menu that the main screen shows. */
	static void select(NewwellRealtimeEventsMainActivity main, int id) {
		// onPrepareOptionsMenu runs first, so an item hidden in the current state is missing and
		// assertNotNull fails before onOptionsItemSelected is reached.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		main.onOptionsItemSelected(item);
	}

	/** Leaves the app as the user does, which also stops its refresh timer. */
	static void leave(NewwellRealtimeEventsMainActivity main) {
		// A screen already finishing, as after backTwiceStopsServicesAndAsksForLogin, is skipped
		// so tearDown does not press back on it again; two presses are needed because the first
		// only warns.
		if (main != null && !main.isFinishing()) {
			main.onBackPressed();
			main.onBackPressed();
		}
	}

	/** Polls the main looper until done, for at most 8 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 80 rounds of 100 ms make the 8 s; idle after each sleep runs work posted to the main
		// looper, and the last assert fails the test if the condition never held.
		for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			Host.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Another user's phone sends a packet with a packed position and an HR value. */
	static void post(String user, String password, double lat, double lon, int hr) {
		// The current credentials are saved and put back afterwards, so the test goes on acting as
		// the logged-in user.
		String u = NetworkManager.getUsername();
		String p = NetworkManager.getPassword();
		NetworkManager.setUsername(user);
		NetworkManager.setPassword(password);
		// One HR reading per packet; lat and lon stay packed, as the app unpacks them when showing
		// them.
		DataManager.sendDataPacket("test", 0, new GpsCoordinate(lat, lon), Arrays.asList(hr));
		NetworkManager.setUsername(u);
		NetworkManager.setPassword(p);
	}

	private GeoPoint marker(String title) {
		MapView map = main.findViewById(R.id.osm_mapview);
		// Every overlay is taken to be an OwnItemizedOverlay; null comes back when no item carries
		// the title.
		for (Overlay overlay : map.getOverlays()) {
			for (OwnOverlayItem item : ((OwnItemizedOverlay) overlay).getItems()) {
				if (item.getTitle().equals(title)) {
					return item.getPoint();
				}
			}
		}
		return null;
	}

	private void assertPerson(String name, String info, int light) {
		assertEquals(name, ((TextView) main.findViewById(R.id.person_name)).getText().toString());
		assertEquals(info, ((TextView) main.findViewById(R.id.person_info)).getText().toString());
		// The shown light is compared pixel by pixel, using sameAs, with the bitmap of the
		// expected drawable.
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.person_dailylight)).getDrawable()).getBitmap();
		assertTrue(shown.sameAs(((BitmapDrawable) main.getResources().getDrawable(light)).getBitmap()));
	}

	static String rowText(ListView list, int row, int id) {
		ListAdapter adapter = list.getAdapter();
		// A fresh row view is built with a null convertView, so the text is what the adapter puts
		// into a new row.
		return ((TextView) adapter.getView(row, null, list).findViewById(id)).getText().toString();
	}
}
