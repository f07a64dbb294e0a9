/*
 * Shows a list of messages that switches between private messages and the messages of the followed
 * group. On creation it looks up the followed group in the shared application object, fetches
 * messages from a number of days back through DataManager and fills the list. While the activity
 * is in the foreground, a Timer runs a MessageUpdater that is given this activity's Handler. A
 * MESSAGE_GOT_MESSAGES message on that Handler rebuilds the list. The two buttons store the chosen
 * mode in the application object, and the options menu opens SendMessageActivity.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.Message;
import com.telrevel.newwell.realtimeevents.adapter.MessageListAdapter;
import com.telrevel.newwell.realtimeevents.grabber_tasks.MessageUpdater;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

public class MessageActivity extends Activity implements View.OnClickListener 
{
	/**********************************************************************
	 *  static fields / constants
	 **********************************************************************/
	public static final String TAG = "MessageActivity";
	
	/**********************************************************************
	 *  fields
	 **********************************************************************/
	private NewwellRealtimeEventsApp app = null;
	/**
	 * Replaced by a new instance on each list rebuild.
	 */
	private MessageListAdapter adapter = null;
	/**
	 * Non-null only between startMessageGrabber and stopMessageGrabber; stopping cancels and
	 * clears it.
	 */
	private Timer messageUpdaterTimer = null;
	/**
	 * Keeps the last task even after a pause, so the next start finds it and cancels it before
	 * creating a new one.
	 */
	private MessageUpdater messageUpdaterTask = null;
	/**
	 * A fresh copy built by updateList from the application's private messages or from
	 * activeGroup's messages, never the source list itself.
	 */
	private List<Message> items = null;
	/**
	 * Looked up once in onCreate; stays null when no followed group id is set or no loaded group
	 * has that id, which leaves group mode empty.
	 */
	private Group activeGroup = null;
	
    /**
     * Created with no looper argument inside onCreate, so it runs on the main thread and the list
     * rebuilds it triggers touch views on that thread.
     */
    private Handler handler = null;
		
	/**********************************************************************
	 *  Methods (Event handlers)
	 **********************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_view);
		
    	// Get current app context
    	app = (NewwellRealtimeEventsApp) this.getApplicationContext();
    	
    	// Wires the buttons before any list is drawn; buttons missing from the layout are skipped.
    	checkControls();
    	
        // Must exist before onResume, because startMessageGrabber hands it to MessageUpdater, and
        // onResume follows onCreate.
        handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only MESSAGE_GOT_MESSAGES is handled; any other what value is ignored.
                switch (msg.what) 
                {
                	// Refresh message list
                	case SharedConstants.MESSAGE_GOT_MESSAGES:

        	        	updateList();

                	break;
                	
                }
            }
        };
    	
		// Find active group and show group messages
        activeGroup = app.getGroupById(app.getFollowedGroup());
        if (activeGroup != null)
        	Log.d(TAG, "Group found for message activity.");	

		// Request initial messages from server
        requestMessages(activeGroup);
        		
        // Draws whatever requestMessages stored, in the mode currently kept in the application
        // object.
        updateList();
	}
		
	private void checkControls()
	{
    	Button buttonPrivateMessages = (Button) findViewById(R.id.button_private_messages);
    	if (buttonPrivateMessages != null)
    		buttonPrivateMessages.setOnClickListener(this);
    	
    	Button buttonGroupMessages = (Button) findViewById(R.id.button_group_messages);
    	if (buttonGroupMessages != null)
    		buttonGroupMessages.setOnClickListener(this);
	}
		
    @Override
    public void onClick(View v) {
        // Ids other than the two buttons leave the mode unchanged, but the list is still rebuilt
        // below.
        switch (v.getId()) 
        {    	
            case R.id.button_private_messages:
            	app.setMessageViewMode(Utils.VIEW_PRIVATE);  // private messages
                break;
            case R.id.button_group_messages:
            	app.setMessageViewMode(Utils.VIEW_GROUP);  // group messages
                break;
        }
        
        //  Update message list
    	updateList();
    }
			
	/**
	 * Do an initial querying of messages from the last four days.
	 * 
	 * @param group
	 */
	private void requestMessages(Group group)
	{
		// Start of the fetch window is now minus MESSAGES_FROM_DAYS_IN_PAST days; for example,
		// with a value of 4, a call at noon asks for messages from noon four days earlier.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -Utils.MESSAGES_FROM_DAYS_IN_PAST);
        			
		// Without a group only the private messages are fetched, and group mode later shows
		// nothing.
		if (group != null)
		{
			// Fetch group messages
			group.setMessages(DataManager.getMessages(group.getId(), cal.getTime()));	
		}

			// A null group id asks for private messages.
			List<Message> privateMessages = DataManager.getMessages(null, cal.getTime());
			if (privateMessages != null)
			{
				// setMessages also moves the application's lastMessageDate forward to the newest
				// creation time in this list; if the fetch returns null, the earlier messages stay
				// in place.
				app.setMessages(privateMessages);
				Log.e(TAG, "Got private messages.");
				for (Message m : app.getMessages())
					Log.v(TAG, "Private message: " + m.getContent());
			} 
			else
				Log.e(TAG, "Failed to fetch private messages!!!");
	}
			
    @Override
	protected void onPause() {
    	
        // Stops the periodic fetch while the activity is not in the foreground.
        stopMessageGrabber();
        
        super.onPause();
    }

    @Override
	protected void onResume() {
        // Each resume starts a new Timer and MessageUpdater.
        startMessageGrabber();
        
		super.onResume();
	}

    /**
     * Used to start task that fetches new messages from Newwell server
     * periodically.
     */
    private void startMessageGrabber()
    {
    	if (messageUpdaterTask != null)
    	{
    		Log.v(TAG, "Trying to start message grabber, but it is already running. Killing it and starting again.");
        	messageUpdaterTask.cancel();
    	}
    	
    	// Start background task for message refresh
    	messageUpdaterTask = new MessageUpdater(this, this.handler);
    	// Each start creates a new Timer, which runs its tasks on its own background thread.
    	messageUpdaterTimer = new Timer();
    	// Timer.schedule with a period uses fixed-delay timing: the first run comes after 300 ms,
    	// and each later run comes MESSAGE_FETCHING_TIME_DELAY ms after the previous one started.
    	messageUpdaterTimer.schedule(messageUpdaterTask, 300, Utils.MESSAGE_FETCHING_TIME_DELAY);
    } 
    
    /**
     * Used to stop task that fetches new messages from Newwell server
     * periodically.
     */
    private void stopMessageGrabber()
    {
    	if (messageUpdaterTimer != null)
    	{
    		// Timer.cancel drops all scheduled runs and ends its thread once any running task
    		// finishes; clearing the field lets the next start build a new timer.
    		messageUpdaterTimer.cancel();
    		messageUpdaterTimer = null;
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    if (inflater != null)
	        inflater.inflate(R.menu.message_view_menu, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 	
        switch( item.getItemId())
        {
    		// Starts SendMessageActivity; the super call below still runs for every item.
    		case R.id.send_message:
    			startSendMessageActivity();
    		break;
            default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**********************************************************************
	 *  Methods
	 **********************************************************************/
    private void updateList()
    {
    	Log.d(TAG, "Update message list.");

    	ListView lv = (ListView)findViewById(R.id.messages_list);       			  
		if (lv != null)
		{
			// A new list and a new adapter are made on every call, so the ListView always reflects
			// the current source lists.
			items = new ArrayList<Message>();
			if (items != null)
			{
				// Modes other than VIEW_PRIVATE and VIEW_GROUP add nothing, leaving the list
				// empty.
				switch (app.getMessageViewMode())
				{
					case Utils.VIEW_PRIVATE:  // private messages
						if (app.getMessages() != null)
						{
							for (Message m: app.getMessages())
								items.add(m);
						}
						break;
					case Utils.VIEW_GROUP:  // group messages
						if (activeGroup != null && 
							activeGroup.getMessages() != null)
						{
							for (Message m: activeGroup.getMessages())
								items.add(m);
						}
						break;
				}
				
				adapter = new MessageListAdapter(this, R.layout.message_view_item, items);
				if (adapter != null)
				{
					lv.setAdapter(adapter);
					// Moves the selection to the end of the list.
					lv.setSelection(items.size());
				}
			}
		}
    }
    
    /**
     * Used to start SendMessageActivity
     */
	private void startSendMessageActivity()
	{
		Intent i = new Intent(MessageActivity.this, SendMessageActivity.class);
		// SEND_MESSAGE_ACTIVITY is the request code passed with the start.
		startActivityForResult(i, SharedConstants.SEND_MESSAGE_ACTIVITY);
	}
    
}
