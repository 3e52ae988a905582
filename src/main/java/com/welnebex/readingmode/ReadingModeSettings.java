/*
 * Puts the device into a reading mode and takes it out again. applyReadingMode first saves the
 * current orientation, brightness mode, brightness, screen timeout and ringer mode into a private
 * preferences file, then writes the reading-mode values. removeReadingMode writes the saved values
 * back, and resetSetting reapplies a single setting by code. Boolean options in the default shared
 * preferences, each defaulting to true, decide which settings are touched; the screen timeout is
 * always touched. The static preference fields are shared state set by each public entry point,
 * and getForegroundPackage and hasUsageStatsPermission separately report which app is in front and
 * whether usage stats may be read.
 */
package com.welnebex.readingmode;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReadingModeSettings {

    // Preferences
    static SharedPreferences appPrefs;
    /**
     * Holds the user's options: the lock toggles, a brightness percentage and a timeout in
     * minutes, all keyed by string resources.
     */
    static SharedPreferences defaultPrefs;
    /**
     * Editor on appPrefs; only applyReadingMode assigns it, so every saveAndLock helper relies on
     * that method having run first in the same call.
     */
    static SharedPreferences.Editor prefsEditor;

    public static void applyReadingMode(Context context) {
        Log.d("MY_LOGS", "applyReadingModeSettings()");
        // removeReadingMode and resetSetting open the same file name to read back what the helpers
        // below store, so the name must match in all three places.
        appPrefs = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The helpers run in this order so that brightness mode is forced to manual before the
        // brightness level is written; each helper catches its own failure, so one failing setting
        // does not stop the rest.
        prefsEditor = appPrefs.edit();
        // save and lock orientation
        saveAndLockOrientation(context);
        // save and lock brightness mode (auto / manual)
        saveAndLockBrightnessMode(context);
        // save and lock brightness
        saveAndLockBrightness(context);
        // save and lock screen timeout
        saveAndLockScreenTimeout(context);
        // save ringer mode and switch the device to vibrate
        saveAndMuteRinger(context);
    }

    /**
     * Reapplies one setting. If its lock preference is on, the reading-mode value is written; if
     * off, the value saved by applyReadingMode is written back. Codes: 100 brightness mode then
     * brightness, 101 brightness, 102 timeout (no lock preference: always the reading-mode value),
     * 103 orientation, 104 ringer. Any other code does nothing.
     */
    public static void resetSetting(Context context, int pref) {
        Log.d("MY_LOGS", "resetReadingModeSettings()");
        appPrefs = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // reset device
        switch (pref) {
            case 103:
                try {
                    // Lock on: auto-rotation goes off and the rotation saved by
                    // saveAndLockOrientation is pinned, 0 for portrait or 1 for landscape, with 0
                    // if nothing was saved.
                    if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_orientation_lock), true)) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                        Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION,
                                appPrefs.getInt("com.welnebex.readingMode.PREF_USER_ROTATION", 0));
                    } else {
                        // Lock off: the saved auto-rotation flag is written back, defaulting to 1
                        // (auto-rotate on) when applyReadingMode never saved one.
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                                appPrefs.getInt("com.welnebex.readingMode.PREF_ACCELEROMETER_ROTATION", 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 100:
                // An exception here is only logged, and the missing break still carries control on
                // into the brightness level below.
                try {
                    if (defaultPrefs.getBoolean(context.getString(R.string.pref_brightness_lock), true)) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    } else {
                        // With no saved mode, the fallback is automatic brightness.
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE, appPrefs.getInt("com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS_MODE", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // brightness mode is followed by the brightness itself
            case 101:
                try {
                    // Worked example: a stored 40 percent gives 40 * 255 / 100 = 102; integer
                    // division drops any fraction.
                    if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_brightness_lock), true)) {
                        // preference holds a percentage, the system expects 0..255
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, defaultPrefs.getInt(context.getResources().getString(R.string.pref_brightness_value), 40) * 255 / 100);
                    } else {
                        // The saved value is the raw system level, so it is written back unscaled;
                        // the fallback 40 is also a raw level here, not a percentage.
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS, appPrefs.getInt("com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS", 40));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Worked example: the default 10 minutes becomes 10 * 60 * 1000 = 600000 milliseconds.
            case 102:
                try {
                    // the timeout has no lock preference: the new value is written as
                    // saveAndLockScreenTimeout writes it
                    Settings.System.putInt(context.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT, defaultPrefs.getInt(context.getResources().getString(R.string.pref_sleep_timeout_value), 10) * 60 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 104:
                try {
                    // Lock on puts the ringer on vibrate; lock off restores the saved ringer mode,
                    // or normal if none was saved.
                    if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_mute_sound), true)) {
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(
                                appPrefs.getInt("com.welnebex.readingMode.PREF_RINGER_MODE", AudioManager.RINGER_MODE_NORMAL));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Each restore helper checks its lock preference as it stands now, not as it stood when
     * applyReadingMode ran, so a toggle changed in between decides whether the saved value is
     * written back.
     */
    public static void removeReadingMode(Context context) {
        Log.d("MY_LOGS", "removeReadingModeSettings()");
        appPrefs = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // restore orientation and orientation lock setting
        restoreOrientation(context);
        // restore brightness mode
        restoreBrightnessMode(context);
        // restore brightness lock
        restoreBrightness(context);
        // restore screen time out
        restoreScreenTimeout(context);
        // restore device's sound/ringer mode
        restoreRingerMode(context);
    }

    // return the package name of the current foreground app
    @TargetApi(21)
    public static String getForegroundPackage(Context context) {
        String packageName = "";
        // Above KITKAT the usage-stats service is used; otherwise the most recent task from the
        // activity manager names the package.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Calendar calendar = Calendar.getInstance();
            long endTime = calendar.getTimeInMillis();
            // The first query covers the last hour; daily buckets overlapping that window are
            // returned.
            calendar.add(Calendar.HOUR, -1);
            long beginTime = calendar.getTimeInMillis();

            // We get usage stats for the last hour
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
            // An empty or null result widens the window to the last 24 hours before giving up with
            // an empty string.
            if (stats == null || stats.size() == 0) {
                Log.d("temp", "usageStatsList is empty: " + stats);
                Log.d("temp", "getting usage list for a day... ");

                Calendar calendar2 = Calendar.getInstance();
                calendar2.add(Calendar.DATE, -1);
                long start = calendar2.getTimeInMillis();
                stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, endTime);
                if (stats == null || stats.size() == 0) {
                    Log.d("temp", "usageStatsList is still empty: " + stats + "returning");
                    return packageName;
                }
            }
            // Sort the stats by the last time used
            Collections.sort(stats, new Comparator<UsageStats>() {
                @Override
                public int compare(UsageStats o1, UsageStats o2) {
                    return compareLastTimeUsed(o1, o2);
                }

                // Returns 1 when the first entry is older, -1 when newer, 0 on a tie; for
                // last-used times 5 and 9, compare gives 1, so the entry at 9 sorts ahead.
                public int compareLastTimeUsed(UsageStats right, UsageStats left) {
                    int returnValue = 0;
                    if (right.getLastTimeUsed() < left.getLastTimeUsed()) returnValue = 1;
                    else if (right.getLastTimeUsed() > left.getLastTimeUsed()) returnValue = -1;
                    return returnValue;
                }
            });

            packageName = stats.get(0).getPackageName();
        } else {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one recent task; an empty list yields the empty package name.
            List<ActivityManager.RecentTaskInfo> mRecentTaskInfo = mActivityManager.getRecentTasks(1, 0);
            if (mRecentTaskInfo.size() < 1) return packageName;

            ActivityManager.RecentTaskInfo topTaskInfo = mRecentTaskInfo.get(0);
            // The package comes from the component of the task's base intent.
            packageName = topTaskInfo.baseIntent.getComponent().getPackageName();
        }
        return packageName;
    }

    // check if app has Usage Stats permissions
    // return true if app has permissions
    @TargetApi(19)
    public static boolean hasUsageStatsPermission(Context context) {
        boolean hasPermission = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The app op mode for reading usage stats is checked against this app's uid and
            // package name.
            int mode = appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            // Only MODE_ALLOWED counts; any other mode, such as MODE_DEFAULT or MODE_IGNORED,
            // yields false.
            hasPermission = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A package-lookup failure leaves the result false.
        return hasPermission;
    }

    // when reading mode is ON first time, save user's screen orientation before locking
    private static void saveAndLockOrientation(Context context) {
        // When the lock option is off, nothing is saved or changed here.
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_orientation_lock), true)) {
            try {
                prefsEditor.putInt("com.welnebex.readingMode.PREF_ACCELEROMETER_ROTATION", Settings.System.getInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION));
                // The rotation to pin is taken from the display's current shape: for 1080 wide by
                // 1920 high, height exceeds width, so 0 (portrait) is stored; a square or wider
                // display stores 1.
                if (context.getResources().getDisplayMetrics().heightPixels > context.getResources().getDisplayMetrics().widthPixels) {
                    prefsEditor.putInt("com.welnebex.readingMode.PREF_USER_ROTATION", 0);
                } else {
                    prefsEditor.putInt("com.welnebex.readingMode.PREF_USER_ROTATION", 1);
                }
                // apply updates the in-memory preferences at once, so the read two lines below
                // already sees the rotation just stored.
                prefsEditor.apply();
                // lock orientation
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION,
                        appPrefs.getInt("com.welnebex.readingMode.PREF_USER_ROTATION", 0));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // save user screen brightness mode before locking it
    private static void saveAndLockBrightnessMode(Context context) {
        // The current mode is stored before it is forced to manual, so a restore can return to
        // automatic if that was the user's choice.
        if (defaultPrefs.getBoolean(context.getString(R.string.pref_brightness_lock), true)) {
            try {
                prefsEditor.putInt("com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS_MODE", Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE));
                prefsEditor.apply();
                // lock brightness mode to manual
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // save user screen brightness to the shared preferences
    private static void saveAndLockBrightness(Context context) {
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_brightness_lock), true)) {
            try {
                // The raw system level is saved, while the level written is the percentage option
                // scaled to 0..255, as in resetSetting.
                prefsEditor.putInt("com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS", Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS));
                prefsEditor.apply();
                // lock brightness to default setting (depends on settings)
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, defaultPrefs.getInt(context.getResources().getString(R.string.pref_brightness_value), 40) * 255 / 100);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    // save user screen off timeout to the shared preferences and set the reading mode timeout
    private static void saveAndLockScreenTimeout(Context context) {
        // No lock option guards the timeout: it is always saved and replaced; for 10 minutes the
        // new value is 600000 ms.
        try {
            prefsEditor.putInt("com.welnebex.readingMode.PREF_SCREEN_OFF_TIMEOUT", Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT));
            prefsEditor.apply();
            // set time out for reading mode
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, defaultPrefs.getInt(context.getResources().getString(R.string.pref_sleep_timeout_value), 10) * 60 * 1000);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    // save ringer mode and switch to vibrate
    private static void saveAndMuteRinger(Context context) {
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_mute_sound), true)) {
            try {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The current ringer mode is stored before switching to vibrate; if setRingerMode
                // throws, apply below is skipped for this value.
                prefsEditor.putInt("com.welnebex.readingMode.PREF_RINGER_MODE", audio.getRingerMode());
                audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                prefsEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // restore orientation
    private static void restoreOrientation(Context context) {
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_orientation_lock), true)) {
            try {
                // Only the auto-rotation flag is written back; USER_ROTATION keeps the value
                // pinned by saveAndLockOrientation.
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                        appPrefs.getInt("com.welnebex.readingMode.PREF_ACCELEROMETER_ROTATION", 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // restore brightness mode
    private static void restoreBrightnessMode(Context context) {
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_brightness_lock), true)) {
            try {
                // Falls back to automatic mode when no mode was saved.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        appPrefs.getInt("com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS_MODE", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // restore brightness
    private static void restoreBrightness(Context context) {
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_brightness_lock), true)) {
            try {
                // Writes the saved raw level back unchanged, or 40 if none was saved.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                        appPrefs.getInt("com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS", 40));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // restore screen off timeout
    private static void restoreScreenTimeout(Context context) {
        // Runs whatever the preferences say, matching saveAndLockScreenTimeout; with nothing
        // saved, 60000 ms (one minute) is written.
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, appPrefs.getInt("com.welnebex.readingMode.PREF_SCREEN_OFF_TIMEOUT", 60000));
    }

    // restore ringer mode
    private static void restoreRingerMode(Context context) {
        // Writes the saved ringer mode, or normal if applyReadingMode never stored one.
        if (defaultPrefs.getBoolean(context.getResources().getString(R.string.pref_mute_sound), true)) {
            try {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(
                        appPrefs.getInt("com.welnebex.readingMode.PREF_RINGER_MODE", AudioManager.RINGER_MODE_NORMAL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
