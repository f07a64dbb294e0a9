/*
 * A timer task that asks DataManager for refresh data for the followed group and hands it to the
 * application, which answers whether it took the data. When it does, the task posts
 * MESSAGE_DATA_UPDATED to the handler given at construction. A followed group that is a live-map
 * group is swapped for the application's primary group id before the fetch.
 */
package com.telrevel.newwell.realtimeevents.grabber_tasks;

import android.os.Handler;
import android.util.Log;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;

import java.util.TimerTask;

/**
 * <p>
 * This class is responsible for keeping the competitor data up to date.
 * <p>
 */
public class CompetitorDataUpdater extends TimerTask {

	public static final String TAG = "CompetitorDataUpdater";

	private Handler handler = null;

	private NewwellRealtimeEventsApp app = null;

	public CompetitorDataUpdater(Handler h, NewwellRealtimeEventsApp app) {
		handler = h;
		this.app = app;
	}

	@Override
	public void run() {
		Log.v(TAG, "CompetitorDataUpdater running now.");
		// A null followed group id skips the live-map check and is passed to getRefreshData
		// unchanged.
		Integer groupId = app.getFollowedGroup();
		if (groupId != null) {
			Group followed = app.getGroupById(groupId);
			if (followed != null && followed.isLiveMapGroup()) {
				groupId = app.getPrimaryGroupId();
			}
		}
		if (app.handleRefreshData(DataManager.getRefreshData(groupId)) == true) {
			if (handler != null) {
				handler.sendEmptyMessage(SharedConstants.MESSAGE_DATA_UPDATED);
			}
		}
	}
}
