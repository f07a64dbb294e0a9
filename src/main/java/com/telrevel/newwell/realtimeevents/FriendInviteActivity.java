/*
 * Lets the user pick a contact and sends that contact an SMS invitation made from the logged-in
 * user's first name plus a string resource. The browse button starts a contact picker, and
 * onActivityResult stores the contact's first non-empty phone number in destinationNumber and
 * shows it. That field is the only state shared with the send button, which passes it to
 * sendInvitation. onCreate builds two broadcast PendingIntents and registers one receiver for
 * each; onDestroy unregisters them. SmsManager fires those intents, and the receivers show a toast
 * for each send or delivery outcome.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.User;

import java.util.ArrayList;
import java.util.List;

public class FriendInviteActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "FriendInviteActivity";

	/**
	 * Each action string is both the Intent action of one PendingIntent and the IntentFilter of
	 * one receiver, so the pair must stay identical or that receiver never fires.
	 */
	private static final String SENDING_INTENT = "com.telrevel.newwell.realtimeevents.friendinviteactivity.delivered_action";
	private static final String SENT_INTENT = "com.telrevel.newwell.realtimeevents.friendinviteactivity.sent_action";

	/**
	 * Null until a picked contact yields a non-empty number, so the send button does nothing
	 * before a successful pick.
	 */
	private String destinationNumber = null;
	private NewwellRealtimeEventsApp app = null;

	/**
	 * Both are created in onCreate; sendInvitation passes sendingIntent as the sent-status
	 * argument and sentIntent as the delivery-report argument.
	 */
	private PendingIntent sentIntent = null;
	private PendingIntent sendingIntent = null;

	/**
	 * Receives the broadcast passed as the sent-status argument of sendTextMessage. The SMS
	 * outcome comes from getResultCode, not from intent extras, and unlisted codes are ignored
	 * without a toast.
	 */
	private BroadcastReceiver sendingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code is set by the system when it fires the PendingIntent, so the intent
			// itself carries nothing this switch reads.
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d(TAG, "sendingReceiver::RESULT_OK");
					Toast.makeText(getBaseContext(), R.string.sms_sent, Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Log.d(TAG, "sendingReceiver::RESULT_ERROR_GENERIC_FAILURE");
					Toast.makeText(getBaseContext(), R.string.sms_error_generic_failure, Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Log.d(TAG, "sendingReceiver::RESULT_ERROR_RADIO_OFF");
					Toast.makeText(getBaseContext(), R.string.sms_error_radio_off, Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
					Log.d(TAG, "sendingReceiver::RESULT_ERROR_NULL_PDU");
					Toast.makeText(getBaseContext(), R.string.sms_error_null_pdu, Toast.LENGTH_SHORT).show();
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Log.d(TAG, "sendingReceiver::RESULT_ERROR_NO_SERVICE");
					Toast.makeText(getBaseContext(), R.string.sms_error_no_service, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Receives the broadcast passed as the delivery-report argument of sendTextMessage; only RESULT_OK
	 * and RESULT_CANCELED produce a toast.
	 */
	private BroadcastReceiver sentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					Log.d(TAG, "sentReceiver::RESULT_OK");
					Toast.makeText(getBaseContext(), R.string.sms_delivered, Toast.LENGTH_SHORT).show();
					break;

				case Activity.RESULT_CANCELED:
					Log.d(TAG, "sentReceiver::RESULT_CANCELED");
					Toast.makeText(getBaseContext(), R.string.sms_was_not_delivered, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_invite_activity);

		app = (NewwellRealtimeEventsApp)getApplicationContext();

		checkControls();

		sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(SENT_INTENT), 0);
		sendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(SENDING_INTENT), 0);
		// Registered here and unregistered in onDestroy, so status broadcasts are only handled
		// while this activity exists.
		registerReceiver(sentReceiver, new IntentFilter(SENT_INTENT));
		registerReceiver(sendingReceiver, new IntentFilter(SENDING_INTENT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(sendingReceiver);
		unregisterReceiver(sentReceiver);

		super.onDestroy();
	}

	/**
	 * Both buttons route to this activity's onClick; the null checks let a layout without either
	 * button still load.
	 */
	private void checkControls() {
		Button browseButton = (Button) findViewById(R.id.friend_invite_browse);
		if (browseButton != null) {
			browseButton.setOnClickListener(this);
		}

		Button invitationButton = (Button) findViewById(R.id.send_invitation);
		if (invitationButton != null) {
			invitationButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick()");
		switch (v.getId()) {
			case R.id.friend_invite_browse:
				// The contact directory MIME type opens a contact chooser, whose result comes back
				// to onActivityResult under request code PICK_CONTACT.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/contact");
				startActivityForResult(intent, SharedConstants.PICK_CONTACT);
				break;

			case R.id.send_invitation:
				// With no number picked yet, or an empty one, the click is ignored without a
				// message.
				if (destinationNumber != null && destinationNumber.length() > 0) {
					sendInvitation(destinationNumber);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		switch (reqCode) {
			case SharedConstants.PICK_CONTACT:
				Log.d(TAG, "PICK_CONTACT");
				if (resCode == Activity.RESULT_OK) {
					// A managed cursor's lifecycle follows the activity, which is why this one is
					// not closed here while the phone cursor below is.
					Cursor cursor = managedQuery(data.getData(), null, null, null, null);

					cursor.moveToNext();
					String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

					String hasPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					// The flag is compared as the string "1"; for a contact without numbers,
					// destinationNumber and the shown text stay as they were.
					if (hasPhoneNumber.equals("1")) {
						Log.d(TAG, "hasPhone.equals 1");
						// Phone data rows are selected by the contact's _ID, passed as a selection
						// argument.
						Cursor phonenumbers = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
						List<String> numbers = new ArrayList<String>();
						while (phonenumbers.moveToNext()) {
							String number = phonenumbers.getString(phonenumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if (number != null && number.length() > 0) {
								numbers.add(number);
							}
						}
						phonenumbers.close();
						// Only the first collected number is used: for a contact with a mobile and
						// a home number, whichever row the query returns first wins.
						if (numbers.size() > 0) {
							destinationNumber = numbers.get(0);
							Log.d(TAG, "destinationNumber = "+destinationNumber);
							TextView tv = (TextView) findViewById(R.id.friend_invite_phone_number);
							if (tv != null) {
								tv.setText(destinationNumber);
							}
						}
					}
				} else {
					Log.d(TAG, "Cancelled PICK_CONTACT");
				}
				break;
		}
	}

	private void sendInvitation(String destinationNumber) {
		Log.d(TAG, "sendInvitation");
		// The own user is set by the login screen; if it is null, nothing is sent and no toast
		// appears.
		User me = app.getOwnUser();

		if (me != null) {
			try {
				Log.d(TAG, "debug");
				// For a first name of "Anna" the message is "Anna " followed by the invitation
				// text resource.
				String content = me.getFirstName() + " " + getResources().getString(R.string.friend_invitation_content);

				Log.d(TAG, "destination number: "+destinationNumber+"\nMessage: "+content);

				SmsManager smsManager = SmsManager.getDefault();
				// A null service-centre address makes SmsManager use the default one.
				smsManager.sendTextMessage(destinationNumber, null, content, sendingIntent, sentIntent);
			}
			catch (Exception e) {
				Log.e(TAG, "Exception in sendInvitation: "+e.getMessage());
				Toast.makeText(this, R.string.sms_error_generic_failure, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
