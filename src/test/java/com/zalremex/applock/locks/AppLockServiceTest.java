/*
 * Tests the lock service and what starts, stops or calls it: foreground apps reported through
 * usage events, MainActivity's lock menu item, the running notice, the daily reminder alarm, boot
 * and new installs. setUpDone() writes the preferences and device id that count as finished setup,
 * and launchMain() applies them before building MainActivity. front() adds a foreground event and
 * lets the service's checks run on the main looper, returning the screen it started. tearDown()
 * resets the static flags and the OrmLite helper, which outlive each test.
 */
package com.zalremex.applock.locks;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.data.AppInfo;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.receiver.PackageAddedReceiver;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts a second in the past and grows by one per event, so each new event is the latest.
     */
    private long eventTime = System.currentTimeMillis() - 1000;

    @After
    public void tearDown() {
        Utility.IsOpenFirstTime = false;
        AppLockService.isRunning = false;
        OpenHelperManager.setHelper(null);
    }

    private static void setUpDone(Context context) {
        new PrefUtils(context).put(R.string.pref_key_password, "1234").put(R.string.pref_key_security_email, "me@example.com")
                .put(R.string.pref_default_apps, true).put(R.string.pref_is_registered, true)
                .put(R.string.pref_device_id, "device").apply();
        // ANDROID_ID is set to the same value as pref_device_id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String cls(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static MainActivity launchMain(Intent intent) {
        setUpDone(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    /** packageName comes to the front: the screen the service opened, or null. */
    private Intent front(String packageName) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(packageName, ++eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // One second of looper time lets the service's scheduled checks see the new event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertLockScreenFor(String packageName, Intent intent) {
        assertEquals(LockActivity.class.getName(), cls(intent));
        assertEquals(packageName, intent.getStringExtra(LockActivity.EXTRA_PACKAGE_NAME));
    }

    @Test
    public void locksLockedFrontAppUnlessLetThrough() throws Exception {
        Dao<AppInfo, Integer> dao = OpenHelperManager.getHelper(app, DatabaseHelper.class).getAppInfoDao();
        dao.create(new AppInfo("com.bank", "Bank", true));
        dao.create(new AppInfo("com.notes", "Notes", false));
        // The app's own package is stored as locked, yet its coming to the front must never bring
        // the lock screen.
        dao.create(new AppInfo(app.getPackageName(), "App Lock", true));
        OpenHelperManager.releaseHelper();
        ServiceController<AppLockService> controller =
                Robolectric.buildService(AppLockService.class).create().startCommand(0, 0);

        assertLockScreenFor("com.bank", front("com.bank"));
        assertNull(front(app.getPackageName()));
        // unlockApp lets Bank through until another app comes to the front: after Notes, Bank is
        // locked again.
        controller.get().unlockApp("com.bank");
        assertNull(front("com.bank"));
        assertNull(front("com.notes"));
        assertLockScreenFor("com.bank", front("com.bank"));
        controller.destroy();
    }

    @Test
    public void lockIconStartsAndStopsService() {
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.custom_toolbar);

        shadowOf(main).clickMenuItem(R.id.action_lock);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), cls(start));
        ServiceController<AppLockService> controller =
                Robolectric.buildService(AppLockService.class, start).create().startCommand(0, 0);
        idle();
        // The service's own isRunning flag drives the toolbar icon, which shows a closed lock
        // while running.
        assertTrue(AppLockService.isRunning);
        assertEquals(R.drawable.ic_lock_white, shadowOf(toolbar.getMenu().findItem(R.id.action_lock).getIcon()).getCreatedFromResId());

        shadowOf(main).clickMenuItem(R.id.action_lock);
        // The click only asks for a stop; the destroy is done here, after which isRunning is false
        // and the icon shows an open lock.
        assertEquals(AppLockService.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        controller.destroy();
        idle();
        assertFalse(AppLockService.isRunning);
        assertEquals(R.drawable.ic_lock_open_white, shadowOf(toolbar.getMenu().findItem(R.id.action_lock).getIcon()).getCreatedFromResId());
    }

    @Test
    public void runningNoticeWithPrefStopsServiceWhenTapped() throws Exception {
        // Without pref_key_show_notification the service posts no foreground notification.
        assertNull(shadowOf(Robolectric.buildService(AppLockService.class).create().startCommand(0, 0).get())
                .getLastForegroundNotification());

        new PrefUtils(app).put(R.string.pref_key_show_notification, true).apply();
        Notification notice = shadowOf(Robolectric.buildService(AppLockService.class).create().startCommand(0, 0).get())
                .getLastForegroundNotification();
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        // Tapping the notice opens MainActivity.
        assertEquals(MainActivity.class.getName(), cls(tap));

        Utility.IsOpenFirstTime = true;
        setUpDone(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // With the first-open flag and setup both set, a launch from the notice's intent stops the
        // service.
        assertEquals(AppLockService.class.getName(), cls(shadowOf(app).getNextStoppedService()));
        // back from a tile: the stop is not applied again
        main.pause().stop().restart().start().resume();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void reminderIsPostedOnlyWhileNothingIsLocked() throws Exception {
        Utility.IsOpenFirstTime = true;
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // a local time of 20:xx, when the day's 15:00 has passed
        TimeZone.setDefault(new SimpleTimeZone(((20 - (int) (now / 3600000 % 24) + 36) % 24 - 12) * 3600000, "20h"));
        try {
            launchMain(new Intent(app, MainActivity.class));
        } finally {
            // Restored in finally so later tests keep the real zone; the alarm is already set by
            // then.
            TimeZone.setDefault(zone);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // The day's 15:00 has passed locally, so the trigger falls within the next 24 hours.
        assertTrue("next 15:00", reminder.getTriggerAtMs() > now && reminder.getTriggerAtMs() < now + AlarmManager.INTERVAL_DAY);
        alarms.fireAlarm(reminder);
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no locked app, firing the alarm posts notification id 1.
        assertNotNull(shadowOf(nm).getNotification(1));

        nm.cancelAll();
        OpenHelperManager.getHelper(app, DatabaseHelper.class).getAppInfoDao().create(new AppInfo("com.bank", "Bank", true));
        OpenHelperManager.releaseHelper();
        // Sending the alarm's PendingIntent again, now with a locked app stored, posts nothing.
        reminder.operation.send();
        idle();
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void bootRestartsLockingOnceSetUp() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Before setup, boot starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        setUpDone(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(AppLockService.class.getName(), cls(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void newInstallIsOfferedWithPrefOnly() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.game";
        pi.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(pi);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game"));
        // declared for it, but Robolectric sends only data-less broadcasts to manifest receivers
        assertEquals(PackageAddedReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        // The receiver is called directly, with the intent that carries the package URI.
        PackageAddedReceiver receiver = new PackageAddedReceiver();

        receiver.onReceive(app, added);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        new PrefUtils(app).put(R.string.pref_key_notify_new_install, true).apply();
        // With the pref on, a replacing install is still ignored.
        receiver.onReceive(app, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        receiver.onReceive(app, added);
        // A fresh install gets a notice titled with the app's label, and tapping it opens the app
        // list.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Game was installed", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(AppListActivity.class.getName(), cls(shadowOf(n.contentIntent).getSavedIntent()));
    }
}
