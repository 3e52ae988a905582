/*
 * On any broadcast it receives, reads the app's preference file and starts RMService unless
 * PREF_IS_ACTIVATED is stored as false. A missing flag counts as true here, while MainActivity
 * treats a missing flag as false.
 */
package com.welnebex.readingmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class OnBootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //start the service here
        SharedPreferences prefs = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        if(prefs.getBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", true))
        {
            RMService.startRMService(context, 0);
        }
    }
}
