/*
 * Polls usage events on the main looper every 500 ms to find the app most recently moved to the
 * front. When the front app changes to one marked locked in the database, it opens the PIN screen
 * through LockService.showCompare. LockActivity binds through LocalBinder and, after a correct
 * PIN, calls unlockApp, which lets that package pass until a different app comes forward. The
 * static isRunning flag and the started and stopped broadcasts report the service's state to the
 * rest of the app. The database helper is held from onCreate to onDestroy.
 */
package com.zalremex.applock.locks;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.data.AppInfo;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.utils.PrefUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

/**
 * Watches which app comes to the front (usage events) and shows the lock screen through
 * LockService.showCompare when that app is locked in the database.
 */
public class AppLockService extends Service {

    private static final String TAG = AppLockService.class.getSimpleName();
    /** Extra of the running notice's intent: MainActivity stops the service when it is true. */
    public static final String STOP_SERVICE = "stop_service";
    public static final String BROADCAST_SERVICE_STARTED = "broadcast_service_started";
    public static final String BROADCAST_SERVICE_STOPPED = "broadcast_service_stopped";
    public static final String CATEGORY_STATE_EVENTS = "category_state_events";
    /**
     * Set in onStartCommand and cleared in onDestroy; it is only a field in this process's memory.
     */
    public static boolean isRunning;

    private static final int NOTIFICATION_ID = 1001;
    /**
     * Each check reschedules itself after this delay, so checks run about twice a second while
     * polling.
     */
    private static final long POLL_INTERVAL_MS = 500;
    /** How far back each poll looks for the latest move to the front. */
    private static final long EVENT_WINDOW_MS = 10000;

    private final IBinder binder = new LocalBinder();
    private Handler handler;
    private DatabaseHelper databaseHelper;
    private boolean polling;
    /**
     * The last front package seen. The lock screen opens only when this changes, so staying inside
     * one app does not bring the lock screen back on every poll.
     */
    private String foregroundPackage;
    /**
     * Set by unlockApp. It is cleared when a package other than this app and other than the
     * unlocked one comes to the front.
     */
    private String unlockedPackage;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            // Posting again after the check keeps a single chain of posts, which onDestroy cuts
            // with removeCallbacks.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public class LocalBinder extends Binder {
        public AppLockService getInstance() {
            return AppLockService.this;
        }
    }

    public static void restart(Context context) {
        stop(context);
        context.startService(new Intent(context, AppLockService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, AppLockService.class));
    }

    /** Lets packageName through until another app comes to the front. */
    public void unlockApp(String packageName) {
        // Called from LockActivity's click handler on the main thread, the same thread the poll
        // runs on.
        unlockedPackage = packageName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // The setting is read on every start command, so starting the service again switches it
        // between foreground and background.
        if (new PrefUtils(this).getBoolean(R.string.pref_key_show_notification, false)) {
            startForeground(NOTIFICATION_ID, buildRunningNotification());
        } else {
            stopForeground(true);
        }
        // onStartCommand runs on every startService; the flag keeps a second poll chain from being
        // posted.
        if (!polling) {
            polling = true;
            handler.post(poll);
        }
        sendStateBroadcast(BROADCAST_SERVICE_STARTED);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The poll is removed first, so no check runs against the helper after it is released
        // below.
        handler.removeCallbacks(poll);
        polling = false;
        isRunning = false;
        stopForeground(true);
        sendStateBroadcast(BROADCAST_SERVICE_STOPPED);
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    private void sendStateBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(CATEGORY_STATE_EVENTS);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private Notification buildRunningNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(STOP_SERVICE, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags());
        return new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_running))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /** FLAG_UPDATE_CURRENT, immutable where the platform has the flag. */
    public static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private void checkForegroundApp() {
        String front = getForegroundPackage();
        // A null result keeps the previous state. This happens when there was no move in the
        // window, or the platform is below Lollipop. The same package means nothing changed.
        if (front == null || front.equals(foregroundPackage)) {
            return;
        }
        foregroundPackage = front;
        // This app itself is recorded as the front app but never locked here, and it does not
        // clear the pass.
        if (front.equals(getPackageName())) {
            return;
        }
        if (front.equals(unlockedPackage)) {
            return;
        }
        // Example: after A is unlocked, going to this app and back to A asks for nothing. Going to
        // B and back to A clears the pass and asks again.
        unlockedPackage = null;
        if (isLocked(front)) {
            LockService.showCompare(this, front);
        }
    }

    /** The package of the latest move to the front within the window, or null if none. */
    private String getForegroundPackage() {
        // Usage events exist from API 21; below that, no package is found, so no app is ever
        // locked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Only the last 10 s are read. An app that came forward earlier and stayed there yields
        // null, which leaves foregroundPackage unchanged.
        UsageEvents events = usm.queryEvents(now - EVENT_WINDOW_MS, now);
        if (events == null) {
            return null;
        }
        String front = null;
        long latest = Long.MIN_VALUE;
        // One Event object is reused and filled in by each getNextEvent.
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // With >=, the later of two events with equal timestamps wins.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= latest) {
                latest = event.getTimeStamp();
                front = event.getPackageName();
            }
        }
        return front;
    }

    private boolean isLocked(String packageName) {
        try {
            // SelectArg binds the package name as a query parameter instead of writing it into the
            // SQL text.
            return databaseHelper.getAppInfoDao().queryBuilder().where()
                    .eq("packageName", new SelectArg(packageName))
                    .and().eq("islocked", true)
                    .countOf() > 0;
        } catch (SQLException e) {
            // On a query error the app is treated as not locked.
            Log.e(TAG, "isLocked: " + e.getMessage());
            return false;
        }
    }
}
