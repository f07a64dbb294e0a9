/*
 * Lists the public groups fetched from DataManager and lets the user pick one and open
 * JoinGroupActivity with that group's name, description and id. The pick is kept as a group id in
 * lastSelection. A refresh can then highlight the same group at its new position, and the join
 * button is enabled only for a positive id. After a successful join, the app's own group list is
 * reloaded and the public list is fetched again.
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

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.GroupDTO;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.adapter.PublicGroupListAdapter;

import java.util.List;

public class ViewPublicGroupsActivity extends Activity implements OnItemClickListener, OnClickListener
{
	public static final String TAG = "ViewPublicGroupsActivity";
	
	/**
	 * The last non-null fetch, kept so a failed refresh still shows the earlier groups.
	 */
	private List<GroupDTO> publicGroups = null;
	private Integer lastSelection = null;
	
	private PublicGroupListAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_public_groups);
		
		checkControls();
		updateGroupsList();
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.button_refresh_public_groups:
				updateGroupsList();
				break;
			case R.id.button_join_public_group:
				startJoinGroupActivity();
				break;
		}			
	}
	
	private void checkControls()
	{
		Button button = (Button)findViewById(R.id.button_refresh_public_groups);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		button = (Button)findViewById(R.id.button_join_public_group);
		if (button != null)
		{
			button.setOnClickListener(this);
			// Ids of 0 or below keep joining disabled just like no selection.
			if(lastSelection != null && lastSelection > 0)
				button.setEnabled(true);
			else
				button.setEnabled(false);
		}
	}
	
	private void updateGroupsList()
	{
		Log.v(TAG, "Updating groups list.");
		// Every refresh fetches again. A null result keeps the groups shown so far; an empty one
		// leaves the list view's adapter as it was and logs an error.
		List<GroupDTO> fetched = DataManager.getPublicGroups();
		if(fetched != null)
			publicGroups = fetched;
		
		ListView lv = (ListView)findViewById(R.id.public_groups_list);
	    // The adapter is replaced only when at least one group is present.
	    if(lv != null && publicGroups != null && publicGroups.size() > 0)
	    {
	    	lv.setOnItemClickListener(this);
	    	
	        adapter = new PublicGroupListAdapter(this, R.layout.group_listitem, publicGroups);
	        lv.setAdapter(adapter);
	        
	        if(publicGroups != null && lastSelection != null)
	        {
		        int pos = 0;
		        int selection = -1;
		        // Finds the remembered group's new row, e.g. ids [4, 8, 15] with 8 remembered
		        // gives row 1; a vanished group leaves no highlight while lastSelection is kept.
		        for(GroupDTO group : publicGroups)
		        {
		        	if(group.getId().equals(lastSelection))
		        		selection = pos;
		        	pos++;
		        }
		        if(selection != -1)
		        	adapter.setSelection(selection);
	        }
	    }
	    else
	    {
	    	Log.e(TAG, "Could not find groups_list list view.");
	    }
	}
	
	/**
	 * Handle click on list item.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.v(TAG, "On item click");
		ListView lv = (ListView)findViewById(R.id.public_groups_list);
		if(lv != null)
		{
			PublicGroupListAdapter adapter = (PublicGroupListAdapter)lv.getAdapter();
			if(publicGroups != null && publicGroups.size() > 0 && adapter != null)
			{
				// The adapter's reported selection decides; -1 clears lastSelection and so
				// disables joining.
				adapter.setSelection(position);
				if(adapter.getSelection() != -1)
				{
					lastSelection = publicGroups.get(position).getId();
				}
				else
				{
					lastSelection = null;
				}
				checkControls();
			}
		}

	}
	
	private void startJoinGroupActivity()
	{
		GroupDTO selGroup = null;
		if(lastSelection != null)
		{
			// Matching by id rather than position keeps this right after a refresh reorders the
			// list; with no match nothing is started.
			for(GroupDTO g : publicGroups)
			{
				if(g.getId().equals(lastSelection))
				{
					selGroup = g;
					break;
				}
			}
		}
		
		if(selGroup != null)
		{
			Intent intent = new Intent(this, JoinGroupActivity.class);
			Bundle intentData = new Bundle();
			intentData.putString("groupName", selGroup.getName());
			intentData.putString("groupDesc", selGroup.getDescription());
			intentData.putInt("groupId", selGroup.getId());
			intent.putExtras(intentData);
			this.startActivityForResult(intent, SharedConstants.JOIN_GROUP_ACTIVITY);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case SharedConstants.JOIN_GROUP_ACTIVITY:
				// A cancelled or failed join leaves both the app's groups and the shown list
				// untouched.
				if(resultCode == Activity.RESULT_OK)
				{
					NewwellRealtimeEventsApp app = (NewwellRealtimeEventsApp)getApplicationContext();
					app.setGroups(DataManager.getGroups());
					
					updateGroupsList();
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
