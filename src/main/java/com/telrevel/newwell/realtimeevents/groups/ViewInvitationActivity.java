/*
 * Shows one invitation's free text, inviter name and group name, and sends the user's accept or
 * decline answer. onCreate takes the invitation id from the intent extras and finds the matching
 * entry in the app's cached invitation list. Only then does it inflate the layout, wire the
 * buttons and fill the text views. Accept reports RESULT_OK and decline reports RESULT_CANCELED,
 * the same code as backing out.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.InvitationDTO;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;

import java.util.List;

public class ViewInvitationActivity extends Activity implements OnClickListener
{
	public final static String TAG = "ViewInvitationActivity";
	
	private Integer invitationId = null;
	private InvitationDTO invitation = null;

	private NewwellRealtimeEventsApp app = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (NewwellRealtimeEventsApp)getApplicationContext();

		Intent intent = getIntent();
		if(intent != null)
		{
		    Bundle extras = intent.getExtras();
	        if(extras != null)
	        {
	        	// Bundle.getInt returns 0 when the key is absent, so invitationId becomes 0 rather
	        	// than staying null whenever extras exist.
	        	invitationId = extras.getInt("invitationId");
	        }
		}
		
		if(invitationId != null)
		{
			List<InvitationDTO> invitations = app.getInvitations();
			// The scan has no break, so with duplicate ids the last match wins; with no match
			// invitation stays null and the buttons do nothing.
			for(InvitationDTO i : invitations)
			{
				if(i.getId().equals(invitationId))
				{
					invitation = i;
				}
			}
			// The layout is set only in this branch, and checkControls and populateView must come
			// after it because findViewById returns null before a layout is set.
			setContentView(R.layout.group_invitation_answer_view);
			checkControls();
			populateView();
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}
	
	private void checkControls()
	{
		Button button = (Button)findViewById(R.id.button_accept_invitation);
		if(button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (Button)findViewById(R.id.button_decline_invitation);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
	}
	
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.button_accept_invitation:
				if(invitation != null)
				{
					// The result code depends only on which button was pressed.
					DataManager.sendInvitationAnswer(invitation.getId(), true);
					setResult(Activity.RESULT_OK);
					this.finish();
				}
				break;
			case R.id.button_decline_invitation:
				if(invitation != null)
				{
					DataManager.sendInvitationAnswer(invitation.getId(), false);
					setResult(Activity.RESULT_CANCELED);
					this.finish();
				}
				break;
		}
	}

	private void populateView()
	{
		if(invitation != null)
		{
			TextView freeText = (TextView)findViewById(R.id.textview_create_free_text);
			if(freeText != null)
			{
				freeText.setText(invitation.getFreetext());
			}
			
			TextView inviterName = (TextView)findViewById(R.id.textview_inviter_name);
			if(inviterName != null)
			{
				inviterName.setText(invitation.getInviterName());
			}
			
			TextView groupName = (TextView)findViewById(R.id.textview_group_name);
			if(groupName != null)
			{
				groupName.setText(invitation.getGroupName());
			}
		}
	}
}
