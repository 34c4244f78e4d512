/*
 * Tests the two lists that choose which launcher apps are locked: the first-run list in
 * DefaultLockActivity and the list opened from MainActivity's apps tile. setUp() registers two
 * launcher apps in the shadow package manager and runs AsyncTasks inline, so lists fill at once.
 * list() lays a RecyclerView out so its rows exist, and isLocked() reads the stored lock flag back
 * from the OrmLite database. MainActivity is started through AppLockServiceTest's helpers, which
 * mark setup as finished first.
 */
package com.zalremex.applock.locks;

import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.data.AppInfo;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.*;
import static com.zalremex.applock.locks.AppLockServiceTest.cls;
import static com.zalremex.applock.locks.AppLockServiceTest.idle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Overlay drawing is granted for every test here.
        ShadowSettings.setCanDrawOverlays(true);
        addLauncherApp("com.notes", "Notes");
        addLauncherApp("com.bank", "Bank");
    }

    @After
    public void tearDown() {
        Utility.IsOpenFirstTime = false;
        // Clears OrmLite's static helper so the next test gets a new one.
        OpenHelperManager.setHelper(null);
    }

    private void addLauncherApp(String packageName, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = packageName;
        ri.activityInfo.name = packageName + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    /**
     * Reads the first AppInfo row stored for the package, so it throws if the list never stored
     * one.
     */
    static boolean isLocked(Context context, String packageName) throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        AppInfo row = helper.getAppInfoDao().queryForEq("packageName", packageName).get(0);
        OpenHelperManager.releaseHelper();
        return row.islocked;
    }

    private static RecyclerView list(View root, int id) {
        idle();
        RecyclerView rv = (RecyclerView) root.findViewById(id);
        // A fixed 480 by 1600 measure and layout creates the row views that getChildAt() returns.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.app_name)).getText().toString();
    }

    @Test
    public void firstRunListStoresLocksAndStartsLockingWithUsageAccess() throws Exception {
        DefaultLockActivity activity = Robolectric.buildActivity(DefaultLockActivity.class).setup().get();
        RecyclerView rv = list(activity.getWindow().getDecorView(), R.id.default_app_list_recycler_view);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Bank comes first although Notes was registered first, so rows are sorted by label.
        assertEquals("Bank", label(rv.getChildAt(0)));
        assertEquals("Notes", label(rv.getChildAt(1)));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // The switch writes the lock to the database straight away, for this row only.
        rv.getChildAt(0).findViewById(R.id.app_lock_switch).performClick();
        assertTrue(isLocked(app, "com.bank"));
        assertFalse(isLocked(app, "com.notes"));

        PrefUtils prefs = new PrefUtils(app);
        activity.findViewById(R.id.default_lock_app).performClick();
        // Without usage access the button only shows the permission dialog: nothing is saved and
        // no service starts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_permission_usage_alert), shadowOf(dialog).getMessage().toString());
        assertFalse(prefs.getBoolean(R.string.pref_default_apps, false));
        assertNull(shadowOf(app).getNextStartedService());

        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // With a usage record present for Bank, the same press goes through.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.bank").setFirstTimeStamp(1).setLastTimeStamp(2).build());
        activity.findViewById(R.id.default_lock_app).performClick();
        // Now the first run is marked done, new-install notices are turned on, MainActivity opens,
        // the lock service starts and this screen closes.
        assertTrue(prefs.getBoolean(R.string.pref_default_apps, false));
        assertTrue(prefs.getBoolean(R.string.pref_key_notify_new_install, false));
        assertEquals(MainActivity.class.getName(), cls(shadowOf(app).getNextStartedActivity()));
        assertEquals(AppLockService.class.getName(), cls(shadowOf(app).getNextStartedService()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsTileListLocksAndUnlocks() throws Exception {
        MainActivity main = AppLockServiceTest.launchMain(new Intent(app, MainActivity.class));
        while (shadowOf(app).getNextStartedActivity() != null) ; // the lock screen opened on start
        main.findViewById(R.id.appsLayout).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), cls(next));

        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, next).setup().get();
        RecyclerView rv = list(activity.getWindow().getDecorView(), R.id.app_list_recycler_view);
        View bank = rv.getChildAt(0);
        // Tapping a row toggles its lock; two taps return it to unlocked.
        bank.performClick();
        assertTrue(isLocked(app, "com.bank"));
        bank.performClick();
        assertFalse(isLocked(app, "com.bank"));
    }
}
