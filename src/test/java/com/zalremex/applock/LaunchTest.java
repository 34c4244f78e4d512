/*
 * Follows the app's launcher entry the way a home screen would, ending on the first real screen.
 * launchFromHome resolves the LAUNCHER activity, builds its targetActivity (the entry is an alias)
 * with the launch intent, then builds the activity that screen starts next, using that same
 * intent; AppStart reuses this helper. The test checks that with fresh preferences the launch
 * lands on the lock screen in create mode.
 */
package com.zalremex.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.zalremex.applock.locks.LockActivity;
import com.zalremex.applock.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches the app as a home screen does, through its launcher entry, and returns the screen that opens. */
    static Activity launchFromHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Takes the first match. setPackage keeps other apps' launcher entries out of the query.
        ActivityInfo entry = context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(context, entry.name);
        Activity main = Robolectric.buildActivity(Class.forName(entry.targetActivity).asSubclass(Activity.class), intent)
                .setup().get();
        // Follows exactly one hop. The next screen is built with the intent that started it, so
        // its extras, such as ACTION, can be read.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    @Test
    public void freshInstallOpensCreatePassword() throws Exception {
        Activity screen = launchFromHome();
        assertEquals(LockActivity.class, screen.getClass());
        assertEquals(Utility.ACTION_CREATE, screen.getIntent().getStringExtra("ACTION"));
    }
}
