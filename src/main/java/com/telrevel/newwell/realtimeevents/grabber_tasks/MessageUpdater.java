/*
 * A timer task that pulls messages newer than a last known message date, in two steps. It first
 * fetches for the followed group and stores the results on that Group. It then fetches with a null
 * group id for the application-level list and stores those on the application. Only the second
 * step posts MESSAGE_GOT_MESSAGES to the handler. The application object comes from the context's
 * application context in the constructor.
 */
package com.telrevel.newwell.realtimeevents.grabber_tasks;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.Message;
import com.telrevel.newwell.realtimeevents.DataManager;
import com.telrevel.newwell.realtimeevents.NewwellRealtimeEventsApp;

import java.util.Date;
import java.util.List;
import java.util.TimerTask;

/**
 * <p>
 * This class is responsible for updating the messages.
 * <p>
 */
public class MessageUpdater extends TimerTask {

	public static final String TAG = "MessageUpdater";

	private Handler handler = null;

	private NewwellRealtimeEventsApp app = null;

	public MessageUpdater(Context c, Handler h) {
		handler = h;
		app = (NewwellRealtimeEventsApp) c.getApplicationContext();
	}

	@Override
	public void run() {
		if (app != null) {
			// Group ids of zero or below are treated as no followed group.
			if (app.getFollowedGroup() != null && app.getFollowedGroup() > 0) {
				Group followed = app.getGroupById(app.getFollowedGroup());
				if (followed != null) {
					Log.v(TAG, "Chosen group was found, get messages where date in long > " + followed.getLastMessageDate());
					// A last message date of 0 or less skips the fetch, so nothing is pulled for
					// the group until a first date is known.
					if (followed.getLastMessageDate() > 0) {
						List<Message> newMessages = DataManager.getMessages(followed.getId(), new Date(followed.getLastMessageDate()));
						if (newMessages != null) {
							Log.v(TAG, "Got messages: " + newMessages.size());
						} else {
							Log.e(TAG, "Messages = null.");
						}
						followed.addMessages(newMessages);
					}
				}
			}
			Log.v(TAG, "Get private messages for date: " + new Date(app.getLastMessageDate()).toGMTString());
			if (app.getLastMessageDate() > 0) {
				// A null group id selects the application-level fetch, whose results go to the
				// application rather than to a Group.
				List<Message> newMessages = DataManager.getMessages(null, new Date(app.getLastMessageDate()));
				if (newMessages != null) {
					Log.v(TAG, "Got messages: " + newMessages.size());
				} else {
					Log.e(TAG, "Messages = null.");
				}
				app.addMessages(newMessages);
				// The handler hears only about this second fetch; group messages added above send
				// no message of their own.
				updateMessages();
			}
		} else {
			Log.e(TAG, "App or networkmanager == null");
		}

	}

	private void updateMessages() {
		if (handler != null) {
			handler.sendEmptyMessage(SharedConstants.MESSAGE_GOT_MESSAGES);
		}
	}
}
