/*
 * Restarts the lock service when the device finishes booting. It does so only when the
 * default-apps setting is on and a usable lock is stored, and it ignores any other broadcast
 * action.
 */
package com.zalremex.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalremex.applock.R;
import com.zalremex.applock.locks.AppLockService;
import com.zalremex.applock.utils.PrefUtils;

/** Starts locking again after a reboot, once setup is done. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        PrefUtils prefUtils = new PrefUtils(context);
        // A pattern lock passes this check even with no password, because isCurrentPasswordEmpty
        // is true only for a password lock whose password is empty.
        if (prefUtils.getBoolean(R.string.pref_default_apps, false) && !prefUtils.isCurrentPasswordEmpty()) {
            AppLockService.restart(context);
        }
    }
}
