/*
 * Drives the friend-invite flow end to end under Robolectric: log in, open the invite screen from
 * the main menu, pick a contact, send the SMS, then check the sent-status toast. A fake provider
 * answers every contacts-authority query, so the activity's lookups of the contact and its numbers
 * read fixed rows. Host launches each activity that the previous one started, and the SmsManager
 * shadow records the message instead of sending it.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendInviteTest {
	/** Contacts with one contact, id 5, whose numbers are an empty one and 040 1234567. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The phone lookup is expected to pass the contact id as its first selection argument;
			// only id 5 has numbers, and any other id gets an empty cursor.
			if (uri.equals(Phone.CONTENT_URI)) {
				MatrixCursor numbers = new MatrixCursor(new String[] {Phone.NUMBER});
				if (args[0].equals("5")) {
					// The empty number comes first, so the activity has to pass over it; the test
					// expects the second number in the phone field.
					numbers.addRow(new Object[] {""});
					numbers.addRow(new Object[] {"040 1234567"});
				}
				return numbers;
			}
			// Any other URI reads as one contact whose id is the URI's last segment and which has
			// a phone number.
			MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			contact.addRow(new Object[] {uri.getLastPathSegment(), 1});
			return contact;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Registered after Host.start, so each test gets a fresh provider for the contacts
		// authority.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
	}

	@Test
	public void picksContactAndSendsInvitationSms() throws Exception {
		NewwellRealtimeEventsMainActivity main = Host.login("anna", "anna123");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.friend_invite));
		FriendInviteActivity invite = Host.launch(main);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		// nothing is sent before a contact is picked
		invite.findViewById(R.id.send_invitation).performClick();
		// The SMS shadow stays empty because no number has been picked yet.
		assertNull(sms.getLastSentTextMessageParams());

		invite.findViewById(R.id.friend_invite_browse).performClick();
		// Browsing has to start a pick request, which is taken from the shadow's record of starts
		// for result.
		ShadowActivity.IntentForResult pick = shadowOf(invite).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returns the pick as if contact 5 had been chosen; the activity then queries the provider
		// for that contact's numbers.
		shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK,
			new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
		assertEquals("040 1234567", ((TextView) invite.findViewById(R.id.friend_invite_phone_number)).getText().toString());

		// The number now set in the field is what the SMS is addressed to.
		invite.findViewById(R.id.send_invitation).performClick();
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("040 1234567", sent.getDestinationAddress());
		assertEquals("Anna invites you to follow live training with Realtime Events.", sent.getText());

		// the sent status tells that the SMS went out
		sent.getSentIntent().send(Activity.RESULT_OK);
		// The reaction to the sent intent runs on the main looper, so the looper must run before
		// the toast exists.
		Host.idle();
		assertEquals(invite.getString(R.string.sms_sent), ShadowToast.getTextOfLatestToast());
	}
}
