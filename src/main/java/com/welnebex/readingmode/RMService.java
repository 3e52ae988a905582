/*
 * Runs the reading-mode service. It tints and dims the screen by adding full-screen translucent
 * overlay views through `WindowManager`, and keeps an ongoing notification with Pause/Resume,
 * Close and Settings actions. Commands arrive as start intents from the static helpers: status 1
 * resumes (adds overlays, applies `ReadingModeSettings` and may start auto-pause polling), 0
 * pauses (removes overlays), and 2 applies one changed setting by refresh type.
 * `PREF_IS_ACTIVATED` in the private preferences records whether start or stop was called last,
 * and `isPaused` lets `SettingsFragment` decide whether to forward changes. Both preference
 * statics are assigned in `onCreate`, before any command or timer tick reads them.
 */
package com.welnebex.readingmode;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RMService extends Service {

    /**
     * Static and assigned only in `onCreate`, so they are null until the service has been created
     * once.
     */
    static SharedPreferences prefs;
    static SharedPreferences defaultPrefs;
    /**
     * True until the first resume; set to false when status 1 runs and to true when status 0 runs.
     * SettingsFragment forwards setting changes only while it is false.
     */
    public static boolean isPaused = true;

    /**
     * `wmLP` is one shared params object; its alpha is overwritten before each overlay is added or
     * updated. Each overlay view is null when it is not attached.
     */
    WindowManager wm;
    WindowManager.LayoutParams wmLP;
    View dullScreenView ;
    View blueLightView;
    View rednessView;

    private Timer timer = null;
    public String lastPackage = null;
    /**
     * Stays -1 until the first command. `updateNotification` treats any value other than 1 or 2 as
     * paused.
     */
    int status = -1;    //from notification action button intent.

    public RMService() {}

    /**
     * Stopping the service runs `onDestroy`, which restores settings, removes the overlays and
     * cancels the timer. Clearing the flag makes the next `SwitchRMActivity` launch start the
     * service again.
     */
    public static void stopRMService(Context context)
    {
        Log.d("MY_LOGS", "stopRMService()");
        //Stop the service.
        context.stopService(new Intent(context, RMService.class));
        //Put the current Status to Prefs.
        context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", false).apply();
    }

    /**
     * The flag is set to true for every status, including 0 (pause). A paused service therefore
     * still counts as activated, and `SwitchRMActivity` will stop it rather than resume it.
     */
    public static void startRMService(Context context, int status)
    {
        Log.d("MY_LOGS", "startRMService()");
        Intent intent = new Intent(context, RMService.class);
        intent.putExtra("com.welnebex.readingMode.EXTRA_MSG_STATUS", status);  //Send this intent vars to the RMService class onStartCommand() method.
        context.startService(intent);
        context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", true).apply();
    }

    /**
     * Sends status 2 with a refresh code and leaves `PREF_IS_ACTIVATED` unchanged.
     */
    public static void resetRMService(Context context,int refreshType)
    {
        Log.d("MY_LOGS", "resetRMService");
        Intent intent = new Intent(context, RMService.class);
        intent.putExtra("com.welnebex.readingMode.EXTRA_MSG_STATUS", 2); //Send this intent vars to the RMService class onStartCommand() method.
        intent.putExtra("com.welnebex.readingMode.EXTRA_MSG_REFRESH_TYPE", refreshType);
        context.startService(intent);
    }

    /**
     * This activity and the two below serve as notification action targets. Each does its work in
     * `onCreate` and finishes at once without showing UI.
     */
    public static class ResumeRMActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d("PROGRESS", "ResumeRMActivity");
            RMService.startRMService(this, 1);
            finish();
        }
    }

    public static class PauseRMActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d("PROGRESS", "PauseRMActivity");
            // Device settings are restored here, before status 0 reaches the service; the pause
            // branch of `onStartCommand` only removes the overlays.
            ReadingModeSettings.removeReadingMode(this);
            RMService.startRMService(this, 0);
            finish();
        }
    }

    public static class OpenSettings extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d("MY_LOGS", "OpenSettings activity");
            Intent intent = new Intent(this, MainActivity.class);
            // `NEW_TASK` is added because `MainActivity` is started from a notification tap rather
            // than from an existing task of the app.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    public void updateNotification()
    {
        Notification notification;

        // Status 2 also counts as active, so applying a setting change keeps the "Active"
        // notification with its Pause action.
        if (status == 1 || status == 2) { //When Reading Mode is Active
            Intent settingsIntent = new Intent(RMService.this, OpenSettings.class);
            Intent closeIntent = new Intent(RMService.this, SwitchRMActivity.class);
            Intent pauseIntent = new Intent(RMService.this, PauseRMActivity.class);

            // All three `PendingIntent`s use request code 0 but target different activity classes,
            // so they stay distinct rather than replacing one another.
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(RMService.this, 0, settingsIntent, 0);
            PendingIntent closePendingIntent = PendingIntent.getActivity(RMService.this, 0, closeIntent, 0);
            PendingIntent pausePendingIntent = PendingIntent.getActivity(RMService.this, 0, pauseIntent, 0);

            Bitmap notificationLargeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_stat_settings)).getBitmap();

            //For Android Version 4.1+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                notification = new Notification.Builder(RMService.this)
                        .setContentTitle("Reading Mode is Active.")
                        .setContentText("Tap to open Settings.")
                        .setContentIntent(settingsPendingIntent)
                        .setLargeIcon(notificationLargeIcon)
                        .setSmallIcon(R.drawable.ic_stat_settings)
                        .addAction(R.drawable.ic_stat_close, "Close", closePendingIntent)
                        .addAction(R.drawable.ic_stat_pause, "Pause", pausePendingIntent)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MIN)
                        .build();
            }
            else        //For older versions
            {
                notification = new Notification.Builder(RMService.this)
                        .setContentTitle("Reading Mode is Active.")
                        .setContentText("Tap to open Settings.")
                        .setContentIntent(settingsPendingIntent)
                        .setLargeIcon(notificationLargeIcon)
                        .setSmallIcon(R.drawable.ic_stat_settings)
                        .setOngoing(true)
                        .getNotification();
            }
        }
        else    //When Reading Mode is not Active.
        {
            Intent settingsIntent = new Intent(RMService.this, OpenSettings.class);
            Intent closeIntent = new Intent(RMService.this, SwitchRMActivity.class);
            Intent resumeIntent = new Intent(RMService.this, ResumeRMActivity.class);

            PendingIntent settingsPendingIntent = PendingIntent.getActivity(RMService.this, 0, settingsIntent, 0);
            PendingIntent closePendingIntent = PendingIntent.getActivity(RMService.this, 0, closeIntent, 0);
            PendingIntent resumePendingIntent = PendingIntent.getActivity(RMService.this, 0, resumeIntent, 0);

            Bitmap notificationLargeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_stat_settings)).getBitmap();

            //For Android Version 4.1+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                notification = new Notification.Builder(RMService.this)
                        .setContentTitle("Reading Mode is Paused.")
                        .setContentText("Tap to open Settings.")
                        .setContentIntent(settingsPendingIntent)
                        .setLargeIcon(notificationLargeIcon)
                        .setSmallIcon(R.drawable.ic_stat_settings)
                        .addAction(R.drawable.ic_stat_close, "Close", closePendingIntent)
                        .addAction(R.drawable.ic_stat_resume, "Resume", resumePendingIntent)
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MIN)
                        .build();
            }
            else        //For older versions
            {
                notification = new Notification.Builder(RMService.this)
                        .setContentTitle("Reading Mode is Paused.")
                        .setContentText("Tap to open Settings.")
                        .setContentIntent(settingsPendingIntent)
                        .setLargeIcon(notificationLargeIcon)
                        .setSmallIcon(R.drawable.ic_stat_settings)
                        .setOngoing(true)
                        .getNotification();
            }

        }

        // Reusing notification id 2 on every call replaces the existing notification rather than
        // posting a second one, and keeps the service in the foreground.
        startForeground(2, notification);
    }

    /**
     * Applies one opacity change to overlays that already exist. If neither the blue-light view
     * nor the dull-screen view exists, it builds all overlays through `addFilters` instead. Codes
     * 10 and 20 act only while the blue-light filter preference is on, and code 3 only while the
     * dull-screen preference is on.
     */
    public void refreshFilters(int refreshType)
    {
        if(blueLightView == null && dullScreenView == null)
        {
            this.addFilters();
        }
        else
        {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Initialize layoutParams.
            wmLP = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    100,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT);

            // The window is made 100 px larger than the display in each direction and placed at
            // (-50, -50), so it overhangs every edge by 50 px. For example, a 1080×1920 display
            // gives a 1180×2020 overlay; the height of 100 passed to the constructor is replaced
            // here.
            wmLP.gravity = Gravity.TOP | Gravity.LEFT;
            wmLP.x = -50; //x,y position
            wmLP.y = -50;

            wmLP.height = getResources().getDisplayMetrics().heightPixels + 100;
            wmLP.width = getResources().getDisplayMetrics().widthPixels + 100;

            if(defaultPrefs.getBoolean(getResources().getString(R.string.pref_bluelight_filter), true))
            {
                if(refreshType == 10)   //Blue light opacity
                {
                    // Opacity preferences are stored as percentages, so dividing by 100 gives the
                    // alpha, capped at 0.8. For example, 15 gives 0.15 and 95 gives 0.8.
                    wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_bluelight_filter_opacity), 15)/100.0f;
                    if(wmLP.alpha > 0.8f)
                        wmLP.alpha = 0.8f;

                    // If the update throws `IllegalStateException`, the blue-light view is added
                    // with these params instead.
                    try
                    {
                        wm.updateViewLayout(blueLightView, wmLP);
                    }
                    catch (IllegalStateException e)
                    {
                        wm.addView(blueLightView, wmLP);
                    }
                }

                if(refreshType == 20)   //Redness opacity
                {
                    wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_redness_opacity), 15)/100.0f;
                    if(wmLP.alpha > 0.8f)
                        wmLP.alpha = 0.8f;
                    wm.updateViewLayout(rednessView, wmLP);
                }
            }
            if(refreshType == 3) //Screen darkness opacity
            {
                if(defaultPrefs.getBoolean(getResources().getString(R.string.pref_dull_screen), true))
                {
                    wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_dull_screen_opacity), 15)/100.0f;
                    if(wmLP.alpha > 0.8f)
                        wmLP.alpha = 0.8f;

                    // The colour is set again before the layout update; the blue-light and redness
                    // branches above set no colour.
                    dullScreenView.setBackgroundColor(getResources().getColor(R.color.black));
                    wm.updateViewLayout(dullScreenView, wmLP);
                }
            }
        }
    }

    /**
     * Creates and attaches the overlays, filling each as a plain `View` with a solid colour whose
     * translucency comes from `wmLP.alpha`. The guard looks only at the blue-light and redness
     * views. The blue-light and redness overlays are created together, so both are null or both
     * are set.
     */
    public void addFilters()
    {
        //Check whether already created and is showing.
        if(blueLightView == null || rednessView == null)
        {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Initialize layoutParams.
            wmLP = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    100,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSLUCENT);

            wmLP.gravity = Gravity.TOP | Gravity.LEFT;
            wmLP.x = -50; //x,y position
            wmLP.y = -50;

            wmLP.height = getResources().getDisplayMetrics().heightPixels + 100;
            wmLP.width = getResources().getDisplayMetrics().widthPixels + 100;

            if(defaultPrefs.getBoolean(getResources().getString(R.string.pref_bluelight_filter), true))  //if filter enabled show
            {
                //blue light filter:
                wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_bluelight_filter_opacity), 15)/100.0f;
                if(wmLP.alpha > 0.8f)
                    wmLP.alpha = 0.8f;
                // The blue-light view is attached before the redness view, each with its own alpha
                // written into the shared params just before `addView`.
                blueLightView = new View(this);
                blueLightView.setBackgroundColor(getResources().getColor(R.color.dull_yellow));
                wm.addView(blueLightView, wmLP);

                //red filter:
                wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_redness_opacity), 15)/100.0f;
                if(wmLP.alpha > 0.8f)
                    wmLP.alpha = 0.8f;
                rednessView = new View(this);
                rednessView.setBackgroundColor(getResources().getColor(R.color.pink_red));
                wm.addView(rednessView, wmLP);
            }

            if(defaultPrefs.getBoolean(getResources().getString(R.string.pref_dull_screen), true))
            {
                // The dull-screen default opacity here is 40 percent, the same default
                // `onConfigurationChanged` uses.
                wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_dull_screen_opacity), 40)/100.0f;
                if(wmLP.alpha > 0.8f)
                    wmLP.alpha = 0.8f;
                dullScreenView = new View(this);
                dullScreenView.setBackgroundColor(getResources().getColor(R.color.black));
                wm.addView(dullScreenView, wmLP);
            }
        }
    }

    /**
     * Every attached view is removed before all three references are cleared, so a later
     * `addFilters` builds fresh views. `wm` is always set here when a view is non-null, because
     * views are created only after `addFilters` assigns it.
     */
    public void removeFilters()
    {
        Log.d("MY_LOGS", "removeFilters");
        if (blueLightView != null)
            wm.removeView(blueLightView);
        if (dullScreenView != null)
            wm.removeView(dullScreenView);
        if (rednessView != null)
            wm.removeView(rednessView);

        blueLightView = rednessView = dullScreenView = null;
    }

    /**
     * Polls the foreground app every 5000 ms, starting immediately, and pauses reading mode when
     * that app is in the auto-pause list. The list is read once, when the timer is created, so
     * edits made while the timer runs take effect only after it is recreated. The task runs on the
     * `Timer` thread, not the main thread.
     */
    public void scheduleAutoPause()
    {
        Log.d("MY_LOGS", "scheduleHandler");

        String storedPackageNames = prefs.getString("PREF_AUTO_PAUSE_PACKAGE_NAMES", "");
        final List<String> packageNames = new LinkedList<String>(Arrays.asList(storedPackageNames.split(", ")));

        // Creating a timer only when none exists keeps a single polling task, whichever of the two
        // `onStartCommand` paths calls this.
        if(timer == null)   //check for not null to prevent initialization when not required
        {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Auto-pause switched off in the settings stops the polling.
                    if (!defaultPrefs.getBoolean(getString(R.string.pref_auto_pause), false)) {
                        // Cancelling from inside the task is allowed. Setting `timer` to null lets
                        // a later command schedule a new timer.
                        timer.cancel();
                        timer = null;
                        return;
                    }
                    String currentPackage = ReadingModeSettings.getForegroundPackage(RMService.this);
                    Log.d("MY_LOGS", "Current app: " + currentPackage + " and Last App: "+ lastPackage + " equality = " + (currentPackage != null && currentPackage.equals(lastPackage)));
                    try{
                        // A null foreground package throws here and the tick is skipped. An
                        // unchanged package also returns early, so pausing happens only when the
                        // user switches apps.
                        if(currentPackage.equals(lastPackage))
                            return;
                    }catch (NullPointerException e)
                    {
                        e.printStackTrace();
                        return;
                    }

                    // `lastPackage` survives timer restarts. For example, if app X triggered a
                    // pause and the user resumes while still in X, the first tick sees X again and
                    // does not pause until the user leaves X and returns.
                    lastPackage = currentPackage;
                    if (packageNames.contains(currentPackage)) {
                        //Stop
                        timer.cancel();
                        timer = null;
                        ReadingModeSettings.removeReadingMode(RMService.this);
                        // The pause goes through a start intent, so `onStartCommand` runs it later
                        // on the main thread. It also sets `PREF_IS_ACTIVATED` to true.
                        startRMService(RMService.this, 0);
                    }
                }
            }, 0, 5000);
        }
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * After a rotation or other configuration change, the overlay size is recomputed from the new
     * display metrics and the current opacities and colours are applied to each attached view.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try {

            //get the screen width and height
            wmLP.height = getResources().getDisplayMetrics().heightPixels + 100;
            wmLP.width = getResources().getDisplayMetrics().widthPixels + 100;

            if (defaultPrefs.getBoolean(getResources().getString(R.string.pref_bluelight_filter), true) && blueLightView!=null)   //if filter enabled show
            {
                wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_bluelight_filter_opacity), 15) / 100.0f;
                if (wmLP.alpha > 0.8f)
                    wmLP.alpha = 0.8f;
                blueLightView.setBackgroundColor(getResources().getColor(R.color.dull_yellow));
                wm.updateViewLayout(blueLightView, wmLP);

                //redness filter
                wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_redness_opacity), 15) / 100.0f;
                if (wmLP.alpha > 0.8f)
                    wmLP.alpha = 0.8f;
                rednessView.setBackgroundColor(getResources().getColor(R.color.pink_red));
                wm.updateViewLayout(rednessView, wmLP);

            }
            if (defaultPrefs.getBoolean(getResources().getString(R.string.pref_dull_screen), true) && dullScreenView!=null)
            {
                wmLP.alpha = defaultPrefs.getInt(getResources().getString(R.string.pref_dull_screen_opacity), 40) / 100.0f;
                if (wmLP.alpha > 0.8f)
                    wmLP.alpha = 0.8f;
                dullScreenView.setBackgroundColor(getResources().getColor(R.color.black));
                wm.updateViewLayout(dullScreenView, wmLP);
            }
        }catch (NullPointerException e){

        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Mode 0 is `MODE_PRIVATE`; this is the same preferences file the static helpers and
        // `SettingsFragment` use.
        prefs = getSharedPreferences("com.welnebex.readingMode.PREFS", 0);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Device settings are restored before the overlays are removed. Cancelling the timer stops
        // polling, which would otherwise keep running after the service ends.
        ReadingModeSettings.removeReadingMode(RMService.this);
        removeFilters();
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d("MY_LOGS", "onStartCommand");
        //Receive intent values and load into java class variables.
        Bundle extras = null;
        // A null intent (the system restarts a `START_STICKY` service with one) or missing extras
        // throws here, and the code falls back to status 1. For example, after the process is
        // killed and restarted, the overlays come back.
        try{
            extras = intent.getExtras();
            status = extras.getInt("com.welnebex.readingMode.EXTRA_MSG_STATUS", 1); //Without a status, start reading mode.
        }catch(NullPointerException e)
        {
            e.printStackTrace();
            //No intent or extras: treat as resume.
            status = 1;
        }

        // The notification is rebuilt before the command runs, so it already shows the new state.
        updateNotification();

        if(status == 1) //Resume
        {
            addFilters();
            ReadingModeSettings.applyReadingMode(this);
            if(defaultPrefs.getBoolean(getString(R.string.pref_auto_pause),false) && timer == null) {
                scheduleAutoPause();
            }
            // `SettingsFragment` forwards setting changes only while this is false.
            isPaused = false;
        }
        else if(status == 0)   //Pause
        {
            isPaused = true;
            removeFilters();
        }
        else if(status == 2)   //To update some setting changed by the user.
        {
            // `extras` is non-null here, because status 2 can only come from the extras.
            int refreshType = extras.getInt("com.welnebex.readingMode.EXTRA_MSG_REFRESH_TYPE", 0);
            // Codes 10, 20 and 3 change one overlay's opacity. Code 50 (a filter switched on or
            // off) rebuilds all overlays. Any other code, such as 100–104 from `SettingsFragment`,
            // goes to `ReadingModeSettings.resetSetting`.
            switch (refreshType)
            {
                case 10:
                case 20:
                case 3:
                    refreshFilters(refreshType);
                    break;
                case 50:
                    removeFilters();
                    addFilters();
                    break;
                default:
                    ReadingModeSettings.resetSetting(this , refreshType);
            }

            if(defaultPrefs.getBoolean(getString(R.string.pref_auto_pause),false) && timer == null) {
                scheduleAutoPause();
            }
        }
        //By default it should keep on running.
        return START_STICKY;
    }
}
