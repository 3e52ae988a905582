/*
 * Applies and later reverts a group of system settings: screen rotation, brightness mode and
 * level, screen-off timeout, a service started and stopped with the mode, and ringer mode.
 * initiateReadingMode sets an activation flag, then each helper saves the current system value
 * into private preferences before overwriting it with a value from the default preferences.
 * terminateReadingMode clears the flag and its helpers write those saved values back. Per-feature
 * toggles in the default preferences decide which settings are touched. All state passes through
 * three static fields assigned at the start of both public methods.
 */
package com.welnebex.readingmode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

public class Utils {
    /**
     * Every private helper reads these static fields, so helpers only work after
     * initiateReadingMode or terminateReadingMode has assigned them. mSharedPreferences holds the
     * saved originals; defaultSharedPreferences holds the user's choices.
     */
    static SharedPreferences mSharedPreferences;
    static SharedPreferences defaultSharedPreferences;
    static SharedPreferences.Editor prefsEditor;

    public static void initiateReadingMode(Context context) {

        Log.d("MY_LOGS", "initiateReadingMode()");
        // Switches on/off all features
        // Get my private preferences
        mSharedPreferences = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        // Get my shared(default) preferences
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = mSharedPreferences.edit();
        // The flag is written before any setting changes, so it is set even if a later helper
        // fails.
        prefsEditor.putBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", true);
        prefsEditor.apply();

        // Each helper saves before it overwrites; terminateReadingMode reads these saved values
        // back, so reversing that order would lose the originals.
        lockOrientation(context);
        lockBrightness(context);
        setBrightness(context);
        setSleepTimeout(context);
        setBlueFilter(context);
        setMuteSounds(context);

    }

    // Called in initiate mode
    private static void lockOrientation(Context context) {
        Log.d("MY_LOGS", "lockOrientation");

        // A missing toggle counts as enabled because the default is true; the same rule holds for
        // every feature check in this class.
        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_orientation_lock), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {   // Gets current accelerometer_rotation mode and saves it to mSharedPreferences.PREF_ACCELEROMETER_ROTATION
                prefsEditor.putInt(MainActivity.PREF_ACCELEROMETER_ROTATION,
                        Settings.System.getInt(context.getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION));
                // For example, a 1080x1920 screen is portrait and saves ROTATION_0; equal height
                // and width falls to the landscape branch and saves ROTATION_90.
                if (context.getResources().getDisplayMetrics().heightPixels > context.getResources().getDisplayMetrics().widthPixels) {    //if the display is portrait
                    prefsEditor.putInt(MainActivity.PREF_USER_ROTATION, Surface.ROTATION_0); //ROTATION_0
                } else {                                                                                                              //if the display is landscape
                    prefsEditor.putInt(MainActivity.PREF_USER_ROTATION, Surface.ROTATION_90);    //ROTATION_90
                }
                prefsEditor.apply();

                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);    // THEN Disabling the auto-rotation
                // apply() updates the in-memory preferences at once, so this read sees the
                // rotation just stored even before it reaches disk.
                Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION,
                        mSharedPreferences.getInt(MainActivity.PREF_USER_ROTATION, Surface.ROTATION_0));    // Locking the current orientation
            } catch (Settings.SettingNotFoundException e) {
                // If the current auto-rotation value cannot be read, nothing is saved or changed
                // for orientation.
                e.printStackTrace();
            }
        }
    }

    // Called in initiate mode
    private static void lockBrightness(Context context) {
//    Switch brightness to manual mode for reading mode
        Log.d("MY_LOGS", "setLockBrightness");

        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_brightness_lock), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {
                prefsEditor.putInt(MainActivity.PREF_SCREEN_BRIGHTNESS_MODE, Settings.System
                        .getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
                prefsEditor.apply();
                // Manual mode stops automatic adjustment from replacing the fixed level that
                // setBrightness writes next.
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static void setBrightness(Context context) {
//    Put common value for brightness for reading mode
        Log.d("MY_LOGS", "setBrightness");

        // Uses the same brightness-lock toggle as lockBrightness, so both run or neither does.
        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_brightness_lock), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {
//      Get current brightness value to Save It in mSharedPreferences
                prefsEditor.putInt(MainActivity.PREF_SCREEN_BRIGHTNESS_VALUE,
                        Settings.System.getInt(context.getContentResolver(), Settings.System
                                .SCREEN_BRIGHTNESS));
                prefsEditor.apply();
//      Set brightness to value from default preferences
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                        (defaultSharedPreferences.getInt(context.getResources()
                                .getString(R.string.pref_brightness_value), 40) * 255) / 100);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private static void setSleepTimeout(Context context) {
//    Just set value for timeOut out
        Log.d("MY_LOGS", "setSleepTimeout");

        // Unlike the other settings, this one has no toggle and runs on every start.
        try {
            prefsEditor.putInt(MainActivity.PREF_SLEEP_TIMEOUT_VALUE, Settings.System.getInt(context
                    .getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
            prefsEditor.apply();
            // The preference is in minutes; the default 10 becomes 600000 ms.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                    60000 * defaultSharedPreferences.getInt(context.getResources()
                            .getString(R.string.pref_sleep_timeout_value), 10));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void setBlueFilter(Context context) {
        Log.d("MY_LOGS", "setBlueFilter");
        // Starts RMService with no toggle check; removeBlueFilter stops it.
        context.startService(new Intent(context, RMService.class));
    }

    private static void setMuteSounds(Context context) {
//    Set sound on vibrate
        Log.d("MY_LOGS", "setMuteSounds");

        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_mute_sound), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {
                AudioManager myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The ringer mode is saved before switching to vibrate; an exception from
                // setRingerMode skips the apply below.
                prefsEditor.putInt(MainActivity.PREF_RINGER_MODE, myAudioManager.getRingerMode());
                myAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                prefsEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same setup as initiateReadingMode but clears the flag; the helpers then write back
     * what the matching initiate helpers saved.
     */
    public static void terminateReadingMode(Context context) {
        Log.d("MY_LOGS", "terminateReadingMode()");

        //      Switch of all features
        mSharedPreferences = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", false);
        prefsEditor.apply();

        // Each restore checks the toggle as it is now, not as it was at start, so turning a toggle
        // off while the mode is on leaves that setting as the mode set it.
        unlockOrientation(context);
        unlockBrightness(context);
        resetBrightness(context);
        resetSleepTimeout(context);
        removeBlueFilter(context);
        unmuteSounds(context);

    }

    // Called in terminate mode
    private static void unlockOrientation(Context context) {
        // Unlocking the orientation
        Log.d("MY_LOGS", "unlockOrientation");

        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_orientation_lock), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {   // Enable auto-rotation (restore orientation mode)
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                        mSharedPreferences.getInt(MainActivity.PREF_ACCELEROMETER_ROTATION, 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Called in terminate mode
    private static void unlockBrightness(Context context) {
        // Unlocking brightness
        Log.d("MY_LOGS", "unlockBrightness");

        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_brightness_lock), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {   // Restore screen_brightness_mode
                // With nothing saved, the mode falls back to 1, the value of
                // SCREEN_BRIGHTNESS_MODE_AUTOMATIC.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        mSharedPreferences.getInt(MainActivity.PREF_SCREEN_BRIGHTNESS_MODE, 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void resetBrightness(Context context) {
//    Reset brightness value
        Log.d("MY_LOGS", "resetBrightness");

        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_brightness_lock), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {
                // The saved value is already on the 0-255 scale and is written unchanged; the
                // fallback 40 is a raw level here, not the percentage used in setBrightness.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                        mSharedPreferences.getInt(MainActivity.PREF_SCREEN_BRIGHTNESS_VALUE, 40));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void resetSleepTimeout(Context context) {
//    Just reset value for timeOut out
        Log.d("MY_LOGS", "resetSleepTimeout");

        // No toggle check applies here; with nothing saved, the timeout becomes 60000 ms, which is
        // one minute.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                mSharedPreferences.getInt(MainActivity.PREF_SLEEP_TIMEOUT_VALUE, 60000));
    }

    private static void removeBlueFilter(Context context) {
//    Remove blue ligh filter
        Log.d("MY_LOGS", "removeBlueFilter()");
        // Stops RMService; stopService does nothing if RMService is not running.
        context.stopService(new Intent(context, RMService.class));
    }

    private static void unmuteSounds(Context context) {
//    Unmutes mute sound
        Log.d("MY_LOGS", "unmuteSounds");

        if (!defaultSharedPreferences.getBoolean(context.getResources()
                .getString(R.string.pref_mute_sound), true)) {
            Log.d("MY_LOGS", "->false");
        } else {
            try {
                AudioManager myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Falls back to the normal ringer mode when no mode was saved.
                myAudioManager.setRingerMode(mSharedPreferences.getInt(MainActivity.PREF_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
