/*
 * Shared setup and readers for the Robolectric tests. Before each test it seeds known system
 * settings (rotation on, automatic brightness at 200, a 30 s timeout) and resets the static pause
 * flag. Helpers then build service intents and read back settings, the ringer, the activated flag,
 * recorded service starts, overlay windows and notifications. assertLocked and assertRestored
 * compare against exactly these seeded values, so changing the seed means changing both.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The user's system settings before reading mode, and what the tests read back. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReadingModeTestBase
{
    /**
     * These keys have to match the ones the app reads. STATUS values used in these tests are 0 to
     * pause, 1 to activate and 2 to refresh.
     */
    static final String STATUS = "com.welnebex.readingMode.EXTRA_MSG_STATUS";
    static final String REFRESH_TYPE = "com.welnebex.readingMode.EXTRA_MSG_REFRESH_TYPE";
    static final String FLAG = "com.welnebex.readingMode.PREF_IS_ACTIVATED";

    /**
     * All four are set anew in seedUserSettings before every test.
     */
    Application app;
    ContentResolver resolver;
    SharedPreferences prefs;
    SharedPreferences defaultPrefs;

    @Before
    public void seedUserSettings()
    {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        prefs = app.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        // isPaused is static and would carry over between tests. Setting it to true gives every
        // test the same start, which the sticky-restart and "nothing sent while paused" tests rely
        // on.
        RMService.isPaused = true;
    }

    int system(String name)
    {
        // Returns -1 for a setting never written, so an unset value fails the asserts instead of
        // reading as 0.
        return Settings.System.getInt(resolver, name, -1);
    }

    int ringerMode()
    {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    /** Orientation, brightness mode and value, timeout and ringer as reading mode sets them by default. */
    void assertLocked()
    {
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The default 40 percent brightness, scaled with integer division: 40*255/100 = 102.
        assertEquals(40 * 255 / 100, system(Settings.System.SCREEN_BRIGHTNESS));
        // The default timeout of 10 minutes, in milliseconds 600000.
        assertEquals(10 * 60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringerMode());
    }

    void assertRestored()
    {
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(200, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
    }

    ServiceController<RMService> startService(int status)
    {
        // Creates the service and delivers one start with the given status as start id 1; later
        // commands in a test use higher ids.
        return Robolectric.buildService(RMService.class, new Intent(app, RMService.class).putExtra(STATUS, status))
                .create().startCommand(0, 1);
    }

    static Intent refresh(int refreshType)
    {
        // Status 2 marks a refresh, and the refresh type picks which setting is reapplied, with
        // the codes listed in SettingsFragmentTest.
        return new Intent().putExtra(STATUS, 2).putExtra(REFRESH_TYPE, refreshType);
    }

    Intent nextStartedService()
    {
        // Pops the oldest recorded start, or null when none is left, so repeated calls return
        // different intents.
        return shadowOf(app).getNextStartedService();
    }

    static int status(Intent intent)
    {
        // Returns -1 when the intent carries no status extra.
        return intent.getIntExtra(STATUS, -1);
    }

    boolean activated()
    {
        // Returns false when the flag was never stored.
        return prefs.getBoolean(FLAG, false);
    }

    /** The overlay views added to the WindowManager, bottom first, once the main looper has attached them. */
    List<View> overlays()
    {
        // Idling first lets pending addView work run. Matching the system-overlay type then skips
        // other windows, such as activity windows.
        ShadowLooper.idleMainLooper();
        List<View> overlays = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews())
            if (params(view).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY)
                overlays.add(view);
        return overlays;
    }

    /** The window's own copy of the params it was added or last updated with. */
    static WindowManager.LayoutParams params(View view)
    {
        // The view has to be attached to a view root, which overlays() ensures before its views
        // are passed here.
        return view.getViewRootImpl().mWindowAttributes;
    }

    static int color(View view)
    {
        // Expects a plain ColorDrawable background; any other drawable throws ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static String target(PendingIntent pendingIntent)
    {
        // Throws NullPointerException if the saved intent has no explicit component.
        return shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName();
    }

    /** The title and action titles of a notification, as "title: action, action". */
    static String describe(Notification notification)
    {
        // Each action title is preceded by one space, so a "Close" and a "Pause" action give
        // "title: Close Pause".
        StringBuilder text = new StringBuilder(notification.extras.getString(Notification.EXTRA_TITLE)).append(":");
        for (Notification.Action action : notification.actions)
            text.append(" ").append(action.title);
        return text.toString();
    }
}
