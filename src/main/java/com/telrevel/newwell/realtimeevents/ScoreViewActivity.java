/*
 * Shows competitor scores for the followed group and refreshes the list periodically. onCreate
 * loads weekly scores once through DataManager into the group's Competitor objects. A Timer then
 * fires ScoreUpdater, which posts a message to a Handler so that updateList rebuilds the list on
 * the main thread. The timer starts in onCreate and onResume and is cancelled in onPause, and a
 * live-map group is swapped for the primary group both when loading and when displaying.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.WeeklyScore;
import com.telrevel.newwell.droid.shared.data.ScoreListItem;
import com.telrevel.newwell.realtimeevents.adapter.ScoreListAdapter;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScoreViewActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String TAG = "ScoreViewActivity";
	private NewwellRealtimeEventsApp app = null;
	private ScoreListAdapter adapter = null;
	private Timer scoreUpdaterTimer = null;
	private Handler handler = null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_view);
		app = (NewwellRealtimeEventsApp)this.getApplicationContext();
		// This Handler is created in onCreate, so it runs on the main thread, where the ListView
		// may be touched; the Timer thread cannot do that itself.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// sent by ScoreUpdater to refresh the score list
				case SharedConstants.MESSAGE_UPDATE_SCORES:
					updateList();
					break;
				}
			}
		};
		requestWeeklyScores();
		startScoreUpdater();
	}
	
	private void requestWeeklyScores() {
		Group group = app.getGroupById(app.getFollowedGroup());
		// A live-map group scores the primary group's competitors instead.
		if (group != null && group.isLiveMapGroup())
			group = app.getPrimaryGroup();
		if (group != null) {
			// Each score is stored on the competitor with the matching id, and scores with no such
			// competitor in the group are dropped. Later refreshes only reread these stored
			// values, because updateList never calls DataManager.
			List<WeeklyScore> weeklyScores =  DataManager.getWeeklyScores(group.getId());
			if (weeklyScores != null && weeklyScores.size() > 0) {
				for (WeeklyScore s : weeklyScores) {
					Competitor c = group.getCompetitorById(s.getCompetitorId());
					if (c != null) {
						c.setWeeklyScore(s.getScore());
					}
				}
			}
		}
		updateList();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This can repeat the start made in onCreate, but startScoreUpdater cancels any running
		// timer first, so at most one runs.
		startScoreUpdater();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here stops refresh messages while the activity is not in the foreground.
		stopScoreUpdater();
	}
	
	private void startScoreUpdater() {
		stopScoreUpdater();
		scoreUpdaterTimer = new Timer();
		// The first tick comes after 300 ms, then one comes every SCORE_FETCHING_TIME_DELAY.
		scoreUpdaterTimer.schedule(new ScoreUpdater(handler),
				300, Utils.SCORE_FETCHING_TIME_DELAY);
	}
	
	private void stopScoreUpdater() {
		if (scoreUpdaterTimer != null) {
			scoreUpdaterTimer.cancel();
			scoreUpdaterTimer = null;
		}
	}
	
	private void updateList() {
		Log.v(TAG,"Updating list.");
		if (app != null) {
			List<ScoreListItem> items = null;
			ListView lv = (ListView)findViewById(R.id.personscores_list);
			if (lv != null) {
				lv.setOnItemClickListener(this);
				items = new ArrayList<ScoreListItem>();
				if (items != null) {
					// The adapter is rebuilt on every tick, so the previous selection is saved
					// here and set again below; -1 means there was none.
					int lastSelection = -1;
					if (adapter != null)
						lastSelection = adapter.getSelection();
					
					Group group = app.getGroupById(app.getFollowedGroup());
					if (group != null && group.isLiveMapGroup())
						group = app.getPrimaryGroup();
					
					if (group != null && group.getCompetitors() != null && group.getCompetitors().size() > 0) {
						for (Competitor c : group.getCompetitors()) {
							// The total is the trimp value plus the integer weekly score, with a
							// missing value counting as 0. For example, trimp 12.7 and weekly 30
							// give 42.7, which shows as 42, and 12 goes in the trimp column.
							double weekly =	(c.getTrimpValue() != null ? c.getTrimpValue().doubleValue() : 0) +
								(c.getWeeklyScore() != null ? c.getWeeklyScore().intValue() : 0);
							String personName = c.getLastName();
							if (c.getFirstName() != null && c.getFirstName().length() > 0) {
								// A first name adds its initial, so last name "X" and first name
								// "Ann" give "X, A.".
								personName += ", " + c.getFirstName().charAt(0) + ".";
							}
							ScoreListItem item = new ScoreListItem(
									c.getId(),
									personName, 
									c.getTrimpValue() != null ? c.getTrimpValue().intValue() : 0,
									(int)weekly); 
							items.add(item);
						}
					}
					adapter = new ScoreListAdapter(this,R.layout.score_listitem,items);
					if (adapter != null) {
						lv.setAdapter(adapter);
						if (lastSelection != -1)
							adapter.setSelection(lastSelection);
					}					
				}
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		
	}
	
	private class ScoreUpdater extends TimerTask {

		private Handler handler = null;
		public ScoreUpdater(Handler handler) {
			this.handler = handler;
		}
		@Override
		public void run() {
			// This runs on the Timer's own thread, so it only posts a message and leaves all list
			// work to the handler.
			handler.sendEmptyMessage(SharedConstants.MESSAGE_UPDATE_SCORES);
		}
	}
}
