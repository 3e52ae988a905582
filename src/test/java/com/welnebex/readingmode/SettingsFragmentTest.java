/*
 * Opens MainActivity before each test and takes its SettingsFragment's auto-pause switch. It then
 * checks how preference changes reach RMService: each setting key is sent as a status 2 start with
 * its own refresh code, but only while the activated flag is true and isPaused is false. The
 * auto-pause tests deny usage access through AppOpsManager, follow the dialogs that ask for it,
 * and check when the switch ends checked.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class SettingsFragmentTest extends ReadingModeTestBase
{
    private ActivityController<MainActivity> main;
    private CustomSwitchPreference autoPause;

    @Before
    public void openSettings()
    {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = (SettingsFragment) main.get().getFragmentManager().findFragmentById(R.id.container);
        autoPause = (CustomSwitchPreference) settings.findPreference(app.getString(R.string.pref_auto_pause));
    }

    private void denyUsageAccess()
    {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    /**
     * Changes one stored setting so the fragment's listener fires. Booleans are negated, and other
     * values are unboxed as Integer and raised by 50. The setting has to be stored already: a
     * missing value gives null, and unboxing null throws.
     */
    private void flip(int key)
    {
        String name = app.getString(key);
        Object value = defaultPrefs.getAll().get(name);
        if (value instanceof Boolean)
            defaultPrefs.edit().putBoolean(name, !(Boolean) value).commit();
        else
            defaultPrefs.edit().putInt(name, (Integer) value + 50).commit();
    }

    @Test
    public void aChangedOpacityReachesTheActiveServiceCappedAtEightTenths()
    {
        // The toggle activates reading mode so changes are forwarded, and its start intent is then
        // run by hand.
        main.get().findViewById(R.id.switch_button_text).performClick();
        ServiceController<RMService> service = Robolectric.buildService(RMService.class, nextStartedService()).create().startCommand(0, 1);

        // 95 percent arrives as refresh code 10, and the blue-light overlay's alpha comes out 0.8
        // rather than 0.95.
        defaultPrefs.edit().putInt(app.getString(R.string.pref_bluelight_filter_opacity), 95).commit();
        Intent change = nextStartedService();
        assertEquals(10, change.getIntExtra(REFRESH_TYPE, 0));
        service.withIntent(change).startCommand(0, 2);
        assertEquals(0.8f, params(overlays().get(0)).alpha, 0.001f);
    }

    @Test
    public void eachSettingIsSentAsItsRefreshCode()
    {
        // Active and not paused is the state these tests show changes being forwarded in. Each
        // flip's start is popped before the next flip.
        prefs.edit().putBoolean(FLAG, true).commit();
        RMService.isPaused = false;
        // Pairs of preference key and expected refresh code; both filter switches share code 50.
        int[][] codes = {{R.string.pref_bluelight_filter, 50}, {R.string.pref_dull_screen, 50},
                {R.string.pref_bluelight_filter_opacity, 10}, {R.string.pref_redness_opacity, 20},
                {R.string.pref_dull_screen_opacity, 3}, {R.string.pref_brightness_lock, 100},
                {R.string.pref_brightness_value, 101}, {R.string.pref_sleep_timeout_value, 102},
                {R.string.pref_orientation_lock, 103}, {R.string.pref_mute_sound, 104}};
        for (int[] code : codes)
        {
            flip(code[0]);
            Intent change = nextStartedService();
            assertEquals(2, status(change));
            // The key name serves as the assert message, so a failure names the setting that sent
            // the wrong code.
            assertEquals(app.getString(code[0]), code[1], change.getIntExtra(REFRESH_TYPE, 0));
        }
    }

    @Test
    public void nothingIsSentWhilePausedOrOff()
    {
        // isPaused is still true from the base setup, so nothing is sent with the flag on. Below,
        // isPaused is false but the flag is off, and again nothing is sent.
        prefs.edit().putBoolean(FLAG, true).commit();
        flip(R.string.pref_dull_screen_opacity);
        assertNull(nextStartedService());

        RMService.isPaused = false;
        prefs.edit().putBoolean(FLAG, false).commit();
        flip(R.string.pref_dull_screen_opacity);
        assertNull(nextStartedService());
    }

    @Test
    public void autoPauseWithoutUsageAccessAsksAndUnchecksUnlessAccessIsGiven()
    {
        denyUsageAccess();
        // Without usage access, checking the switch brings up a dialog. The negative button,
        // cancelling, and coming back without access each leave the switch unchecked.
        autoPause.setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.get_usage_access_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(autoPause.isChecked());

        autoPause.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(autoPause.isChecked());

        autoPause.setChecked(true);
        // The positive button opens the usage-access settings and leaves the switch checked until
        // the activity resumes and finds access still missing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
        assertTrue(autoPause.isChecked());
        // back from the usage-access screen without access
        main.pause().resume();
        assertFalse(autoPause.isChecked());
    }

    @Test
    public void withoutAUsageAccessScreenAHelpDialogShowsAndAutoPauseIsUnchecked()
    {
        denyUsageAccess();
        // checkActivities(true) makes starting an activity with no resolving target fail. No
        // usage-access screen is registered, so a help dialog shows instead and the switch ends
        // unchecked.
        shadowOf(app).checkActivities(true);
        autoPause.setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.usage_access_not_found_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(autoPause.isChecked());
    }
}
