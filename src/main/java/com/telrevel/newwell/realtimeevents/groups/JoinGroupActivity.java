/*
 * Shows a group's name and description from the intent extras and, on the join button, asks
 * DataManager to join that group. Success finishes with RESULT_OK; failure shows an error toast
 * and finishes with RESULT_CANCELED.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.R;

public class JoinGroupActivity extends Activity implements View.OnClickListener {
	
	public static final String TAG = "JoinGroupActivity";
	
	/**
	 * Read with Bundle.getInt, so a missing groupId extra yields 0, not null; with no extras at
	 * all it stays null.
	 */
	private Integer groupId = null;
	private String groupName = null;
	private String groupDesc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_group);
		
		Intent i = getIntent();
		if (i != null) {
			Bundle args = i.getExtras();
			if (args != null) {
				groupName = args.getString("groupName");
				groupDesc = args.getString("groupDesc");
				groupId = args.getInt("groupId");
			}
		}
		
		checkControls();
		populateViews();
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_join_group:
			Resources r = getResources();
			if (DataManager.sendJoinPublicGroup(groupId) == true) {
				Toast.makeText(this, r.getString(R.string.you_joined_public_group), Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, r.getString(R.string.error_could_not_join_group), Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		}
		
	}

	private void checkControls() {
		Button btn = (Button) findViewById(R.id.button_join_group);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
	}
	
	/**
	 * Missing name or description extras pass null to setText, which leaves the view empty.
	 */
	private void populateViews() {
		TextView tv = (TextView) findViewById(R.id.join_group_name);
		if (tv != null) {
			tv.setText(groupName);
		}
		
		tv = (TextView) findViewById(R.id.join_group_description);
		if (tv != null) {
			tv.setText(groupDesc);
		}
	}
	
	
	
	

}
