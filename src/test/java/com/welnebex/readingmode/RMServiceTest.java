/*
 * Runs RMService directly through a ServiceController and feeds it the intents other components
 * send: status 1 to activate, 0 to pause, and 2 with a refresh code to reapply one setting.
 * Auto-pause is driven by fake usage stats, and the tests poll in real time for the pause start
 * that the service's timer makes. Other tests cover the notification's pending intents and the
 * small activities behind them. They also cover a sticky restart with a null intent, a rotation,
 * opacity and filter refreshes, and the system-setting locks.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Calendar;

public class RMServiceTest extends ReadingModeTestBase
{
    private Notification notification(ServiceController<RMService> service)
    {
        // Reads, through the service's shadow, the last notification the service put in the
        // foreground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Sets the orientation, brightness and sound locks together. */
    private SharedPreferences.Editor locks(boolean on)
    {
        // Returns the editor uncommitted, so callers can chain more values and commit once.
        return defaultPrefs.edit().putBoolean(app.getString(R.string.pref_orientation_lock), on)
                .putBoolean(app.getString(R.string.pref_brightness_lock), on)
                .putBoolean(app.getString(R.string.pref_mute_sound), on);
    }

    /** Puts an app in front: its usage stats are the newest. */
    private void bringToFront(String packageName)
    {
        // The stats cover the last minute up to the current time.
        long now = Calendar.getInstance().getTimeInMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** The next service start that the auto-pause timer makes within the given time, or null. */
    private Intent startedWithin(long millis) throws InterruptedException
    {
        // The auto-pause timer fires in real time, so this sleeps instead of idling a looper.
        // Polling in 25 ms steps gives at most 200 checks for 5000 ms, and the loop stops at the
        // first start found.
        Intent started = null;
        for (long waited = 0; waited < millis && started == null; waited += 25)
        {
            Thread.sleep(25);
            started = nextStartedService();
        }
        return started;
    }

    @Test
    public void autoPausePausesWhenAListedAppComesToTheFront() throws Exception
    {
        defaultPrefs.edit().putBoolean(app.getString(R.string.pref_auto_pause), true).commit();
        prefs.edit().putString("PREF_AUTO_PAUSE_PACKAGE_NAMES", "com.example.news, com.example.reader").commit();
        bringToFront("com.example.reader");
        // Clears earlier recorded starts, so only starts made after this line are found.
        shadowOf(app).clearStartedServices();
        ServiceController<RMService> service = startService(1);

        // The timer's start carries status 0, and the settings are already back to the user's
        // values before that pause intent is even delivered.
        Intent pause = startedWithin(5000);
        assertEquals(0, status(pause));
        assertRestored();
        // Delivering the pause removes all overlays, sets the static isPaused flag and changes the
        // notification's second action to Resume.
        service.withIntent(pause).startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        assertTrue(RMService.isPaused);
        assertEquals("Reading Mode is Paused.: Close Resume", describe(notification(service)));
    }

    @Test
    public void autoPauseOutlivesAnEmptyLookupAndStopsWhenSwitchedOff() throws Exception
    {
        defaultPrefs.edit().putBoolean(app.getString(R.string.pref_auto_pause), true).commit();
        prefs.edit().putString("PREF_AUTO_PAUSE_PACKAGE_NAMES", "com.example.news, com.example.reader").commit();
        // A null package name makes the newest usage entry name no app. The timer has to get past
        // that lookup and still pause once a listed app comes to the front a second later.
        bringToFront(null);
        shadowOf(app).clearStartedServices();
        ServiceController<RMService> service = startService(1);
        Thread.sleep(1000);
        bringToFront("com.example.reader");
        Intent pause = startedWithin(7000);
        assertEquals(0, status(pause));
        service.withIntent(pause).startCommand(0, 2);

        // Resumes with status 1, then switches auto-pause off. After that, a listed app in front
        // must bring no start within 6 s.
        service.withIntent(new Intent().putExtra(STATUS, 1)).startCommand(0, 3);
        Thread.sleep(1000);
        defaultPrefs.edit().putBoolean(app.getString(R.string.pref_auto_pause), false).commit();
        bringToFront("com.example.news");
        assertNull(startedWithin(6000));
    }

    @Test
    public void notificationOpensTheAppClosesPausesAndResumes()
    {
        ServiceController<RMService> service = startService(1);
        Notification active = notification(service);
        // target() reads the component of the intent saved in each PendingIntent.
        assertEquals(RMService.OpenSettings.class.getName(), target(active.contentIntent));
        assertEquals(SwitchRMActivity.class.getName(), target(active.actions[0].actionIntent));
        assertEquals(RMService.PauseRMActivity.class.getName(), target(active.actions[1].actionIntent));

        // OpenSettings is expected only to forward to MainActivity.
        RMService.OpenSettings open = Robolectric.buildActivity(RMService.OpenSettings.class).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());

        // The settings are back already once PauseRMActivity is created, before its status 0 start
        // reaches the service.
        Robolectric.buildActivity(RMService.PauseRMActivity.class).create();
        assertRestored();
        Intent pause = nextStartedService();
        assertEquals(0, status(pause));
        service.withIntent(pause).startCommand(0, 2);
        assertEquals(RMService.ResumeRMActivity.class.getName(), target(notification(service).actions[1].actionIntent));

        Robolectric.buildActivity(RMService.ResumeRMActivity.class).create();
        assertEquals(1, status(nextStartedService()));

        // Here SwitchRMActivity stops the service, and the flag reads false afterwards.
        Robolectric.buildActivity(SwitchRMActivity.class).create();
        assertEquals(RMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activated());
    }

    @Test
    public void aStickyRestartResumesAndRotationResizesTheOverlays()
    {
        RMService service = Robolectric.buildService(RMService.class).create().get();
        // A null intent with START_FLAG_RETRY, as after a sticky restart, should activate. The
        // base setup leaves isPaused true, so reading false here shows the restart changed it.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertEquals(3, overlays().size());
        assertFalse(RMService.isPaused);

        // After switching to landscape and passing the new configuration, each overlay is sized
        // 100 px beyond the display both ways, for example width 800 becomes 900.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        assertTrue(display.widthPixels > display.heightPixels);
        for (View overlay : overlays())
        {
            assertEquals(display.widthPixels + 100, params(overlay).width);
            assertEquals(display.heightPixels + 100, params(overlay).height);
        }
    }

    @Test
    public void opacityRefreshesChangeOnlyTheirOwnOverlayAndFilterSwitchesRebuild()
    {
        ServiceController<RMService> service = startService(1);
        // Stored opacities take effect only when their refresh arrives, and percentages become
        // alpha by dividing by 100. Code 20 applies the redness value (30 gives 0.3), while the
        // dull-screen overlay keeps 0.4 until code 3 applies 50 as 0.5.
        defaultPrefs.edit().putInt(app.getString(R.string.pref_redness_opacity), 30)
                .putInt(app.getString(R.string.pref_dull_screen_opacity), 50).commit();
        service.withIntent(refresh(20)).startCommand(0, 2);
        assertEquals(0.15f, params(overlays().get(0)).alpha, 0.001f);
        assertEquals(0.3f, params(overlays().get(1)).alpha, 0.001f);
        assertEquals(0.4f, params(overlays().get(2)).alpha, 0.001f);
        service.withIntent(refresh(3)).startCommand(0, 3);
        assertEquals(0.5f, params(overlays().get(2)).alpha, 0.001f);

        // Code 50 rebuilds the overlays; with the blue-light filter off, only the black
        // dull-screen overlay remains.
        defaultPrefs.edit().putBoolean(app.getString(R.string.pref_bluelight_filter), false).commit();
        service.withIntent(refresh(50)).startCommand(0, 4);
        assertEquals(1, overlays().size());
        assertEquals(app.getColor(R.color.black), color(overlays().get(0)));
    }

    @Test
    public void settingRefreshesReapplyOrRestoreOneSystemSetting()
    {
        ServiceController<RMService> service = startService(1);
        // With every lock off, codes 100 to 104 (brightness lock, brightness value, timeout,
        // orientation, sound) keep the user's orientation, brightness and ringer. The timeout
        // value is still applied: 5 minutes gives 300000 ms.
        locks(false).putInt(app.getString(R.string.pref_sleep_timeout_value), 5).commit();
        for (int code = 100; code <= 104; code++)
            service.withIntent(refresh(code)).startCommand(0, code);
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(200, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(5 * 60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());

        // With the locks on, a brightness of 80 percent is scaled to 0..255 with integer division,
        // so 80*255/100 = 204.
        locks(true).putInt(app.getString(R.string.pref_brightness_value), 80).commit();
        for (int code = 100; code <= 104; code++)
            service.withIntent(refresh(code)).startCommand(0, code);
        assertEquals(0, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(80 * 255 / 100, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ringerMode());
    }

    @Test
    public void locksThatAreSwitchedOffLeaveTheirSettingsAlone()
    {
        // With every lock off from the start, only the timeout changes, to the default 10 minutes,
        // and destroying the service still brings back the seeded 30 s.
        locks(false).commit();
        ServiceController<RMService> service = startService(1);
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(200, system(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ringerMode());
        assertEquals(10 * 60000, system(Settings.System.SCREEN_OFF_TIMEOUT));
        service.destroy();
        assertRestored();
    }
}
