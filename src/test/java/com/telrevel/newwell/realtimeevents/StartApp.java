/*
 * The main activity is built through Robolectric's full setup, so it has run its start-up before
 * Host.launch collects the login screen it asked for. print then walks that screen's view tree
 * from the decor view.
 */
package com.telrevel.newwell.realtimeevents;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the stub server, launches the launcher activity under Robolectric,
 * launches the login screen that it asks for and prints what that screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		System.out.println("Stub server: " + Host.server().apiUrl());
		NewwellRealtimeEventsMainActivity main =
			Robolectric.buildActivity(NewwellRealtimeEventsMainActivity.class).setup().get();
		LoginActivity login = Host.launch(main);
		System.out.println("Screen: " + login.getTitle());
		print(login.getWindow().getDecorView());
	}

	/**
	 * Depth-first: a GONE or INVISIBLE view ends the walk for its whole subtree. Buttons and edit
	 * fields print too, since they are TextViews.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
