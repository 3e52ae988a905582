/*
 * Turns reading mode on or off, for example from the notification's Close action. If
 * `PREF_IS_ACTIVATED` is false, or not yet set, it starts the service with status 1; otherwise it
 * stops the service. It then finishes without showing UI.
 */
package com.welnebex.readingmode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SwitchRMActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = this.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", false))
        {
            RMService.startRMService(SwitchRMActivity.this, 1);
        }
        else
        {
            RMService.stopRMService(SwitchRMActivity.this);
        }
        finish();
    }
}
