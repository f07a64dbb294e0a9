/*
 * Authenticates a user from the username and password fields and reports the outcome to the
 * calling activity through setResult. login stores the credentials in the application object and
 * in NetworkManager, asks DataManager for the user and then the competitor, and maps each kind of
 * failure to an error message. With the top-athletes branding and an AUTOLOGIN entry present,
 * checkControls hides the inputs. onCreate then posts a start message that StartAutoLogin turns
 * into a filled-in login, followed by finishWithOk or, one second later, a distinct
 * autologin-failed result. The last successfully used username is kept in private shared
 * preferences and prefilled on later visits.
 */
package com.telrevel.newwell.realtimeevents;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.newwell.droid.shared.constants.SharedConstants;
import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.droid.shared.data.AutoLoginEntry;
import com.telrevel.newwell.droid.shared.enums.SoftwareVersion;
import com.telrevel.newwell.droid.shared.exceptions.SubscriptionExpiredException;
import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import org.apache.http.auth.InvalidCredentialsException;

public class LoginActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "LoginActivity";
	private NewwellRealtimeEventsApp app = null;

	/**
	 * Reset to "" at the start of each attempt whose input passes the length check; a non-empty
	 * value afterwards only marks failure, since the toast always shows login_failed.
	 */
	private String errorMessage = "";
	private static final String settingsFile = "loginSettings";

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on that
	 * thread and may touch views.
	 */
	private StartAutoLogin autoLoginHandler = new StartAutoLogin();
	/**
	 * Values of Message.arg1 that StartAutoLogin uses to tell the start step from the fail step.
	 */
	protected int autologinArgStart = 1;
	protected int autologinArgFail = 2;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		setTitle(getResources().getString(R.string.app_name)+" - "+
				getResources().getString(R.string.version)+" "+Utils.VERSION_MAJOR+"."+Utils.VERSION_MINOR+"."+Utils.VERSION_SUB);

		app = (NewwellRealtimeEventsApp)getApplicationContext();

		Intent intent = getIntent();
		if (intent != null) {
			intent.getExtras();
		}

		checkControls();

		// Same condition that checkControls uses to hide the input controls, so autologin only
		// runs while the manual login UI is hidden.
		if (Utils.SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS_TOP_ATHLETES)
			&& Utils.AUTOLOGIN != null	){
			// start autologin process
			Message m = new Message();
			m.arg1 = autologinArgStart;

			// Posting with a delay, instead of calling autoLogin directly, lets onCreate return
			// before the network login runs.
			autoLoginHandler.sendMessageDelayed(m, 500);
			Toast.makeText(app, app.getString(R.string.logging_in)+" "+Utils.AUTOLOGIN.fullName, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each argument is a View visibility constant applied to one logo in the listed order; the
	 * lookups are not null-checked, so the layout must contain all five logos.
	 */
	private void setLogoVisibility(int home_coach, int horse_coach, int milit_up, int realtime_event, int realtime_event_top_athlete) {
		ImageView logo_HomeCoach = (ImageView) findViewById(R.id.newwell_logo);
		ImageView logo_HorseCoach = (ImageView) findViewById(R.id.horsecoach_logo);
		ImageView logo_Militup = (ImageView) findViewById(R.id.militup_logo);
		ImageView logo_RealtimeEvent = (ImageView) findViewById(R.id.realtimeevent_logo);
		ImageView logo_RealTimeEventTopAthlete = (ImageView) findViewById(R.id.reta_logo);

		logo_HomeCoach.setVisibility(home_coach);
		logo_HorseCoach.setVisibility(horse_coach);
		logo_Militup.setVisibility(milit_up);
		logo_RealtimeEvent.setVisibility(realtime_event);
		logo_RealTimeEventTopAthlete.setVisibility(realtime_event_top_athlete);
	}

	private void checkControls()
	{
		// REALTIME_EVENTS hides all five logos; a branding value with no case leaves the logos as
		// the layout defines them.
		switch (Utils.SOFTWARE_BRANDING)
		{
			case HOME_COACH:
				setLogoVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);
				break;
			case HORSE_ANALYSER:
				setLogoVisibility(View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE);
				break;
			case MILITUP:
				setLogoVisibility(View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE);
				break;
			case REALTIME_EVENTS:
				setLogoVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
				break;
			case REALTIME_EVENTS_TOP_ATHLETES:
				setLogoVisibility(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE);
				break;
		}

		// INVISIBLE keeps the fields in the layout and lets setUsernameAndPassword still fill them
		// for autologin.
		if (Utils.SOFTWARE_BRANDING.equals(SoftwareVersion.REALTIME_EVENTS_TOP_ATHLETES)
				&& Utils.AUTOLOGIN != null	){
			EditText et = (EditText)findViewById(R.id.login_username);
			if (et != null) {
				et.setVisibility(View.INVISIBLE);
			}

			et = (EditText)findViewById(R.id.login_password);
			if (et != null) {
				et.setVisibility(View.INVISIBLE);
			}

			TextView tv = (TextView)findViewById(R.id.login_username_label);
			if (tv != null) {
				tv.setVisibility(View.INVISIBLE);
			}

			tv = (TextView)findViewById(R.id.login_password_label);
			if (tv != null) {
				tv.setVisibility(View.INVISIBLE);
			}

			Button b = (Button)findViewById(R.id.login_button_login);
			if (b != null) {
				b.setVisibility(View.INVISIBLE);
			}
		}

		// loadUsername returns null when no login has succeeded yet; the username field is assumed
		// to exist here.
		String username = loadUsername();
		if (username != null) {
			EditText et = (EditText)findViewById(R.id.login_username);
			et.setText(username);
		}

		Button button = (Button)findViewById(R.id.login_button_login);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back press returns RESULT_CANCELED.
		finishWithFail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())	{
			case R.id.login_button_login:
				boolean login = login();
				// On failure checkControls writes the saved username, if any, back into the
				// username field; the password field is not cleared.
				if (login) {
					finishWithOk();
				} else {
					// reset possibly filled fields etc
					checkControls();
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Returns false if either field is missing or login fails, but only the login failure shows a
	 * toast.
	 */
	private boolean autoLogin(AutoLoginEntry entry) {
		boolean result = true;

		boolean success = setUsernameAndPassword(entry.username, entry.password);
		if (success == false) {
			Log.e(TAG, "Couldn't automatically set username & password");
			result = false;
		} else {
			result = login();
			if (result == false) {
				Log.e(TAG, "Autologin failed");
				Toast.makeText(app, R.string.login_failed, Toast.LENGTH_LONG).show();
			}
		}

		return result;
	}

	/**
	 * A missing username field returns false at once; a missing password field also returns false,
	 * though the username has already been written.
	 */
	private boolean setUsernameAndPassword(String username, String password) {
		boolean result = true;

		TextView tv = (TextView)findViewById(R.id.login_username);
		if (tv != null) {
			tv.setText(username);
		} else {
			return false;
		}

		tv = (TextView)findViewById(R.id.login_password);
		if (tv != null) {
			tv.setText(password);
		} else {
			result = false;
		}

		return result;
	}

	private boolean login() {
		boolean returnValue = false;

		String username = null;
		String password = null;

		TextView tv = (TextView)findViewById(R.id.login_username);
		if (tv != null) {
			username = tv.getText().toString();
		}

		tv = (TextView)findViewById(R.id.login_password);
		if (tv != null) {
			password = tv.getText().toString();
		}

		// Both values need at least two characters: "ab"/"cd" goes on to authenticate, while "a"
		// returns false with no network call and no toast.
		if (username != null &&
			password != null &&
			username.length() > 1 &&
			password.length() > 1) {
			Log.v(TAG, "Authenticate with: "+username);

			// Credentials are stored before the request and stay set even when the attempt fails.
			app.setUsername(username);
			app.setPassword(password);

			NetworkManager.setUsername(username);
			NetworkManager.setPassword(password);

			errorMessage = "";
			Resources r = getResources();

			try {
				// setOwnUser runs even with a null user, clearing any previous one, and a null
				// result counts as an unknown error, as does any exception not caught above.
				User user = DataManager.getUser();

				app.setOwnUser(user);
				if (user == null) {
					errorMessage = r.getString(R.string.login_exception_unknown_error);
				}
			} catch (SubscriptionExpiredException e) {
				errorMessage = r.getString(R.string.login_exception_subscription_expired);
			} catch (InvalidCredentialsException e) {
				errorMessage = r.getString(R.string.login_exception_invalid_credentials);
			} catch (Exception exception) {
				errorMessage = r.getString(R.string.login_exception_unknown_error);
			}

			// Any error shows the failure toast and returns before the competitor lookup and
			// before saveUsername.
			if (errorMessage.equals("") == false) {
				Toast.makeText(getApplicationContext(), R.string.login_failed,Toast.LENGTH_SHORT).show();
				return false;
			} else { // authentication OK, now get our competitor id
				// The competitor is fetched only after a user is returned; a null competitor is
				// logged but does not fail the login.
				app.setOwnCompetitor(DataManager.getCompetitor());
			}

			if (app.getOwnUser() != null) {
				Log.v(TAG, "Authentication succeeded.");

				if (app.getOwnCompetitor() == null) {
					Log.v(TAG, "Own competitor was not found.");
				}

				returnValue = true;
			} else {
				Log.v(TAG, "Authentication failed.");
			}
		}

		// if authentication succeeded, save username for future logins
		if (returnValue) {
			saveUsername(username);
		}

		return returnValue;
	}

	/** Called when leaving the activity **/
	private void finishWithOk() {
		Intent i = new Intent();

		if (i != null) {
			Bundle b = new Bundle();

			if (b != null) {
				b.putBoolean("loginSucceeded", true);

				i.putExtras(b);

				this.setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	}

	/** Called when leaving the activity **/
	private void finishWithFail() {
		Intent i = new Intent();

		if (i != null) {
			this.setResult(Activity.RESULT_CANCELED, i);
			finish();
		}
	}

	/** Called when leaving the activity **/
	private void finishWithFailedAutoLogin() {
		Intent i = new Intent();

		if (i != null) {
			// result code for a failed autologin
			this.setResult(SharedConstants.MESSAGE_AUTOLOGIN_FAILED, i);
			finish();
		}
	}

	/**
	 * commit writes synchronously to the private "loginSettings" file under the key "username",
	 * which loadUsername reads back.
	 */
	private void saveUsername(String username) {
		SharedPreferences settings = getSharedPreferences(settingsFile, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("username", username);
		editor.commit();
	}

	private String loadUsername() {
		SharedPreferences settings = getSharedPreferences(settingsFile, MODE_PRIVATE);

		return settings.getString("username", null);
	}

	/**
	 * Two-step autologin: a start message runs autoLogin and finishes on success, while on failure
	 * it posts a fail message 1000 ms later, so the activity stays open about a second after the
	 * failure toast before finishWithFailedAutoLogin closes it. Other arg1 values are ignored.
	 */
	class StartAutoLogin extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG,"msg rcvd - "+msg.arg1);
			if (msg.arg1 == autologinArgStart)
			{
				Log.d(TAG, "autologin start");
				boolean succeeded = autoLogin(Utils.AUTOLOGIN);
				if (!succeeded)
				{
					Message fail = new Message();
					fail.arg1 = autologinArgFail;
					autoLoginHandler.sendMessageDelayed(fail, 1000);
				}
				else
				{
					// login succeeded, continue
					finishWithOk();
				}
			}
			else if (msg.arg1 == autologinArgFail)
			{
				Log.d(TAG, "autologin finish");
				// autologin failed, exit
				finishWithFailedAutoLogin();
			}
		}
	}

}
