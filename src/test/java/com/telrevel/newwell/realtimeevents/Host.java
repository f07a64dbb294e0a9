/*
 * Stands in for the Android system in tests, turning the starts, results and service calls that
 * Robolectric only records into real lifecycles. Each launched activity is stored with its
 * controller, its parent and the intent that started it, so finish can pause it, hand its result
 * to the parent and tear it down. Services are kept by class name and driven from the intents the
 * app recorded. All state is static and cleared by start, so tests in one JVM share one stub
 * server but no activities or services.
 */
package com.telrevel.newwell.realtimeevents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The host's part that Robolectric records but does not carry out: launches the activities and
 * services that the app asks for, delivers results back, lists running services, and runs the stub
 * server that NetworkManager is pointed at.
 */
public final class Host {
	/**
	 * Started once and reused by later tests, which only reset its data.
	 */
	private static StubServer server;
	/**
	 * Maps each child to the activity whose recorded start launched it; finish delivers the result
	 * there.
	 */
	private static final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
	private static final Map<Activity, ActivityController<? extends Activity>> controllers =
		new HashMap<Activity, ActivityController<? extends Activity>>();
	/**
	 * Stores the intent each child was started with, passed back with its result so the parent can
	 * match it.
	 */
	private static final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
	/**
	 * Maps class names to running services, with one controller per class, as the platform keeps
	 * one instance per service.
	 */
	private static final Map<String, ServiceController<? extends Service>> services =
		new HashMap<String, ServiceController<? extends Service>>();

	/** Fresh server state and a logged-out app; call before each test. */
	public static void start() throws Exception {
		if (server == null) {
			server = StubServer.start(0, 0);
			// The URL property is set only on the first start; later resets keep the same server
			// and URL.
			System.setProperty("newwell.server.url", server.apiUrl());
		} else {
			server.reset();
		}
		// Reset so each test starts logged out, with default settings and the same ANT
		// configuration.
		NetworkManager.setLoginRequired(true);
		Utils.ResetSettings();
		Utils.ANT_CONFIGURATION = Utils.ANTConfiguration.SuuntoAnt;
		parents.clear();
		controllers.clear();
		requests.clear();
		services.clear();
		// Publishes the now empty list of running services to the ActivityManager shadow.
		listServices();
	}

	public static StubServer server() {
		return server;
	}

	public static NewwellRealtimeEventsApp app() {
		return (NewwellRealtimeEventsApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs every task queued on the main looper, such as posted callbacks and delivered results.
	 */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity and logs in through the login screen that it asks for. */
	public static NewwellRealtimeEventsMainActivity login(String username, String password) {
		// setup runs create, start and resume, during which the main activity is expected to start
		// the login screen; launch casts that start to LoginActivity.
		NewwellRealtimeEventsMainActivity main =
			Robolectric.buildActivity(NewwellRealtimeEventsMainActivity.class).setup().get();
		LoginActivity login = launch(main);
		((TextView) login.findViewById(R.id.login_username)).setText(username);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		// A rejected login leaves the login screen open and unfinished, and main is returned
		// anyway.
		if (login.isFinishing()) {
			finish(login);
		}
		return main;
	}

	/** Launches the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Activity parent) {
		// Each call consumes one recorded start of the parent; with none recorded, next is null
		// and the following line throws.
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		Intent intent = next.intent;
		try {
			// The intent must name its class explicitly, because the class is loaded by that name.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup brings the child to the resumed state, as a newly started activity would be.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			T child = controller.get();
			// All three maps are filled together here and emptied together in finish.
			controllers.put(child, controller);
			parents.put(child, parent);
			requests.put(child, intent);
			return child;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The controller of a launched activity, for steps such as leaving and returning or turning. */
	public static ActivityController<? extends Activity> controller(Activity child) {
		// Null for activities not launched here or already finished.
		return controllers.get(child);
	}

	/** Ends a finishing activity and delivers its result to the one that started it. */
	public static void finish(Activity child) {
		// Only children from launch can be finished here; the main activity built in login has no
		// parent or controller.
		Activity parent = parents.remove(child);
		ShadowActivity shadow = shadowOf(child);
		// finish is called only if the activity has not called it itself, so a result it already
		// set is kept.
		if (!child.isFinishing()) {
			child.finish();
		}
		ActivityController<? extends Activity> controller = controllers.remove(child);
		// The child is paused, then the parent gets the result, then the child is stopped and
		// destroyed, the order the platform uses when a child returns.
		controller.pause();
		shadowOf(parent).receiveResult(requests.remove(child), shadow.getResultCode(), shadow.getResultIntent());
		controller.stop().destroy();
		// Runs whatever the parent's result handling posted.
		idle();
	}

	/** Presses Back on a launched activity and delivers its result. */
	public static void back(Activity child) {
		// Unless the activity sets a result, the code delivered is 0, RESULT_CANCELED.
		child.onBackPressed();
		finish(child);
	}

	/** Creates and starts each service that the app asked for, and destroys each it or the service itself stopped. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every recorded start, including starts made while earlier services ran.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// A second start of a running service reuses its controller and only runs
			// onStartCommand again.
			if (!services.containsKey(name)) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
					services.put(name, Robolectric.buildService(type, intent).create());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// Every start gets flags 0 and start id 1.
			services.get(name).startCommand(0, 1);
			// A service that called stopSelf during the command is destroyed at once.
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		// Handles stop requests next; a stop for a service that is not running is ignored.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		// Republishes the running list for code that asks ActivityManager which services run.
		listServices();
		idle();
	}

	/**
	 * Returns the running instance of the service, or null if it is not running.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	private static void listServices() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (String name : services.keySet()) {
			// Only the component is filled in; the other RunningServiceInfo fields keep their
			// defaults.
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
			running.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
			.setServices(running);
	}
}
