/*
 * Installs two fake packages, presets one of them as ticked in the saved auto-pause list, then
 * opens the chooser activity. It checks the list order and the checkbox states, and how ticking
 * and unticking rows rewrites the saved comma-joined package list.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ApplicationChooserListActivityTest extends ReadingModeTestBase
{
    /**
     * Registers a package with the shadow package manager. The label is set as nonLocalizedLabel,
     * so the chooser can sort and show it without any string resource.
     */
    private void install(String packageName, String label)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void appsAreSortedByLabelAndTicksAreSavedAsAJoinedList()
    {
        install("com.example.zeta", "Zeta");
        // The lower-case "alpha" is expected first and "Zeta" last, so sorting cannot be by raw
        // character codes, under which upper case would come before lower case.
        install("com.example.alpha", "alpha");
        prefs.edit().putString("PREF_AUTO_PAUSE_PACKAGE_NAMES", "com.example.zeta").commit();
        ListView list = Robolectric.buildActivity(ApplicationChooserListActivity.class).setup().get().findViewById(R.id.allAppsListView);

        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            packages.add(((PackageInfo) list.getItemAtPosition(i)).packageName);
        int alpha = packages.indexOf("com.example.alpha");
        int zeta = packages.indexOf("com.example.zeta");
        assertEquals(0, alpha);
        assertEquals(packages.size() - 1, zeta);
        assertTrue(((CheckBox) list.getChildAt(zeta).findViewById(R.id.chkBox)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(alpha).findViewById(R.id.chkBox)).isChecked());

        // A row click ticks that row's box and appends its package after the existing ones, joined
        // with ", ".
        shadowOf(list).performItemClick(alpha);
        assertTrue(((CheckBox) list.getChildAt(alpha).findViewById(R.id.chkBox)).isChecked());
        assertEquals("com.example.zeta, com.example.alpha", prefs.getString("PREF_AUTO_PAUSE_PACKAGE_NAMES", null));
        // Clicking the checkbox itself on the zeta row removes that package, leaving only alpha
        // with no separator.
        list.getChildAt(zeta).findViewById(R.id.chkBox).performClick();
        assertEquals("com.example.alpha", prefs.getString("PREF_AUTO_PAUSE_PACKAGE_NAMES", null));
    }
}
