/*
 * Drives the login screen through Robolectric: one test logs in and checks what the app loads, the
 * other reopens the login screen after a good login and feeds it refused credentials. Each test
 * starts from Host.start() and backs out of the main screen through MainScreenTest.leave, so the
 * main screen's refresh timer stops.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.telrevel.newwell.droid.shared.network.NetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void loginLoadsGroupAndFollowsSelf() {
		// Logging in follows group 1 and selects competitor 1, the id MainScreenTest checks as
		// anna's own competitor.
		NewwellRealtimeEventsMainActivity main = Host.login("anna", "anna123");
		NewwellRealtimeEventsApp app = Host.app();
		assertNotNull(app.getOwnUser());
		assertEquals(Integer.valueOf(1), app.getFollowedGroup());
		assertEquals(Integer.valueOf(1), app.getLastSelectedCompetitor());
		// A good login clears the flag that sends the user back to the login screen.
		assertFalse(NetworkManager.isLoginRequired());
		MainScreenTest.leave(main);
	}

	@Test
	public void refusedLoginsStayOnScreenWithLastGoodUsername() {
		// This first good login leaves anna as the username the login screen prefills once a new
		// main screen sends the user there.
		MainScreenTest.leave(Host.login("anna", "anna123"));
		NewwellRealtimeEventsMainActivity main =
			Robolectric.buildActivity(NewwellRealtimeEventsMainActivity.class).setup().get();
		// The main screen, built after the first session ended, starts the login screen, and the
		// test takes that activity from it.
		LoginActivity login = Host.launch(main);
		TextView username = login.findViewById(R.id.login_username);
		assertEquals("anna", username.getText().toString());

		refused(login, "mikko", "wrong", "Login failed");
		// After a failure the field shows the last accepted username again, not the one just
		// typed.
		assertEquals("anna", username.getText().toString());
		refused(login, "liisa", "liisa123", "Login failed");
		// This attempt raises no toast at all, so the expected text is null.
		refused(login, "m", "mikko123", null);
		// no client can be built without the context that holds the trust store: no reply at all
		NetworkManager.setApplicationContext(null);
		refused(login, "mikko", "mikko123", "Login failed");
		NetworkManager.setApplicationContext(main);
	}

	private static void refused(LoginActivity login, String user, String password, String toast) {
		// Clearing toasts first makes a null from getTextOfLatestToast mean that this attempt
		// showed none.
		ShadowToast.reset();
		((TextView) login.findViewById(R.id.login_username)).setText(user);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		assertFalse(login.isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(NetworkManager.isLoginRequired());
	}
}
