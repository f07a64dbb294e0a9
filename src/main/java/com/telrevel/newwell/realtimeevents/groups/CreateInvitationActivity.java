/*
 * Lets the user invite another user, by user name with an optional free text, to the currently
 * followed group. The form is read into a SendInvitationDTO and checked against the minimum user
 * name length. It is then sent through DataManager.sendInvitation, and the result code tells the
 * caller whether the server accepted it.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.SendInvitationDTO;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreateInvitationActivity extends Activity implements View.OnClickListener {

	
	/**
	 * Set from the followed group in onCreate; without a followed group the activity finishes with
	 * RESULT_CANCELED before any layout is shown.
	 */
	private Integer groupId = null;
	private NewwellRealtimeEventsApp app = null;
	
	public static final String TAG = "CreateInvitationActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (NewwellRealtimeEventsApp) getApplicationContext();
		groupId = app.getFollowedGroup();
		if (groupId != null) {
			setContentView(R.layout.group_create_invitation_view);
			checkControls();
		} else {
			setResult(RESULT_CANCELED);
			finish(); 
		}
	}
	
	private void checkControls() {
		Button sendBtn = (Button) findViewById(R.id.button_send_invitation);
		if (sendBtn != null) {
			sendBtn.setOnClickListener(this);
		}
		Button cancelBtn = (Button) findViewById(R.id.button_cancel_invitation);
		if (cancelBtn != null) {
			cancelBtn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_send_invitation:
			SendInvitationDTO invitation = getInvitationFromForm();
			// A null invitation means validation failed; the activity stays open and the errors go
			// only to the log, not to the screen.
			if (invitation != null) {
				// RESULT_OK only when the server took the invitation; a failed send ends with
				// RESULT_CANCELED.
				setResult(DataManager.sendInvitation(invitation) ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
			break;
		case R.id.button_cancel_invitation:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		
	}

	/**
	 * Reads both text views, turning a missing free text into an empty string. The group id is
	 * read again from the application rather than from the groupId field.
	 */
	private SendInvitationDTO getInvitationFromForm() {
		SendInvitationDTO invitation = null;
		String username = null;
		String freetext = null;
		
		TextView tv = (TextView) findViewById(R.id.textview_invite_username);
		if (tv != null) {
			username = tv.getText().toString();
		}
		
		tv = (TextView) findViewById(R.id.textview_create_free_text);
		if (tv != null) {
			freetext = tv.getText().toString();
		}
		
		if (username != null) {
			if (freetext == null) {
				freetext = "";
			}
			invitation = new SendInvitationDTO(username, freetext, app.getFollowedGroup());
		}
		
		List<String> errors = validateInvitation(invitation);
		if (errors.size() != 0) {
			Log.w(TAG, "Found following errors:\n");
			for (String string : errors) {		
				Log.w(TAG, "* " + string + "\n");
			}
			return null;
		}
		
		return invitation;
	}

	/**
	 * Returns localized error strings, empty when the user name has at least
	 * Utils.USERNAME_MINIMUM_LENGTH characters.
	 */
	private List<String> validateInvitation(SendInvitationDTO invitation) {
		Resources r = getResources();
		List<String> errors = new ArrayList<String>();
		if (invitation.getReceiverUserName() == null) {
			errors.add(r.getString(R.string.error_username_is_null));
		} else {
			// Length counts the untrimmed text, so surrounding spaces count toward the minimum.
			if (invitation.getReceiverUserName().length() < Utils.USERNAME_MINIMUM_LENGTH) {
				errors.add(r.getString(R.string.error_username_is_too_short));
			}
		}
		return errors;
	}
	
	
	
}
