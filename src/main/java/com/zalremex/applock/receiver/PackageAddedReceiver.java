/*
 * Posts a notification asking the user whether to lock an app that was just installed. The
 * receiver returns early on any other action, on a missing package URI, on an update of an already
 * installed app (EXTRA_REPLACING), or when the new-install setting is off. Otherwise it looks up
 * the app's label and builds an auto-cancelling notification whose tap opens the app list in a new
 * task.
 */
package com.zalremex.applock.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zalremex.applock.R;
import com.zalremex.applock.locks.AppListActivity;
import com.zalremex.applock.locks.AppLockService;
import com.zalremex.applock.utils.PrefUtils;

/** Offers to lock a newly installed app (pref_key_notify_new_install). */
public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || data == null
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                || !new PrefUtils(context).getBoolean(R.string.pref_key_notify_new_install, false)) {
            return;
        }
        // For a package broadcast the data URI has the form package:<name>, so the scheme-specific
        // part is the bare package name.
        String packageName = data.getSchemeSpecificPart();
        CharSequence label = packageName;
        PackageManager pm = context.getPackageManager();
        try {
            // If the package can't be found, label keeps the raw package name set just above.
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        Intent open = new Intent(context, AppListActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, AppLockService.pendingIntentFlags());
        Notification notification = new Notification.Builder(context)
                .setContentTitle(context.getString(R.string.notification_new_install_title, label))
                .setContentText(context.getString(R.string.notification_new_install_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The package name's hash is the notification id, so a second install of the same package
        // replaces its earlier notice, while different packages normally get separate entries.
        notificationManager.notify(packageName.hashCode(), notification);
    }
}
