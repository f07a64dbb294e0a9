/*
 * Shows the passive-mode layout and, on Back, finishes with RESULT_OK, which a caller that started
 * it for a result receives.
 */
package com.telrevel.newwell.realtimeevents.passive_mode;

import android.app.Activity;
import android.os.Bundle;

import com.telrevel.newwell.realtimeevents.R;

public class PassiveModeActivity extends Activity
{
    public static final String TAG = "PassiveModeActivity";

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passive_mode);
    }

    @Override
    public void onBackPressed()
    {
        // The result has to be set before finish() for the caller to get it.
        setResult(RESULT_OK);

        finish();
    }
}
