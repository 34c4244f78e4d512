/*
 * Binds each BreakInAlertImage to a row through a ViewHolder that caches its three views. Each
 * bind loads the photo with Glide and looks up the app label through PackageManager. Swipes arrive
 * from SimpleItemTouchHelperCallback as onItemDismiss calls. Each call deletes the database row
 * first, then the file, then the list entry, and finally notifies the hosting
 * BreakInAlertActivity. The list and the DAO come from the caller and are used here without
 * copying.
 */
package com.zalremex.applock.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.Dao;
import com.zalremex.applock.R;
import com.zalremex.applock.data.BreakInAlertImage;
import com.zalremex.applock.locks.BreakInAlertActivity;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The break-in photos, in the order given (BreakInAlertActivity sorts them newest first): the
 * photo, the app that was being unlocked and the time. A swipe deletes the record and its photo.
 */
public class BreakInAlertAdapter extends RecyclerView.Adapter<BreakInAlertAdapter.ViewHolder> {

    private static final String TAG = BreakInAlertAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Held by reference, not copied: removals in onItemDismiss change the caller's list too, and
     * adapter positions index straight into it.
     */
    private final ArrayList<BreakInAlertImage> breakInAlertImages;
    private final Dao<BreakInAlertImage, Integer> breakInAlertDao;

    public BreakInAlertAdapter(Context context, ArrayList<BreakInAlertImage> breakInAlertImages,
                               Dao<BreakInAlertImage, Integer> breakInAlertDao) {
        this.context = context;
        this.breakInAlertImages = breakInAlertImages;
        this.breakInAlertDao = breakInAlertDao;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_break_in_alert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BreakInAlertImage image = breakInAlertImages.get(position);
        // centerCrop fills the row's image view and cuts off whatever part of the photo falls
        // outside it.
        Glide.with(context).load(image.path).asBitmap().centerCrop().into(holder.image);
        holder.appName.setText(appLabel(image.packageName));
        // Date and time styles follow the device locale, and new Date reads image.time as epoch
        // milliseconds.
        holder.time.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(image.time)));
    }

    @Override
    public int getItemCount() {
        return breakInAlertImages.size();
    }

    /** Called on a swipe: deletes the record and its photo, then the row. */
    public void onItemDismiss(int position) {
        // Also rejects RecyclerView.NO_POSITION (-1), which a swipe can report for a row that is
        // already being removed.
        if (position < 0 || position >= breakInAlertImages.size()) {
            return;
        }
        BreakInAlertImage image = breakInAlertImages.get(position);
        try {
            breakInAlertDao.delete(image);
        } catch (SQLException e) {
            Log.e(TAG, "onItemDismiss: " + e.getMessage());
            // The swipe has already slid the row away, so rebinding it brings it back and the
            // screen matches the record that was kept.
            notifyItemChanged(position);
            return;
        }
        if (image.path != null) {
            // The record is deleted first, so a failed delete never leaves a row whose photo is
            // gone.
            new File(image.path).delete();
        }
        breakInAlertImages.remove(position);
        notifyItemRemoved(position);
        // The activity is told only after a successful removal, when the list already has its new
        // size.
        if (context instanceof BreakInAlertActivity) {
            ((BreakInAlertActivity) context).hideView();
        }
    }

    private CharSequence appLabel(String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is no longer installed has no label, so its package name is shown
            // instead.
            return packageName;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView appName;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.breakInImage);
            appName = (TextView) itemView.findViewById(R.id.breakInAppName);
            time = (TextView) itemView.findViewById(R.id.breakInTime);
        }
    }
}
