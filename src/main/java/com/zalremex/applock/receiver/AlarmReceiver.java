/*
 * Receives a ready-made Notification in its intent and posts it under the id the intent carries.
 * It first counts locked rows in the database and skips posting when at least one app is locked.
 */
package com.zalremex.applock.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalremex.applock.data.DatabaseHelper;

import java.sql.SQLException;

/**
 * Posts the reminder that MainActivity schedules (a Notification under NOTIFICATION_ID), while no
 * app is locked.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Without the notification extra there is nothing to post.
        if (notification == null) {
            return;
        }
        try {
            // Any row with islocked true cancels the reminder; countOf counts the rows without
            // loading them.
            if (OpenHelperManager.getHelper(context, DatabaseHelper.class).getAppInfoDao()
                    .queryBuilder().where().eq("islocked", true).countOf() > 0) {
                return;
            }
        } catch (SQLException e) {
            // On a query error the reminder is still posted.
            Log.e(TAG, "onReceive: " + e.getMessage());
        } finally {
            // The helper is released on every path, including the early return above.
            OpenHelperManager.releaseHelper();
        }
        // A missing id extra gives 0.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }
}
