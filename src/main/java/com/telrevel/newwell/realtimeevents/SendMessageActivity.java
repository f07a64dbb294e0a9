/*
 * Lets the user write a text message to the group the app currently follows, sent either to
 * everyone or to one member picked in a spinner. onCreate gets the shared application object,
 * wires the two buttons and fills the spinner from the followed group's users. onClick reads the
 * spinner position and the text, stores the chosen receiver id on the application object and
 * passes the message to DataManager. The items list built by populateSpinners is indexed by
 * onClick with the spinner position minus one, so both depend on position 0 being the "to all"
 * entry.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.droid.shared.data.PersonListItem;

import java.util.ArrayList;
import java.util.List;

public class SendMessageActivity extends Activity implements View.OnClickListener 
{
    public static final String TAG = "SendMessageActivity";
	private NewwellRealtimeEventsApp app = null;
    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The cast assumes the application class is NewwellRealtimeEventsApp, which holds the
		// followed group and the last receiver id that this screen reads and writes.
		app = (NewwellRealtimeEventsApp) getApplicationContext();
		setContentView(R.layout.send_message_view);
		// Both buttons route to onClick on this activity, and a button missing from the layout is
		// skipped rather than failing.
		checkControls();
		populateSpinners();
	}
	private void checkControls()
	{
		Button button = (Button) findViewById(R.id.button_clear_fields);
		if (button != null)
			button.setOnClickListener(this);
		button = (Button) findViewById(R.id.button_send_message);
		if (button != null)
			button.setOnClickListener(this);
	}
	@Override
	public void onClick(View view) 
	{
        switch (view.getId()) 
        {
	        case R.id.button_clear_fields:
				TextView messageTextView = (TextView) findViewById(R.id.message_edit);
				if (messageTextView != null)
					messageTextView.setText("");
				break;
	        case R.id.button_send_message:
	        	// Stays -1 if the spinner is missing, which leads to the "no receiver" branch
	        	// below.
	        	int receiverSelection = -1;
	        	String message = "";
				Spinner spinner = (Spinner) findViewById(R.id.message_receiver_spinner);
				if (spinner != null){
					receiverSelection = spinner.getSelectedItemPosition();
					Log.v(TAG, "Found receiver selection: " + receiverSelection);
				}
				// Position 0 is "to all", so position 3 maps to items.get(2). Positions 0 and -1
				// clear the receiver id, which is then passed as null to sendMessage.
				if (receiverSelection > 0)
					app.setLastMessageReceiverId(items.get(receiverSelection - 1).getId());
				else
					app.setLastMessageReceiverId(null);
				
				EditText editText = (EditText) findViewById(R.id.message_edit);
				if (editText != null)
					message = editText.getText().toString();
				boolean sendFailed = false;;
				// Blank or whitespace-only text is not sent; only the failure toast is shown and
				// the activity stays open.
				if (message == null || message.trim().equals("")){
					sendFailed = true;
				}
				else{
					message = message.trim();
					// The group is looked up again at send time, and if the followed group no
					// longer resolves, the send counts as failed.
					Group followedGroup = app.getGroupById(app.getFollowedGroup());
					if (followedGroup != null){
						Log.v(TAG, "Sending message, receiver: " + app.getLastMessageReceiverId());
						DataManager.sendMessage(followedGroup.getId(), message, app.getLastMessageReceiverId());
					}
					else
						sendFailed = true;
				}
				if (sendFailed){
					Toast sendFailed_Message = Toast.makeText(this,
							R.string.failed_to_send_message, Toast.LENGTH_SHORT);
					sendFailed_Message.show();
				}
				else
				{
					// The receiver id is already stored on the app object, so the next time this
					// screen opens, populateSpinners preselects that person.
					finishWithOk();
				}
	        	break;
        }
	}
	private void finishWithOk() {
		//Return the data to caller
		Intent returnIntent = new Intent();
		if (returnIntent != null){
			this.setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	/**
	 * Holds one entry per user of the followed group, in group order. It stays null if no group
	 * was found, and then the spinner is left unfilled.
	 */
	private List<PersonListItem> items = null;
	private void populateSpinners()
	{
		Group followedGroup = app.getGroupById(app.getFollowedGroup());
		if (followedGroup != null)
		{
			Log.d(TAG, "Found group for send message activity.");
			items = new ArrayList<PersonListItem>();
			if (followedGroup.getUsers() != null){
				for (User user : followedGroup.getUsers())
					items.add(new PersonListItem(user.getId(), user.getLastName() + ", " + user.getFirstName(), 0.0, 0, null));
			}
			else 
				Log.d(TAG, "Group users null.");
			if (items != null && items.size() > 0){
				// One more slot than items, for the leading "to all" entry. The spinner is only
				// filled when the group has at least one user.
				String[] receiverList = new String[items.size()+1];
				int i = 0;
				// preselectedReceiverId holds a user id, not a position. -1 means no earlier receiver.
				int preselectedReceiverId = -1;
				int selection = -1;
				if (app.getLastMessageReceiverId() != null)
					preselectedReceiverId = app.getLastMessageReceiverId();
				receiverList[i] = getResources().getString(R.string.to_all);
				for (PersonListItem item : items){
					receiverList[i+1] = item.getName();
					// spinner position 0 is "to all", persons start at 1
					if (preselectedReceiverId == item.getId()) selection = i + 1;
					i++;
				}
				Spinner spinner = (Spinner) findViewById(R.id.message_receiver_spinner);
				if (spinner != null){
					ArrayAdapter<String> dataAdapter =
					new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, 
							receiverList);
					// TODO - do we need this?
					if (dataAdapter != null){
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(dataAdapter);
						// Example: a stored id of 42 with members whose ids are 7 and 42 gives
						// selection 2. A stored id that matches no current member leaves selection
						// at -1, and "to all" is shown.
						if (selection != -1) spinner.setSelection(selection);
						else spinner.setSelection(0);
					}
				}
			}
		}
	}
}
