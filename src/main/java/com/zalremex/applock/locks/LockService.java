package com.zalremex.applock.locks;

import android.content.Context;
import android.content.Intent;

/** Opens the lock screen, and names the states of a screen's binding to AppLockService. */
public class LockService {

    public enum ServiceState {NOT_BOUND, BINDING, BOUND}

    /**
     * Shows the lock screen asking for the PIN before packageName opens. Callable from the
     * service as well as from an activity.
     */
    public static void showCompare(Context context, String packageName) {
        Intent intent = new Intent(context, LockActivity.class);
        intent.putExtra("ACTION", LockActivity.ACTION_COMPARE);
        intent.putExtra(LockActivity.EXTRA_PACKAGE_NAME, packageName);
        // NO_USER_ACTION: the calling screen's onUserLeaveHint (which exits) must not run.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }
}
