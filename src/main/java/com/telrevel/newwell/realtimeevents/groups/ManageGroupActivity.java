/*
 * Shows the members of one group and lets the user remove a member or delete the whole group.
 * onCreate looks up the group named by the "groupId" extra in the app object, and loads its users
 * and competitors through DataManager only if its users have not been loaded yet. The chosen
 * member is stored by user id in selectedUser. checkControls uses that id to enable or disable the
 * remove button, and updateGroupMembersList uses it to highlight the row again after the list is
 * rebuilt. A successful delete returns RESULT_OK to the caller and closes the screen.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.adapter.MemberListAdapter;

public class ManageGroupActivity extends Activity implements OnClickListener, OnItemClickListener
{
	public final static String TAG = "ManageGroupActivity";
	
	/**
	 * Replaced by a new adapter each time updateGroupMembersList runs; onItemClick reads the
	 * adapter back from the list view instead.
	 */
	private MemberListAdapter adapter = null;
	private NewwellRealtimeEventsApp app = null;
	
	private Group group = null;
	/**
	 * An id rather than a row position, so the highlight can be found again after the member list
	 * is reloaded; null means no member is chosen.
	 */
	private Integer selectedUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_group_view);
		app = (NewwellRealtimeEventsApp)getApplicationContext();
		
		Intent intent = getIntent();
		if(intent != null) {
			// A missing extra gives -1, and any id of 0 or below is skipped, so group stays null
			// and no list is shown.
			Integer groupId = intent.getIntExtra("groupId", -1);
			
			if(groupId > 0)
			{
				Log.d(TAG, "Group was found.");
				group = app.getGroupById(groupId);
				// Null users means the group has not been filled yet; competitor colours are only
				// assigned when a competitor list came back.
				if(group.getUsers() == null) {
					group.setUsers(DataManager.getUsers(group.getId()));
					group.setCompetitors(DataManager.getCompetitors(group.getId()));
					if(group.getCompetitors()!= null) {
						app.setCompetitorColors(group.getId());
					}
				}
			}
		}
		
		checkControls();
		updateGroupMembersList();
	}
	
	private void checkControls()
	{
		Button button = (Button)findViewById(R.id.button_manage_group_kick_user);
		if (button != null)
		{
			button.setOnClickListener(this);
			// Removing is offered only for a chosen member other than the user's own id, e.g. own
			// id 7 with 7 selected leaves the button disabled.
			if(selectedUser != null && !selectedUser.equals(app.getOwnUser().getId()))
				button.setEnabled(true);
			else
				button.setEnabled(false);
		}
		
		button = (Button)findViewById(R.id.button_manage_group_delete_group);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
	}
	
	/**
	 * Handle click on list items
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.v(TAG, "On item click");
		if(group != null)
		{
			ListView lv = (ListView)findViewById(R.id.group_members_list);
			if(lv != null && group.getUsers() != null)
			{
				MemberListAdapter adapter = (MemberListAdapter)lv.getAdapter();
				if(group.getUsers() != null && group.getUsers().size() > 0 && adapter != null)
				{
					// The adapter's reported selection, not the tapped position, decides the
					// outcome; -1 clears selectedUser, otherwise the user at that position is
					// taken.
					adapter.setSelection(position);
					if(adapter.getSelection() != -1)
						selectedUser = group.getUsers().get(position).getId();
					else
						selectedUser = null;
					
					checkControls();
				}
			}
		}
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.button_manage_group_kick_user:
				if(DataManager.sendRemoveUserFromGroup(group.getId(), selectedUser))
				{
					// After a successful removal, both lists are reloaded the same way as in
					// onCreate, the removed member is no longer selected, and the list is rebuilt.
					group.setUsers(DataManager.getUsers(group.getId()));
					group.setCompetitors(DataManager.getCompetitors(group.getId()));
					if(group.getCompetitors()!= null) {
						app.setCompetitorColors(group.getId());
					}
					selectedUser = null;
					updateGroupMembersList();
					checkControls();
				}
				break;
			case R.id.button_manage_group_delete_group:
				// On a failed delete the screen stays open unchanged.
				if(DataManager.sendDeleteGroup(group.getId()))
				{
					setResult(Activity.RESULT_OK);
					this.finish();
				}
				break;
		}
	}
	
	private void updateGroupMembersList()
	{
		Log.v(TAG, "Updating groupmembers list.");
		if(group != null)
		{
			ListView lv = (ListView)findViewById(R.id.group_members_list);
		    if(lv != null && group.getUsers() != null)
		    {
		    	lv.setOnItemClickListener(this);
		        adapter = new MemberListAdapter(this, R.layout.group_listitem, group.getUsers());
		        lv.setAdapter(adapter);
		        
		        if(group.getUsers() != null)
		        {
			        // Maps the chosen id back to a row, e.g. user ids [3, 5, 9] with 9 chosen
			        // gives row 2; an id no longer present leaves no row highlighted.
			        int pos = 0;
			        int selection = -1;
			        for(User user : group.getUsers())
			        {
			        	if(selectedUser != null && user.getId().equals(selectedUser))
			        		selection = pos;
			        	pos++;
			        }
			        if(selection != -1)
			        	adapter.setSelection(selection);
		        }
		    }
		    else
		    {
		    	// Also reached when the group's user list is null, not only when the view is
		    	// missing.
		    	Log.e(TAG, "Could not find groups_list list view.");
		    }
		}
	}
}
