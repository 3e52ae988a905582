/*
 * Checks the two ways in other than the main screen. The shortcut activity returns a result intent
 * aimed at SwitchRMActivity, and running that intent starts the service with status 1 and sets the
 * activated flag. The boot broadcast starts the service with status 0 while the flag is unset, and
 * starts nothing once the flag is stored as false.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The shortcut and boot, the ways in besides the main screen and the notification. */
public class EntryPointsTest extends ReadingModeTestBase
{
    @Test
    public void theShortcutOpensSwitchRMActivityWhichTogglesReadingMode()
    {
        Intent request = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> answers = app.getPackageManager().queryIntentActivities(request, 0);
        // The first activity matching ACTION_CREATE_SHORTCUT has to be ShortcutActivity, as a
        // launcher listing shortcut makers would find it.
        assertEquals(ShortcutActivity.class.getName(), answers.get(0).activityInfo.name);
        // Only create() is run, so the result code and result intent have to be set during
        // creation.
        ShadowActivity shortcut = shadowOf(Robolectric.buildActivity(ShortcutActivity.class, request).create().get());

        assertEquals(Activity.RESULT_OK, shortcut.getResultCode());
        Intent result = shortcut.getResultIntent();
        assertEquals("Enable/Disable Reading Mode", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SwitchRMActivity.class.getName(), target.getComponent().getClassName());

        // The shortcut's own target intent is run with nothing active, so it should switch reading
        // mode on.
        Robolectric.buildActivity(SwitchRMActivity.class, target).create();
        assertEquals(1, status(nextStartedService()));
        assertTrue(activated());
    }

    @Test
    public void bootStartsTheServicePausedUnlessReadingModeWasSwitchedOff()
    {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is handled on the main looper, so the looper is idled before the started
        // service is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, status(nextStartedService()));

        // With no flag stored, the first boot above gave a status 0 (paused) start; with the flag
        // stored as false, no start is expected at all.
        prefs.edit().putBoolean(FLAG, false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(nextStartedService());
    }
}
