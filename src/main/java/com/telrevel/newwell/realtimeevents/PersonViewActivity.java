/*
 * Shows a live list of the competitors in the followed group, each row holding a short name, an
 * intensity and the latest pulse, and rebuilds it on a timer. A background Timer runs
 * RefreshDataTask, which posts an empty message to a Handler created on the UI thread, and that
 * handler calls updateList to rebuild the adapter from the app's current group data. onPause stops
 * the timer and onResume creates a new one, so refreshes run only while the activity is in front.
 * Tapping a row stores that competitor's id in the app, and each rebuild uses it to restore the
 * highlighted row.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.data.PersonListItem;
import com.telrevel.newwell.droid.utils.SharedUtils;
import com.telrevel.newwell.realtimeevents.adapter.PersonListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PersonViewActivity extends Activity implements View.OnLongClickListener, AdapterView.OnItemClickListener {
	public final static String TAG = "PersonViewActivity";
	
	private NewwellRealtimeEventsApp app = null;
	private PersonListAdapter adapter = null;
	private int position = -1;
	private Handler handler = null;
	/**
	 * Null means no refresh timer is running; onResume relies on that to decide whether to
	 * schedule a new one.
	 */
	private Timer updateDataTimer = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_view);
	    app = ((NewwellRealtimeEventsApp) getApplicationContext());

		updateList();
		
		// Create a handler to inform this class on timer ticks
		handler = new Handler() {
			// Runs on the thread that built the handler, the UI thread in onCreate, so updateList
			// may touch views; the message code carries nothing and is ignored.
			public void handleMessage(Message msg) {
		         @SuppressWarnings("unused")
				 int what = msg.what;
		         updateList();
		    };
		 };
		
		// Create a timer that initiates data update every few seconds
		updateDataTimer = new Timer();
		// First refresh after 4 seconds, then every 2.5 seconds; onResume uses the same schedule.
		updateDataTimer.schedule(new RefreshDataTask(handler), 4000, 2500);
	}

	// Build array of names and intensities to display
	private void updateList() {
		ListView lv = (ListView) findViewById(R.id.persons_list);
		
		if (lv != null) {
			lv.setOnItemClickListener(this);
			List<PersonListItem> items = new ArrayList<PersonListItem>();
			
			if (items != null) {
				Double pulse = null;
				Group group = null;
				String personName = null;
				int soldierPulse = -1;
				Date updated = null;
				
				int counter = 0;
				// Starts from the old adapter's highlighted row, so the highlight survives a
				// rebuild even when no competitor id has been stored.
				int lastSelection = -1;
				if (adapter != null) {
				  lastSelection = adapter.getSelection();
				}
				// A live map group is replaced by the app's primary group; onItemClick does the
				// same lookup, so a row index points to the same competitor in both places.
				group = app.getGroupById(app.getFollowedGroup());
				if (group != null) {
					
					if (group != null && group.isLiveMapGroup()) {
						group = app.getPrimaryGroup();
					}
					
					if (group.getCompetitors() != null) {
						for(Competitor c : group.getCompetitors()) {
							pulse = null;		
												
							if (app.getLastSelectedCompetitor() != null && c.getId() != null) {
							  if (c.getId().equals(app.getLastSelectedCompetitor())) {
								  // Example: competitors A, B, C with B stored as last selected
								  // give lastSelection 1, whatever the old adapter held.
								  lastSelection = counter;
							  }
							}
							if (c.getBpmValue() != null) {
							   pulse = c.getBpmValue();
							   Log.v(TAG, "Found pulse for gts " + c.getLastName() + ", " + c.getFirstName() + " and it is: " + pulse);
							}
							
							// Example: last name Smith with first name John gives "Smith, J."; an
							// empty or null first name leaves just the last name.
							personName = c.getLastName();
							if (c.getFirstName() != null && c.getFirstName().length() > 0) {
								personName += ", " + c.getFirstName().charAt(0) + ".";
							}
							
							// Without a pulse the item gets -1 and no update time, and the
							// intensity is calculated from that -1.
							if (pulse != null) {
								soldierPulse = pulse.intValue();
								updated = c.getDataUpdated();
							} else {
								soldierPulse = -1;
								updated = null;
							}
							PersonListItem item = new PersonListItem(c.getId(), personName, SharedUtils.calculateIntensity(soldierPulse, c.getHeartRateMin(), c.getHeartRateMax()), soldierPulse, updated);
							
							items.add(item);
							counter++;
						}
					}
				}
				adapter = new PersonListAdapter(this, R.layout.person_listitem, items);
				if (adapter != null) {
				  lv.setAdapter(adapter);
				  if (lastSelection != -1) {
					adapter.setSelection(lastSelection);
				  }
				}
			}
		}
	}
	
	public boolean onLongClick(View arg0) {
		return false;
	}
	
	private void closeActivityWithResult(int result) {
		// Set result code to let calling activity know (if needed)
		setResult(RESULT_OK, new Intent());
	    finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateDataTimer != null) {
			updateDataTimer.cancel();
		}
	}
	
	@Override
	protected void onPause() {
		if (updateDataTimer != null) {
			// Stops the ticks while the activity is not in front; onResume starts a new timer.
			updateDataTimer.cancel();
			updateDataTimer = null;
		}
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (updateDataTimer == null) {
			updateDataTimer = new Timer();
			updateDataTimer.schedule(new RefreshDataTask(handler), 4000, 2500);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
	    // Back is consumed here: it sets a result and finishes instead of going to the default key
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        closeActivityWithResult(1);
	        ret = true;
	    } else {
	        ret= super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int clickedPosition,
			long id) {
		position = clickedPosition;
		ListView lv = (ListView) findViewById(R.id.persons_list);
		PersonListAdapter adapter = null;
		if (lv != null) {
			adapter = (PersonListAdapter) lv.getAdapter();
			Group g = app.getGroupById(app.getFollowedGroup());
			// The list shows the primary group when a live map group is followed
			if (g != null && g.isLiveMapGroup()) {
				g = app.getPrimaryGroup();
			}
			if (g != null && g.getCompetitors() != null && adapter != null) {
				if (position >= 0 && position < g.getCompetitors().size()) {
					adapter.setSelection(position);
					
					// The stored id is what updateList reads on its next rebuild to keep this row
					// highlighted.
					app.setLastSelectedCompetitor(g.getCompetitors().get(position).getId());
					Log.d(TAG, "Last selected id is: " +app.getLastSelectedCompetitor());
				}
			}
		}
	}
	
	/**
	 * Runs on the Timer's own thread, so it only posts message 0 and leaves all view work to the
	 * handler on the UI thread.
	 */
	private class RefreshDataTask extends TimerTask {
		
		public final static String TAG = "RefreshDataTask";
		
		private Handler handler = null;
		
		public RefreshDataTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			Log.d(TAG, "Run refresh data task.");
			handler.sendEmptyMessage(0);

		}
		
	}
}
