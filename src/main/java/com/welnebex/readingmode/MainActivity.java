/*
 * Main screen of the app. It opens the shared preference file and attaches the settings fragment.
 * A single button, made of the text and icon views, starts or stops RMService depending on the
 * stored PREF_IS_ACTIVATED flag. On API 23 and up, onResume first asks for the write-settings
 * permission and then for the overlay permission. Only when neither is missing does it redraw the
 * button from the stored flag. The options menu opens outside pages by intent: community, feedback
 * mail, store page and a share chooser. prefs and prefsEditor are static and are set in onCreate,
 * which must run before onClick or onResume reads them.
 */
package com.welnebex.readingmode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.styled.dialog.header.builder.StyledDialogBuilder;

public class MainActivity extends Activity implements View.OnClickListener
{
    /**
     * Static so it can be read without an instance; it stays null until onCreate has run once.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    // Keys of the system settings saved in com.welnebex.readingMode.PREFS while reading mode is
    // on; ReadingModeSettings saves and restores the same keys.
    public static final String PREF_ACCELEROMETER_ROTATION = "com.welnebex.readingMode.PREF_ACCELEROMETER_ROTATION";
    public static final String PREF_USER_ROTATION = "com.welnebex.readingMode.PREF_USER_ROTATION";
    public static final String PREF_SCREEN_BRIGHTNESS_MODE = "com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS_MODE";
    public static final String PREF_SCREEN_BRIGHTNESS_VALUE = "com.welnebex.readingMode.PREF_SCREEN_BRIGHTNESS";
    public static final String PREF_SLEEP_TIMEOUT_VALUE = "com.welnebex.readingMode.PREF_SCREEN_OFF_TIMEOUT";
    public static final String PREF_RINGER_MODE = "com.welnebex.readingMode.PREF_RINGER_MODE";

    private void showPromoDialog()
    {
        // Shown only when the SDK level is above KITKAT. Below that the method does nothing.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
        {
            // Called from onCreate, so the dialog appears again each time the activity is
            // recreated, for example after a rotation.
            new StyledDialogBuilder(MainActivity.this)
                    .setTitle("Reading Mode 2.0 is launched")
                    .setDescription("Grab it while it's still FREE!")
                    .setHeaderDrawable(R.drawable.reading_mode_2_image)
                    .setPositiveText("Take Me There!")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which)
                        {
                            // open the new app's store page
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.welnebex.readingmode2")));
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Looked up on each click, since the views are not kept in fields.
        TextView switchButtonText = (TextView)findViewById(R.id.switch_button_text);
        ImageButton switchButtonIcon = (ImageButton)findViewById(R.id.switch_button_icon);

        // check whether rm working or not
        if(prefs.getBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", false) == false)
        {
            // The button is switched to its active look right away, without reading the flag back
            // from the preferences.
            RMService.startRMService(this, 1);
            switchButtonText.setText(R.string.reading_mode_active_string);
            switchButtonText.setAlpha(0.8f);
            switchButtonIcon.setImageResource(R.drawable.ic_action_pause);
        }
        else
        {
            // Mirror of the branch above: stops the service and shows the inactive text, lower
            // alpha and start icon.
            RMService.stopRMService(this);
            switchButtonText.setText(R.string.reading_mode_inactive_string);
            switchButtonText.setAlpha(0.5f);
            switchButtonIcon.setImageResource(R.drawable.ic_action_start);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showPromoDialog();

        // Assigned before onResume runs, which reads the PREF_IS_ACTIVATED flag from it.
        prefs = getSharedPreferences("com.welnebex.readingMode.PREFS", MODE_PRIVATE);

        // One editor kept for the activity; writes through it take effect only after apply or
        // commit.
        prefsEditor = prefs.edit();

        // A recreated activity gets its fragments back from the fragment manager, so adding again
        // here would stack a second SettingsFragment.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }

        // setting the font of the title
        TextView title = (TextView)findViewById(R.id.app_name);
        // Loads the font from the assets folder on each creation; the file must exist under that
        // path.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
        title.setTypeface(font);

        // setting font of bottom text_view
        TextView switchButtonText = (TextView)findViewById(R.id.switch_button_text);
        Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        switchButtonText.setTypeface(font1);

        ImageButton switchButtonIcon = (ImageButton)findViewById(R.id.switch_button_icon);

        // The text and the icon share one handler, so either acts as the same toggle.
        switchButtonText.setOnClickListener(this);
        switchButtonIcon.setOnClickListener(this);

        // Google AdMob
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Every branch but share returns true right away to mark the item handled.
        if(id == R.id.action_follow)
        {
            Log.d("PROGRESS", "Follow button pressed");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://plus.google.com/u/0/communities/000000000000000000000"));
            startActivity(intent);
            return true;
        }
        else if(id == R.id.action_contact)
        {
            Log.d("PROGRESS", "contactBtn pressed");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Subject and recipient are passed as mailto query parameters, so the mail app opens
            // with both filled in.
            intent.setData(Uri.parse("mailto:?subject=Suggestions or issue regarding " +
                    "Reading Mode&to=feedback@mail.example"));
            startActivity(intent);
            return true;
        }
        else if(id == R.id.action_rate)
        {
            Log.d("PROGRESS", "rateBtn pressed");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.welnebex.readingmode"));
            startActivity(intent);
            return true;
        }
        else if(id == R.id.action_share)
        {
            Log.d("PROGRESS", "shareBtn pressed");
            // A plain-text send shown through a chooser, so the user picks the target app each
            // time.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this great tool for reading!");
            intent.putExtra(Intent.EXTRA_TEXT, "Check out the awesome app Reading Mode, comes "
                    + "handy while Reading.\n"
                    + "https://play.google.com/store/apps/details?id=com.welnebex.readingmode");

            startActivity(Intent.createChooser(intent, "Share via"));
        }

        // Items not matched above are left to the default handling of the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        TextView switchButtonText = (TextView)findViewById(R.id.switch_button_text);
        ImageButton switchButtonIcon = (ImageButton)findViewById(R.id.switch_button_icon);

        // Checked on every resume, so coming back from the settings screen runs the checks again.
        // Write permission is tested first and overlay permission only once it is granted. Below
        // API 23 both tests are skipped and the button is refreshed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
        {
            // Not cancelable and with only a positive button, so the user can only leave by going
            // to the settings screen.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setMessage(R.string.cannot_modify_settings)
                    .setTitle(R.string.permission_required);


            alertDialogBuilder.setPositiveButton("MANAGE WRITE PERMISSION", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The package URI opens the permission page for this app instead of the
                    // general list.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS",
                            Uri.parse("package:" + getPackageName()));
                    // Falls back to the main settings screen when nothing handles the specific
                    // action, since starting an intent with no handler would throw.
                    if(intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else
                    {
                        startActivity(new Intent("android.settings.SETTINGS"));
                    }
                }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
        {
            // Same dialog pattern as above, for the draw-over-other-apps permission.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set dialog message
            alertDialogBuilder
                    .setCancelable(false)
                    .setMessage(R.string.cannot_draw_overlays)
                    .setTitle(R.string.additional_permission_required);


            alertDialogBuilder.setPositiveButton("MANAGE OVERLAY PERMISSION", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Opens the overlay permission page for this package, with the same fallback
                    // to general settings.
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + getPackageName()));
                    if(intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else
                    {
                        startActivity(new Intent("android.settings.SETTINGS"));
                    }
                }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        }
        else
        {
            // Drawn from the stored flag rather than from the last click, so a state changed
            // outside this screen shows on return.
            if(prefs.getBoolean("com.welnebex.readingMode.PREF_IS_ACTIVATED", false) == true)
            {
                switchButtonText.setText(R.string.reading_mode_active_string);
                switchButtonText.setAlpha(0.8f);
                switchButtonIcon.setImageResource(R.drawable.ic_action_pause);
            }
            else
            {
                switchButtonText.setText(R.string.reading_mode_inactive_string);
                switchButtonText.setAlpha(0.5f);
                switchButtonIcon.setImageResource(R.drawable.ic_action_start);
            }
        }
    }
}
