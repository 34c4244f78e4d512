/*
 * Keeps the device's launcher apps in step with the appinfo table and shows each one with its lock
 * switch. LoadAppsTask builds the list in three steps: onPreExecute calls startLoading,
 * doInBackground matches every stored AppInfo row to the launcher packages and sorts them, and
 * onPostExecute swaps the result into apps and calls onLoadComplete. While matching,
 * doInBackground creates rows for new packages and relabels rows whose label changed. Only the
 * middle step runs off the main thread. Each AppItem holds the same AppInfo object the DAO reads
 * and updates, so a switch change edits the object that is then written back.
 */
package com.zalremex.applock.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.applock.R;
import com.zalremex.applock.data.AppInfo;
import com.zalremex.applock.data.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launchable apps of the device (not this one), sorted by label, each with a lock switch that
 * is kept in the app's AppInfo row. The list loads off the main thread as soon as it is made.
 */
public class DefaultApplistAdapter extends RecyclerView.Adapter<DefaultApplistAdapter.ViewHolder> {

    private static final String TAG = DefaultApplistAdapter.class.getSimpleName();

    private final Context context;
    private final OnEventListener listener;
    private final DatabaseHelper databaseHelper;
    /**
     * Empty until LoadAppsTask finishes, so no rows show before then; only the main thread touches
     * this list.
     */
    private final List<AppItem> apps = new ArrayList<>();

    public DefaultApplistAdapter(Context context, OnEventListener listener, DatabaseHelper databaseHelper) {
        this.context = context;
        this.listener = listener;
        this.databaseHelper = databaseHelper;
        // Loading starts in the constructor, so the listener must be ready for startLoading before
        // the adapter is built.
        new LoadAppsTask().execute();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AppItem item = apps.get(position);
        holder.name.setText(item.info.name);
        holder.icon.setImageDrawable(item.icon);
        // A recycled holder still carries the previous item's listener; clearing it first keeps
        // setChecked from writing that item's lock state.
        holder.lockSwitch.setOnCheckedChangeListener(null);
        holder.lockSwitch.setChecked(item.info.islocked);
        holder.lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLocked(item, isChecked);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the switch's listener, so a row tap goes through setLocked just
                // like a switch flip.
                holder.lockSwitch.toggle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    private void setLocked(AppItem item, boolean locked) {
        // The in-memory flag is set before the write and kept even if the write fails, so the
        // switch and isAnyAppLocked follow the user's choice either way.
        item.info.islocked = locked;
        try {
            databaseHelper.getAppInfoDao().update(item.info);
        } catch (SQLException e) {
            Log.e(TAG, "setLocked: " + e.getMessage());
        }
        if (listener != null) {
            // Reports the state of the whole list, not of this item: after the last locked app is
            // unlocked it passes false.
            listener.onDirtyStateChanged(isAnyAppLocked());
        }
    }

    private boolean isAnyAppLocked() {
        // A linear scan on every switch change that returns at the first locked app.
        for (AppItem item : apps) {
            if (item.info.islocked) {
                return true;
            }
        }
        return false;
    }

    static class AppItem {
        final AppInfo info;
        final Drawable icon;

        AppItem(AppInfo info, Drawable icon) {
            this.info = info;
            this.icon = icon;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final SwitchCompat lockSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
            lockSwitch = (SwitchCompat) itemView.findViewById(R.id.app_lock_switch);
        }
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppItem>> {

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.startLoading();
            }
        }

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            PackageManager pm = context.getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<AppItem> items = new ArrayList<>();
            try {
                Dao<AppInfo, Integer> dao = databaseHelper.getAppInfoDao();
                Map<String, AppInfo> rows = new HashMap<>();
                // Indexes the stored rows by package name, so each launcher entry finds its row
                // without one query per app.
                for (AppInfo row : dao.queryForAll()) {
                    rows.put(row.packageName, row);
                }
                Map<String, AppItem> seen = new HashMap<>();
                for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
                    String packageName = ri.activityInfo.packageName;
                    // An app with several launcher activities appears once, with the label and
                    // icon of the first activity returned; this app itself is left out.
                    if (packageName.equals(context.getPackageName()) || seen.containsKey(packageName)) {
                        continue;
                    }
                    String label = String.valueOf(ri.loadLabel(pm));
                    AppInfo row = rows.get(packageName);
                    if (row == null) {
                        // New apps start unlocked and get a row at once, so setLocked later has a
                        // row to update.
                        row = new AppInfo(packageName, label, false);
                        dao.create(row);
                    } else if (!label.equals(row.name)) {
                        // A changed label is written back, so the stored name matches what the
                        // list shows.
                        row.name = label;
                        dao.update(row);
                    }
                    AppItem item = new AppItem(row, ri.loadIcon(pm));
                    seen.put(packageName, item);
                    items.add(item);
                }
            } catch (SQLException e) {
                // A database failure ends the loop, but the apps gathered before it are still
                // sorted and shown.
                Log.e(TAG, "load apps: " + e.getMessage());
            }
            Collections.sort(items, new Comparator<AppItem>() {
                @Override
                public int compare(AppItem a, AppItem b) {
                    // The comparison ignores case, so "camera" sorts between "Browser" and "Drive"
                    // rather than after every capitalised name.
                    return a.info.name.compareToIgnoreCase(b.info.name);
                }
            });
            return items;
        }

        @Override
        protected void onPostExecute(List<AppItem> items) {
            // The list is replaced in one step on the main thread, after the background work has
            // finished with its own list.
            apps.clear();
            apps.addAll(items);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onLoadComplete();
            }
        }
    }
}
