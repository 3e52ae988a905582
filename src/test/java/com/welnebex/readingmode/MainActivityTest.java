/*
 * Drives MainActivity under Robolectric, covering its first screen and promo dialog, the toggle,
 * the permission prompts and the options menu intents. The toggle writes the activated flag and
 * asks for an RMService start or stop. The test then runs RMService by hand with the recorded
 * start intent to check the overlays, the system-setting locks and the notification. Finally it
 * destroys the service and checks that the user's seeded settings return. Prompts are reached
 * again by pausing and resuming the same controller after changing the shadowed permissions.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

public class MainActivityTest extends ReadingModeTestBase
{
    /**
     * The screen shows active or inactive in two ways, so this checks both the label text and the
     * drawable resource the icon button was created from.
     */
    private static void assertToggle(MainActivity activity, int text, int icon)
    {
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.switch_button_text)).getText().toString());
        assertEquals(icon, shadowOf(((ImageButton) activity.findViewById(R.id.switch_button_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openingShowsTitleFontSettingsToggleAdAndThePromoDialog()
    {
        // Overlay permission is granted so no overlay prompt replaces the promo dialog as the
        // latest dialog.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Typeface title = ((TextView) activity.findViewById(R.id.app_name)).getTypeface();
        // The title is expected in a custom typeface, distinct from both the default one and the
        // toggle label's.
        assertNotEquals(Typeface.DEFAULT, title);
        assertNotEquals(((TextView) activity.findViewById(R.id.switch_button_text)).getTypeface(), title);
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(settings.findPreference(activity.getString(R.string.pref_auto_pause)) instanceof CustomSwitchPreference);
        assertToggle(activity, R.string.reading_mode_inactive_string, R.drawable.ic_action_start);
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);

        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo instanceof MaterialDialog && promo.isShowing());
        // button1 is the dialog's positive button, and clicking it should start an activity
        // viewing the URI below.
        promo.findViewById(android.R.id.button1).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.welnebex.readingmode2"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void togglingStartsLockedReadingModeThenStopsAndRestores()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the label rather than the icon also toggles reading mode.
        activity.findViewById(R.id.switch_button_text).performClick();

        Intent start = nextStartedService();
        assertEquals(1, status(start));
        assertTrue(activated());
        assertToggle(activity, R.string.reading_mode_active_string, R.drawable.ic_action_pause);
        // Robolectric records service starts without running them, so the service is built here
        // from the intent the activity asked for.
        ServiceController<RMService> service = Robolectric.buildService(RMService.class, start).create().startCommand(0, 1);
        // With default settings there are three overlays, bottom to top dull yellow, pink red and
        // black.
        assertEquals(3, overlays().size());
        assertEquals(activity.getColor(R.color.dull_yellow), color(overlays().get(0)));
        assertEquals(activity.getColor(R.color.pink_red), color(overlays().get(1)));
        assertEquals(activity.getColor(R.color.black), color(overlays().get(2)));
        assertLocked();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The title and the two action titles, joined by describe().
        assertEquals("Reading Mode is Active.: Close Pause", describe(notification));

        // A click on the icon now stops the service and clears the flag. The user's settings come
        // back only when the service is destroyed, which the test does itself two lines later.
        activity.findViewById(R.id.switch_button_icon).performClick();
        assertEquals(RMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(activated());
        assertToggle(activity, R.string.reading_mode_inactive_string, R.drawable.ic_action_start);
        service.destroy();
        assertRestored();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void permissionPromptsComeOneAtATimeThenTheToggleFollowsTheFlag()
    {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access is denied, so the first prompt on opening is the
        // cannot-modify-settings dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity activity = shadowOf(controller.get());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannot_modify_settings), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted from the click run before the started activity is read.
        ShadowLooper.idleMainLooper();
        // no manage-write-settings screen here: general settings instead
        assertEquals("android.settings.SETTINGS", activity.getNextStartedActivity().getAction());

        // With write access allowed, the next resume prompts for the overlay permission instead.
        // An activity is registered for the overlay-settings intent so the click has a screen to
        // open.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent overlayScreen = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + app.getPackageName()));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "OverlaySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(overlayScreen, screen);
        // Pausing and then resuming re-runs the permission checks, as returning from a settings
        // screen would.
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannot_draw_overlays), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(overlayScreen.getAction(), activity.getNextStartedActivity().getAction());

        // With both permissions granted and the flag stored as true, a resume alone shows the
        // active label and pause icon, with no click.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean(FLAG, true).commit();
        controller.pause().resume();
        assertToggle(controller.get(), R.string.reading_mode_active_string, R.drawable.ic_action_pause);
    }

    @Test
    public void optionsMenuOpensFollowMailRateAndShare()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity activity = shadowOf(main);

        // getNextStartedActivity pops one recorded start per call, so each item's intent is read
        // right after its click.
        activity.clickMenuItem(R.id.action_follow);
        assertEquals("plus.google.com", activity.getNextStartedActivity().getData().getHost());
        activity.clickMenuItem(R.id.action_contact);
        assertEquals("mailto", activity.getNextStartedActivity().getData().getScheme());
        activity.clickMenuItem(R.id.action_rate);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.welnebex.readingmode"),
                activity.getNextStartedActivity().getData());
        activity.clickMenuItem(R.id.action_share);
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and read back from EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out the awesome app Reading Mode"));
    }
}
