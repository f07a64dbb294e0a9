/*
 * Shows a form for a new group's name, description and public flag, validates it and sends it
 * through DataManager.sendCreateGroup. The create button finishes with RESULT_OK once validation
 * passes, and cancel finishes with RESULT_CANCELED.
 */
package com.telrevel.newwell.realtimeevents.groups;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.R;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupActivity extends Activity implements View.OnClickListener {
	
	public static final String TAG = "CreateGroupActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_group);
		checkControls(); 
	}
	
	/**
	 * Wires both buttons to this activity's onClick; a button missing from the layout is left
	 * unwired.
	 */
	private void checkControls() {
		Button btnCreate = (Button) findViewById(R.id.create_group);
		if (btnCreate != null) {
			btnCreate.setOnClickListener(this);		
		}
		
		Button btnCancel = (Button) findViewById(R.id.cancel_create_group);
		if (btnCancel != null) {
			btnCancel.setOnClickListener(this);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.create_group:
			// createNewGroup is true whenever the form validated, even if the server call failed,
			// so RESULT_OK does not mean the group exists; on validation errors the activity stays
			// open for correction.
			if (createNewGroup() == true) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		case R.id.cancel_create_group:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		
	}

	/**
	 * Collects every validation error before reporting, so one long toast lists all problems at
	 * once. A field missing from the layout adds no error and leaves its value as an empty string.
	 */
	private boolean createNewGroup() {
		
		List<String> errors = new ArrayList<String>();
		Resources r = getResources();
		String groupName = "";
		String groupDescription = "";
		boolean isPublic = false;
		
		EditText et = (EditText) findViewById(R.id.group_name);
		if (et != null) {
			groupName = et.getText().toString();
			// Whitespace-only input counts as empty, e.g. "  " adds an error while " Team " is
			// kept as "Team".
			if (groupName != null && !groupName.trim().equals("")) {
				// OK
				groupName = groupName.trim();
			} else {
				errors.add(r.getString(R.string.error_group_name_cannot_be_null_or_empty));
			}
		}
		EditText et1 = (EditText) findViewById(R.id.group_description);
		if (et1 != null) {
			groupDescription = et1.getText().toString();
			if (groupDescription != null && !groupDescription.trim().equals("")) {
				// OK
				groupDescription = groupDescription.trim();
			} else {
				errors.add(r.getString(R.string.error_group_description_cannot_be_null_or_empty));
			}
		}
		
		CheckBox cb = (CheckBox) findViewById(R.id.group_publicity);
		if (cb != null) {
			isPublic = cb.isChecked();
		}
		
		if (errors.size() > 0) {
			String fullErrorList = r.getString(R.string.following_errors_were_found);
			for (String error : errors) {
				fullErrorList += "\n" + error;
			}
			Toast.makeText(this, fullErrorList, Toast.LENGTH_LONG).show();
		} else {
			if (DataManager.sendCreateGroup(groupName, groupDescription, isPublic) == true) {
				Toast.makeText(this, R.string.group_created, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.error_group_not_created, Toast.LENGTH_SHORT).show();
			}
		}
		
		return errors.size() == 0;
	}
	
}
