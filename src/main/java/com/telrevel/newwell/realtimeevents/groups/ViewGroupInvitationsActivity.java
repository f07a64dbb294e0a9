/*
 * Lists the group invitations held by the app object and opens ViewInvitationActivity for the one
 * tapped. The answer screen's result decides what happens next. On RESULT_OK the app's groups and
 * invitations are reloaded and the first group becomes the followed one. RESULT_CANCELED is passed
 * straight back. In both cases this screen closes after one answer.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.InvitationDTO;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.adapter.InvitationListAdapter;

public class ViewGroupInvitationsActivity extends Activity implements OnItemClickListener
{
	public static final String TAG="ViewGroupInvitationsActivity";
	
	private NewwellRealtimeEventsApp app = null;
	
	private InvitationListAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (NewwellRealtimeEventsApp)getApplicationContext();
		setContentView(R.layout.group_invitations_view);
		
		checkControls();
		populateView();
	}
	
	private void checkControls()
	{
	}
	
	private void populateView()
	{
		Log.v(TAG, "Updating group invitations list.");
		// The list is bound only when at least one invitation exists; otherwise the list view
		// keeps no adapter and an error is logged.
		if(app.getInvitations() != null && app.getInvitations().size() > 0)
		{
			ListView lv = (ListView)findViewById(R.id.list_invitations);
			if(lv != null)
			{
				lv.setOnItemClickListener(this);
		        adapter = new InvitationListAdapter(this, R.layout.invitation_listitem, app.getInvitations());
		        lv.setAdapter(adapter);
			}
		}
		else
		{
			Log.e(TAG, "Could not find any invitations.");
		}
	}
	
	/**
	 * Handle click on list items
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.v(TAG, "On item click");
		ListView lv = (ListView)findViewById(R.id.list_invitations);
		if(lv != null)
		{
			InvitationListAdapter adapter = (InvitationListAdapter)lv.getAdapter();
			// The adapter was built from app.getInvitations(), so the tapped position indexes the
			// same list used to read the invitation id.
			if(app.getInvitations() != null && app.getInvitations().size() > 0 && adapter != null)
			{
				adapter.setSelection(position);
				if(adapter.getSelection() != -1)
				{
					this.startViewInvitationActivity(app.getInvitations().get(position).getId());
				}
			}
		}
	}
	
	private void startViewInvitationActivity(Integer invitationId)
	{
		Intent intent = new Intent(this, ViewInvitationActivity.class);
		Bundle intentData = new Bundle();
		// The bundle is attached even when empty, so the extras carry no "invitationId" in that
		// case.
		if(invitationId != null)
		{
			Log.d(TAG, "invitationId != null");
			intentData.putInt("invitationId", invitationId);
		}
		else
		{
			Log.d(TAG, "invitationId = null");
		}
		intent.putExtras(intentData);
		// The request code is what onActivityResult matches on.
		this.startActivityForResult(intent, SharedConstants.VIEW_INVITATION_ACTIVITY);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case SharedConstants.VIEW_INVITATION_ACTIVITY:
				// Result codes other than OK and CANCELED leave this screen open.
				switch(resultCode)
				{
					case Activity.RESULT_OK:
						Toast toast = Toast.makeText(this, R.string.invitation_accepted, Toast.LENGTH_SHORT);
						toast.show();
						// Load groups
						app.setGroups(DataManager.getGroups());
						app.setInvitations(DataManager.getInvitations());
						// Follows the first group's id, or 0 when the group list came back null.
						app.setFollowedGroup(app.getGroups() != null ? app.getGroups().get(0).getId() : 0);
						setResult(Activity.RESULT_OK);
						this.finish();
					break;
					// Arrives on a decline, when the answer screen closes for lack of an id, or
					// when the user backs out, since CANCELED is an activity's default result.
					case Activity.RESULT_CANCELED:
						setResult(Activity.RESULT_CANCELED);
						this.finish();
					break;
				}
			break;
		}
	}
}
