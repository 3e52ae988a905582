/*
 * Keeps an ongoing foreground notification whose tap opens RMService.OpenSettings and whose Close
 * and Resume actions launch SwitchRMActivity and ResumeRMActivity. Resume goes through the nested
 * ResumeRMActivity, which reapplies the settings in Utils.initiateReadingMode and then stops this
 * service, which removes the notification.
 */
package com.welnebex.readingmode;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class PausedService extends Service {
    public PausedService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent fullyOnIntent = new Intent(this, RMService.OpenSettings.class);
        final Intent closeReadingModeIntent = new Intent(this, SwitchRMActivity.class);
        final Intent resumeRMIntent = new Intent(this, ResumeRMActivity.class);

        // All three use request code 0, but each targets a different activity class, so the system
        // keeps them as separate PendingIntents rather than reusing one.
        PendingIntent fullyOnPendingIntent = PendingIntent.getActivity(this, 0, fullyOnIntent, 0);
        PendingIntent closeRMPendingIntent = PendingIntent.getActivity(this, 0, closeReadingModeIntent, 0);
        PendingIntent resumeRMPendingIntent = PendingIntent.getActivity(this, 0, resumeRMIntent, 0);

        Notification notification;

        // The cast only succeeds if ic_stat_settings resolves to a bitmap drawable; any other
        // drawable type throws ClassCastException here.
        Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_stat_settings)).getBitmap();

        // Older releases lack Notification.Builder, so they get the legacy constructor, which
        // carries only the tap action and no Close or Resume buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(PausedService.this)
                    .setContentTitle("Reading Mode is Active.")
                    .setContentText("Tap to open Settings.")
                    .setContentIntent(fullyOnPendingIntent)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_stat_settings)
                    .addAction(R.drawable.ic_stat_close, "Close", closeRMPendingIntent)
                    .addAction(R.drawable.ic_stat_resume, "Resume", resumeRMPendingIntent)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_MIN)
                    .build();
        } else {
            notification = new Notification(R.drawable.ic_stat_settings, "Reading Mode is Active", System.currentTimeMillis());
            notification.setLatestEventInfo(PausedService.this, "Reading Mode is Active", "Tap to open Settings", fullyOnPendingIntent);
        }

        // Id 2 is reused on every start command, so a repeated start replaces the notification
        // instead of adding a second one.
        startForeground(2, notification);

        // After the system kills the process it recreates the service with a possibly null intent,
        // which does no harm here because the incoming intent is never read.
        return Service.START_STICKY;
    }





    /**
     * Has no layout: onCreate does its work and finishes at once.
     */
    public static class ResumeRMActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Log.d("PROGRESS", "ResumeRMActivity");
            Utils.initiateReadingMode(ResumeRMActivity.this);
            stopService(new Intent(ResumeRMActivity.this, PausedService.class));
            finish();
        }
    }


}
