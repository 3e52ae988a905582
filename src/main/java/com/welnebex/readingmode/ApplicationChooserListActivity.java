/*
 * Lists the installed packages, sorted by label, and lets the user tick the apps to save under
 * PREF_AUTO_PAUSE_PACKAGE_NAMES. The adapter's checked flags, packageNames set and prefsEditor
 * hold the shared state. Its positions must line up with installedPackages, because every toggle
 * indexes both with the same position. A tap on a row or on a view whose tag holds its position
 * goes through toggleApp. toggleApp flips the flag, updates the name collection and writes the
 * joined names straight away.
 */
package com.welnebex.readingmode;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationChooserListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    ListView appListView;
    List<PackageInfo> installedPackages;
    AppListAdapter appAdapter;

    /**
     * Must run after setContentView, since it looks up the list view in the inflated layout.
     */
    public void populateAppList()
    {
        appListView = (ListView)findViewById(R.id.allAppsListView);
        installedPackages = getPackageManager().getInstalledPackages(0);
        // Sorts case-insensitively by the visible app label rather than the package name. The
        // label is loaded again on each comparison.
        Collections.sort(installedPackages, new Comparator<PackageInfo>()
        {
            public int compareByLabel(PackageInfo info, PackageInfo info2)
            {
                return info.applicationInfo.loadLabel(getPackageManager()).toString()
                        .compareToIgnoreCase(info2.applicationInfo.loadLabel(getPackageManager()).toString());
            }

            @Override
            public int compare(PackageInfo o1, PackageInfo o2)
            {
                return compareByLabel(o1, o2);
            }

        });

        // The adapter gets the already sorted list, so a list position is also an index into
        // installedPackages.
        appAdapter = new AppListAdapter(this, installedPackages);
        appListView.setAdapter(appAdapter);
        appListView.setOnItemClickListener(this);
    }

    /**
     * Flips the flag first, then reads it back to decide the change. For example, a false flag at
     * position 3 becomes true and that package name is added.
     */
    public void toggleApp(int position)
    {
        appAdapter.checked.set(position, !appAdapter.checked.get(position));

        if(appAdapter.checked.get(position) == true)
        {
            appAdapter.packageNames.add(installedPackages.get(position).packageName);
        }
        // removal of the app from the picked packages
        else
        {
            appAdapter.packageNames.remove(installedPackages.get(position).packageName);
        }

        // For names a.b and c.d the string is "[a.b, c.d]" and the stored value is "a.b, c.d". An
        // empty collection gives "[]" and stores an empty string.
        String listString = appAdapter.packageNames.toString();
        // strip the surrounding brackets of the list's string form
        appAdapter.prefsEditor.putString("PREF_AUTO_PAUSE_PACKAGE_NAMES", listString.substring(1, listString.length() - 1));
        appAdapter.prefsEditor.apply();
    }

    @Override
    public void onClick(View v)
    {
        // The tag must hold an Integer; the cast unboxes it and throws on a null tag.
        int pos = (int) v.getTag();
        toggleApp(pos);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_chooser_list_activty);
        populateAppList();


        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CheckBox chkBox = (CheckBox)view.findViewById(R.id.chkBox);
        // Sets the box to the opposite of the current flag before toggleApp flips that flag, so
        // box and flag end in the same state.
        chkBox.setChecked(!appAdapter.checked.get(position));
        toggleApp(position);
    }
}
