package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void loginLoadsGroupAndFollowsSelf() {
		NewwellRealtimeEventsMainActivity main = Host.login("anna", "anna123");
		NewwellRealtimeEventsApp app = Host.app();
		assertNotNull(app.getOwnUser());
		assertEquals(Integer.valueOf(1), app.getFollowedGroup());
		assertEquals(Integer.valueOf(1), app.getLastSelectedCompetitor());
	}
}
