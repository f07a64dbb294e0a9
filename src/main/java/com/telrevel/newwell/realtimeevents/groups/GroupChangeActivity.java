/*
 * Lists the user's groups and lets the user pick the one to follow, stored on the application
 * through setFollowedGroup. On creation it loads groups and invitations. A Timer then reloads the
 * application's group list on a background thread every 10 seconds after a 5 second delay, but the
 * list view is rebuilt only after child results, a leave or creation. checkControls shows or hides
 * the invitation, invite, leave and manage buttons from the followed group's owner and publicity,
 * and each button opens a child activity or calls DataManager directly.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.adapter.GroupListAdapter;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GroupChangeActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	public static final String TAG = "GroupChangeActivity";
	
	private NewwellRealtimeEventsApp app = null;
	/**
	 * Followed group id when the screen opened or last resynced; onBackPressed compares against it
	 * to decide whether group data must be invalidated.
	 */
	private Integer lastSelection = null;
	
	private GroupListAdapter adapter = null;
	
	/**
	 * Groups actually shown, in adapter order, so a list position indexes straight into this list.
	 */
	private List<Group> showGroups = null;
	
	private Timer timer = null;
	
	/**
	 * Request codes matched in onActivityResult; REQ_VIEW_PUBLIC_GROUPS has no case there, so its
	 * result is ignored.
	 */
	static final int REQ_VIEW_INVITATIONS  =13;
	static final int REQ_CREATE_INVITATION = 15;
	static final int REQ_CREATE_GROUP = 17;
	static final int REQ_MANAGE_GROUP = 20;
    static final int REQ_VIEW_PUBLIC_GROUPS = 19;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (NewwellRealtimeEventsApp) getApplicationContext();
		setContentView(R.layout.change_group);
		// checkControls runs before invitations are fetched below, so the view-invitations button
		// reflects whatever invitations the application already held.
		checkControls();
		updateGroups();
		updateGroupsList();
		lastSelection = app.getFollowedGroup();
		app.setInvitations(DataManager.getInvitations());
		if (app.getInvitations() != null && app.getInvitations().size() > 0) {
			Toast.makeText(this, getResources().getString(R.string.new_invitations, app.getInvitations().size()), Toast.LENGTH_LONG).show();
		}
		timer = new Timer();
		// Runs on the Timer's own thread, so it only replaces the stored groups and never touches
		// views; the list stays as drawn.
		timer.schedule(new TimerTask() {		
			@Override
			public void run() {
				updateGroups();				
			}
		}, 5000, 10000);
	}
	
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	private void updateGroups() {
		// Holding the application's monitor serializes this call with any other code synchronized
		// on the same object, such as the timer thread's calls.
		synchronized (app) {
			app.setGroups(DataManager.getGroups());	
		}
	}

	/**
	 * Called again after each selection change or child result, so visibility follows the current
	 * followed group. Invite and manage need the user to own the group and a publicity above 0 but
	 * not 3. Leave needs the feature enabled, a group the user does not own, and publicity not 3.
	 */
	private void checkControls() {
		Button btnViewInvitations = (Button) findViewById(R.id.button_view_invitations);
		if (btnViewInvitations != null) {
			btnViewInvitations.setOnClickListener(this);
			if (app.getInvitations() != null && app.getInvitations().size() > 0) {
				btnViewInvitations.setVisibility(View.VISIBLE);
			} else {
				btnViewInvitations.setVisibility(View.GONE);
			}
		}
		Button btnInviteToGroup = (Button) findViewById(R.id.button_invite_to_group);
		if (btnInviteToGroup != null) {
			btnInviteToGroup.setOnClickListener(this);
			Group followed = app.getGroupById(app.getFollowedGroup());
			// only the owner can invite to the group
			if (followed != null && followed.getOwnerId().equals((app.getOwnUser().getId())) &&
					followed.getPublic1() > 0 && !followed.getPublic1().equals(3)) {
				btnInviteToGroup.setVisibility(View.VISIBLE);
			} else {
				btnInviteToGroup.setVisibility(View.GONE);
			}
		}
		
		Button btnLeaveGroup = (Button) findViewById(R.id.button_leave_group);
		if (btnLeaveGroup != null) {
			btnLeaveGroup.setOnClickListener(this);
			Group followed = app.getGroupById(app.getFollowedGroup());
			
			// Leaving groups can be disabled globally.
			if (Utils.IsLeavingGroupEnabled() == true) {
				
				if (followed != null && !followed.getOwnerId().equals(app.getOwnUser().getId()) && !followed.getPublic1().equals(3)) {
					btnLeaveGroup.setVisibility(View.VISIBLE);
				} else {
					btnLeaveGroup.setVisibility(View.GONE);
				}
			} else {
				btnLeaveGroup.setVisibility(View.GONE);
			}
			
		}
		
		Button btnManageGroup = (Button) findViewById(R.id.button_manage_group);
		if (btnManageGroup != null) {
			btnManageGroup.setOnClickListener(this);
			Group followed = app.getGroupById(app.getFollowedGroup());
			if (followed != null && followed.getOwnerId().equals(app.getOwnUser().getId()) && 
					followed.getPublic1() > 0 && !followed.getPublic1().equals(3)) {
				btnManageGroup.setVisibility(View.VISIBLE);
			} else {
				btnManageGroup.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps items from piling up, since onPrepareOptionsMenu runs each time the
		// menu is shown.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.groups_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.show_create_group:
			startCreateGroupActivity();
			break;	
        case R.id.view_public_groups:
            startViewPublicGroupsActivity();
            break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startCreateGroupActivity() {
		Intent i = new Intent(this, CreateGroupActivity.class);
		startActivityForResult(i, REQ_CREATE_GROUP);		
	}

	private void startViewPublicGroupsActivity() {
		Intent i = new Intent(this, ViewPublicGroupsActivity.class);
		startActivityForResult(i, REQ_VIEW_PUBLIC_GROUPS);
	}

	/**
	 * Rebuilds the adapter from the application's groups, keeping only those with publicity above
	 * 0, e.g. publicities 0, 1 and 3 give two rows. The followed group's row is then marked; if it
	 * is not shown, no row is selected.
	 */
	private void updateGroupsList() {
		Log.v(TAG, "Updating groups list.");
		ListView list = (ListView) findViewById(R.id.groups_list);
		if (list != null) {
			list.setOnItemClickListener(this);
			
			showGroups = new ArrayList<Group>();
			if (app.getGroups() != null) {		
				
				for (Group group : app.getGroups()) {
					Log.d(TAG, "Publicity is " + group.getPublic1() + " for group " + group.getName());
					if (group.getPublic1() > 0) {
						showGroups.add(group);
					}
				}
			}
			adapter = new GroupListAdapter(this, R.layout.group_listitem, showGroups);
			list.setAdapter(adapter);
			if (showGroups != null && app.getFollowedGroup() != null) {
				int selection = -1;
				int count = 0;
				for (Group group : showGroups) {
					Log.d(TAG, "group.getId() = " + group.getId() + ", app.getFollowedGroup() = " + app.getFollowedGroup());
					// If ids repeat, the last matching row wins.
					if (group.getId().equals(app.getFollowedGroup())) {
						selection = count; 
					}
					count++;
				}
				if (selection != -1) {
					adapter.setSelection(selection);
				}
			}
		} else {
			Log.e(TAG, "Could not find groups_list list view.");
		}
	}
	
	@Override
	public void onBackPressed() {
		Integer followedGroup = app.getFollowedGroup();
		// Null-aware comparison, so changing from or to no group also counts, e.g. lastSelection 4
		// with followed null calls invalidateGroupData.
		if (followedGroup == null ? lastSelection != null : !followedGroup.equals(lastSelection)) {
			app.invalidateGroupData();
		}
		setResult(RESULT_OK, new Intent());
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Log.v(TAG, "On item click");
		ListView lv = (ListView) findViewById(R.id.groups_list);
		if (lv != null) {
			GroupListAdapter adapter = (GroupListAdapter)lv.getAdapter();
			if (showGroups != null && showGroups.size() > 0 && adapter != null) {
				adapter.setSelection(position);
				if (adapter.getSelection() != -1) {
					app.setFollowedGroup(showGroups.get(position).getId());
				} else {
					app.setFollowedGroup(null);
				}
				checkControls();
			}
		} 	
	}
	
	private void startCreateInvitationActivity() {
		Intent i = new Intent(this, CreateInvitationActivity.class);
		startActivityForResult(i, REQ_CREATE_INVITATION);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_VIEW_INVITATIONS:
			switch (resultCode) {
			case RESULT_OK:
				checkControls();
				updateGroupsList();
				lastSelection = app.getFollowedGroup();
				break;
			default:
				break;
			}
			break;
		case REQ_CREATE_INVITATION:
			switch (resultCode) {
			case RESULT_OK:
				Toast toast = Toast.makeText(this, R.string.invitation_sent, Toast.LENGTH_SHORT); 
				toast.show();
				break;
			default:
				break;
			}
			break;
		case REQ_CREATE_GROUP:
			if (resultCode == RESULT_OK) {
				app.setGroups(DataManager.getGroups());
				checkControls();
				lastSelection = app.getFollowedGroup();
				updateGroupsList();
			}
			break;
		case REQ_MANAGE_GROUP:
			if (resultCode == RESULT_OK) {
				app.setGroups(DataManager.getGroups());
				app.setFollowedGroup(null);
				updateGroupsList();
				checkControls();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_view_invitations:
			if (app.getInvitations() != null && app.getInvitations().size() > 0) {
				Intent i = new Intent(this, ViewGroupInvitationsActivity.class);
				startActivityForResult(i, REQ_VIEW_INVITATIONS);
			}
			break;
		case R.id.button_invite_to_group:
			startCreateInvitationActivity();
			
			break;
		case R.id.button_leave_group:
			// The leave request goes out only when the followed group is found locally; a failed
			// request changes nothing and shows no message.
			Group group = app.getGroupById(app.getFollowedGroup());
			if (group != null) {
				if (DataManager.sendLeaveGroup(group.getId())) {
					Toast toast = Toast.makeText(this, R.string.left_group, Toast.LENGTH_SHORT);
					toast.show();
					refreshGroupData();
				}

			}
			break;
		case R.id.button_manage_group:
			startManageGroupActivity();
			
			break;
			
		}
		
	}

	private void startManageGroupActivity() {
		// Ids of 0 or below, such as the 0 stored by refreshGroupData, open nothing.
		if (app.getFollowedGroup() != null && app.getFollowedGroup() > 0) {
			Intent i = new Intent(this, ManageGroupActivity.class);
			i.putExtra("groupId", app.getFollowedGroup());
			startActivityForResult(i, REQ_MANAGE_GROUP);
		}
	}

	/**
	 * After a leave, reloads groups and invitations, follows a new group, redraws and resyncs
	 * lastSelection so back does not invalidate data again.
	 */
	private void refreshGroupData() {
		app.setGroups(DataManager.getGroups());
		app.setInvitations(DataManager.getInvitations());
		// After leaving, the first returned group is followed. With no list or an empty one, 0 is
		// stored, which other checks here treat as no group.
		app.setFollowedGroup(app.getGroups() != null && app.getGroups().size() > 0 ? app.getGroups().get(0).getId() : 0);
		checkControls();
		updateGroupsList();
		lastSelection = app.getFollowedGroup();
	}
	
	
	
}
