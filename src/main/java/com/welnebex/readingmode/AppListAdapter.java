/*
 * Shows installed packages as rows with an icon, a label and a checkbox, and lets the user pick
 * which ones trigger auto-pause. The constructor reads the saved package list from the app's
 * private preferences and builds `checked` so that its entry i matches `packages` entry i.
 * `getView` reads `checked` by position and tags each checkbox with its position. Clicks go to the
 * context, which must implement `View.OnClickListener`; the listener can write changes through
 * `prefsEditor`.
 */
package com.welnebex.readingmode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

    Context context;
    int layoutResId;
    public List<PackageInfo> packages = null;
    public List<String> packageNames;
    /**
     * One entry per package, in the same order as `packages`, so a row's position indexes both
     * lists.
     */
    public ArrayList<Boolean> checked = new ArrayList<Boolean>();
    SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public AppListAdapter(Context context, List<PackageInfo> packages)
    {
        this.context = context;
        this.layoutResId = R.layout.applist_item_view;
        this.packages = packages;

        prefs = context.getSharedPreferences("com.welnebex.readingMode.PREFS", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        String storedPackageNames = prefs.getString("PREF_AUTO_PAUSE_PACKAGE_NAMES", "");
        // The stored value is split on exactly ", ", and `LinkedList` makes the list mutable,
        // which the fixed-size `Arrays.asList` result is not. An empty stored value yields a
        // single empty entry, which matches no package name.
        packageNames = new LinkedList<String>(Arrays.asList(storedPackageNames.split(", ")));

        Log.i("MY_LOGS", "Package Names: " + packageNames);
        // When `packages` is null, `checked` stays empty and `getCount` returns 0, so `getView` is
        // never asked for a row.
        for(int i=0;packages!=null && i<packages.size();i++)
        {
            if (packageNames.contains(packages.get(i).packageName))
                checked.add(true);
            else
                checked.add(false);
        }
    }

    @Override
    public int getCount() {
        if(packages == null){
            return 0;
        }else{
            return packages.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {

        View view = convertView;
        // A recycled row replaces this fresh holder with the one stored by `setTag` below, so the
        // child lookups run only when a row is first inflated.
        ViewHolder holder = new ViewHolder();

        if(view == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutResId, null);
            holder.icon = (ImageView) view.findViewById(R.id.appIconImageView);
            holder.name = (TextView) view.findViewById(R.id.appNameTextView);
            holder.checkBox = (CheckBox)view.findViewById(R.id.chkBox);

        }else{
            holder = (ViewHolder) view.getTag();
        }

        PackageInfo packageInfo = packages.get(position);

        holder.icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
        holder.name.setText(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        // This is set on every bind because a recycled row still shows the checkbox state of the
        // row it last displayed.
        holder.checkBox.setChecked(checked.get(position));

        //register the click listener
        holder.checkBox.setOnClickListener((View.OnClickListener) context);
        holder.checkBox.setTag(position);

        view.setTag(holder);

        return view;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
    }

}
