/*
 * Robolectric tests of the personal settings screen, run as the seeded test user. The first test
 * checks the loaded values and lets the screen recompute HR max from a new birth date. It then
 * saves and reads the result from both the app's own competitor and DataManager. The second test
 * fills every checked field with bad input and expects one toast listing all the errors, with
 * nothing stored.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.Competitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsTest {
	private NewwellRealtimeEventsMainActivity main;
	private PersonalSettingsActivity settings;

	/**
	 * JUnit makes a new instance per test, so both fields are set again here. The menu selection
	 * must come before Host.launch, since it is what makes main start the settings screen that
	 * launch returns.
	 */
	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Host.login("anna", "anna123");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.personal_settings));
		settings = Host.launch(main);
	}

	/**
	 * Button and CheckBox both extend TextView, so this one cast also serves the save button and
	 * the gender boxes.
	 */
	private TextView field(int id) {
		return (TextView) settings.findViewById(id);
	}

	@Test
	public void editsAndSavesOwnCompetitor() {
		assertEquals("62.0", field(R.id.edit_settings_weight).getText().toString());
		// Formatted here with the screen's pattern rather than written out, so the expected text
		// follows the JVM's default time zone.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date(642643200000L)),
			field(R.id.edit_settings_birth_date).getText().toString());
		assertEquals("188", field(R.id.edit_settings_hr_max).getText().toString());
		assertTrue(((CheckBox) field(R.id.edit_settings_female)).isChecked());
		Spinner zones = (Spinner) settings.findViewById(R.id.personal_settings_spinner_timezone);
		assertEquals("Europe/Helsinki", zones.getSelectedItem());

		field(R.id.edit_settings_weight).setText("64.5");
		// a birthday tomorrow, 40 years back: still 39, so HR max 220 - 39
		GregorianCalendar birthday = new GregorianCalendar();
		birthday.add(GregorianCalendar.YEAR, -40);
		birthday.add(GregorianCalendar.DATE, 1);
		field(R.id.edit_settings_birth_date).setText(new SimpleDateFormat("dd-MM-yyyy").format(birthday.getTime()));
		// Only the birth date changed since the last read, so 181 shows HR max was recomputed from
		// that edit alone.
		assertEquals("181", field(R.id.edit_settings_hr_max).getText().toString());
		// Clicking the male box clears the female one, so the two act as a single choice.
		field(R.id.edit_settings_male).performClick();
		assertFalse(((CheckBox) field(R.id.edit_settings_female)).isChecked());
		// The zone is found by its text, not a fixed position, so the test does not rely on the
		// spinner's order.
		for (int i = 0; i < zones.getCount(); i++) {
			if ("Europe/Stockholm".equals(zones.getItemAtPosition(i))) {
				zones.setSelection(i);
			}
		}
		field(R.id.settings_save).performClick();
		assertTrue(settings.isFinishing());
		Competitor saved = Host.app().getOwnCompetitor();
		Host.finish(settings);
		// saved is read after the click but before Host.finish, so this shows the own competitor
		// is swapped for a new object during that step, not edited in place.
		assertNotSame(saved, Host.app().getOwnCompetitor());

		Competitor stored = DataManager.getCompetitor();
		assertEquals(64.5, stored.getBodyMass(), 0);
		assertEquals(Integer.valueOf(181), stored.getHeartRateMax());
		assertEquals("MALE", stored.getGender());
		assertEquals("Europe/Stockholm", stored.getTimeZone());
	}

	@Test
	public void invalidFieldsAreListedAndNotSaved() {
		field(R.id.edit_settings_weight).setText("heavy");
		field(R.id.edit_settings_height).setText("");
		field(R.id.edit_settings_birth_date).setText("");
		field(R.id.edit_settings_hr_min).setText("5x");
		field(R.id.edit_settings_hr_max).setText("");
		((CheckBox) field(R.id.edit_settings_female)).setChecked(false);
		field(R.id.settings_save).performClick();
		assertEquals("The following errors were found:\nWeight is invalid\nHeight is invalid"
			+ "\nBirth date is empty or not in the form dd-mm-yyyy\nHR min is invalid\nHR max is invalid"
			+ "\nGender is not selected", ShadowToast.getTextOfLatestToast());
		// Rejected input leaves the screen open and the stored weight at the seeded 62.0.
		assertFalse(settings.isFinishing());
		assertEquals(62.0, DataManager.getCompetitor().getBodyMass(), 0);
	}
}
