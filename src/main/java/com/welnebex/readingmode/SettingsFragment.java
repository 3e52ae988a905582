/*
 * Preference screen that passes each changed setting to the running service as a refresh code
 * through `RMService.resetRMService`, and keeps the auto-pause switch tied to usage-access
 * permission. The listener is registered on the default shared preferences in `onCreate` and
 * unregistered in `onDestroy`. Changes are forwarded only while `PREF_IS_ACTIVATED` is true and
 * `RMService.isPaused` is false. The permission check runs on every auto-pause change, and
 * `onResume` turns the switch off if the permission is still missing.
 */
package com.welnebex.readingmode;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment {

    SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            Log.d("MY_LOGS", "onSharedPreferenceChanged");

            //Check whether the service is activated and not paused.
            if (getActivity().getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE).getBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", true) && !RMService.isPaused) {

                // Switching either filter on or off sends 50, which makes the service remove and
                // rebuild all overlays. The opacity keys send 10, 20 and 3, which update a single
                // overlay; codes 100–104 go to `ReadingModeSettings.resetSetting`.
                if (key.equals(getString(R.string.pref_bluelight_filter)) || key.equals(getString(R.string.pref_dull_screen))) {
                    RMService.resetRMService(getActivity(), 50);
                } else if (key.equals(getString(R.string.pref_bluelight_filter_opacity))) {
                    RMService.resetRMService(getActivity(), 10);
                } else if (key.equals(getString(R.string.pref_redness_opacity))) {
                    RMService.resetRMService(getActivity(), 20);
                } else if (key.equals(getString(R.string.pref_dull_screen_opacity))) {
                    RMService.resetRMService(getActivity(), 3);
                } else if (key.equals(getString(R.string.pref_brightness_lock))) {
                    RMService.resetRMService(getActivity(), 100);
                } else if (key.equals(getString(R.string.pref_brightness_value))) {
                    RMService.resetRMService(getActivity(), 101);
                } else if (key.equals(getString(R.string.pref_sleep_timeout_value))) {
                    RMService.resetRMService(getActivity(), 102);
                } else if (key.equals(getString(R.string.pref_orientation_lock))) {
                    RMService.resetRMService(getActivity(), 103);
                } else if (key.equals(getString(R.string.pref_mute_sound))) {
                    RMService.resetRMService(getActivity(), 104);
                }
            }
            // This check runs even when the service is stopped or paused, and only on versions
            // above KitKat.
            if (key.equals(getString(R.string.pref_auto_pause)) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            {
                Log.d("MY_LOGS", "auto pause set to " + sharedPreferences.getBoolean(key, false));
                // Only turning the switch on without permission opens the dialog; turning it off
                // does nothing here.
                if (sharedPreferences.getBoolean(key, false) == true && !ReadingModeSettings.hasUsageStatsPermission(getActivity()))
                {
                    showUsageAccessDialog();
                }
            }
        }
    };

    /**
     * Explains why usage access is needed and offers to open the system screen for it. Each way
     * out that does not reach that screen turns the auto-pause switch back off: the cancel button,
     * tapping outside, or a missing settings activity.
     */
    public void showUsageAccessDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.get_usage_access_dialog_title);
        builder.setMessage(R.string.get_usage_access_dialog_message);
        builder.setNegativeButton(R.string.cancel_btn_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d("MY_LOGS", "cancel btn pressed");
                ((CustomSwitchPreference)findPreference(getString(R.string.pref_auto_pause))).setChecked(false);
            }
        });

        builder.setPositiveButton(R.string.give_usage_access_string, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                Log.d("MY_LOGS", "give usage access button pressed");
                try{
                    // After the user leaves this screen, `onResume` checks the permission again.
                    startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }catch (ActivityNotFoundException e)
                {
                    //For vendor with removed settings activity.
                    AlertDialog.Builder helpDialogBuilder = new AlertDialog.Builder(getActivity());
                    helpDialogBuilder.setTitle(R.string.usage_access_not_found_dialog_title);
                    helpDialogBuilder.setMessage(R.string.usage_access_not_found_dialog_message);
                    // The switch is turned off after the help dialog is shown, because usage
                    // access could not be granted.
                    helpDialogBuilder.show();
                    ((CustomSwitchPreference)findPreference(getString(R.string.pref_auto_pause))).setChecked(false);
                }
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((CustomSwitchPreference)findPreference(getString(R.string.pref_auto_pause))).setChecked(false);  //uncheck when click outside
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Registered on the same default preferences the service reads, so each saved change
        // reaches the listener.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // If the user comes back from the usage-access screen without granting access, the switch
        // is turned off again.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && !ReadingModeSettings.hasUsageStatsPermission(getActivity()) && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.pref_auto_pause),false))
        {
            ((CustomSwitchPreference)findPreference(getString(R.string.pref_auto_pause))).setChecked(false);
        }
    }

}
