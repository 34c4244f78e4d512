/*
 * Robolectric tests for the settings screen and for dial-to-launch through OutgoingCallReceiver.
 * Each switch must save its own preference. Turning custom call on disables the launcher alias,
 * and turning it off enables it again. dial() replays the system's ordered outgoing-call broadcast
 * and returns the final result data, where null means a receiver cancelled the call. ISFROMAPP and
 * StoreBilling are static, so they are reset around each test.
 */
package com.zalremex.applock;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.zalremex.applock.inappbilling.InAppBilling;
import com.zalremex.applock.locks.CustomCallTutorialActivity;
import com.zalremex.applock.locks.SettingsActivity;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.billing.StoreBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utility.ISFROMAPP = false;
        StoreBilling.reset();
    }

    @After
    public void tearDown() {
        StoreBilling.reset();
    }

    @Test
    public void switchesKeepTheirPrefsAndCustomCallHidesTheLauncherIcon() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // switches and keys are parallel arrays: tapping switch i, which starts off on fresh
        // preferences, must store true under key i.
        int[] switches = {R.id.vibrationSwitch, R.id.notificationSwitch, R.id.breakinalertSwitch,
                R.id.notifyNewInstallSwitch, R.id.customCallSwitch};
        int[] keys = {R.string.pref_key_vibrate, R.string.pref_key_show_notification, R.string.pref_key_break_in_alert,
                R.string.pref_key_notify_new_install, R.string.pref_key_dial_launch};
        for (int i = 0; i < switches.length; i++) {
            tap(settings.findViewById(switches[i]));
            assertTrue(new PrefUtils(app).getBoolean(keys[i], false));
        }
        // With custom call on, this launcher alias is disabled, which hides the icon.
        ComponentName alias = new ComponentName(app, "com.zalremex.applock.MainActivityAlias");
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));

        tap(settings.findViewById(R.id.customCallSwitch));
        assertFalse(new PrefUtils(app).getBoolean(R.string.pref_key_dial_launch, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
    }

    @Test
    public void dialLaunchOpensMainOnlyForTheLaunchNumber() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        tap(settings.findViewById(R.id.customCallSwitch));

        // The launch number comes back as null, meaning the call is cancelled. MainActivity starts
        // with NEW_TASK, which Android requires when a non-activity context starts an activity.
        assertNull(dial("#1234"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any other number passes through unchanged and starts nothing.
        assertEquals("5551234", dial("5551234"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tryItDialOpensMainWithTheSwitchOff() {
        // The switch is still off in this test, so MainActivity can open only because the tutorial
        // set ISFROMAPP before starting the dial.
        CustomCallTutorialActivity tutorial = Robolectric.setupActivity(CustomCallTutorialActivity.class);
        tutorial.findViewById(R.id.tryItBtn).performClick();
        Intent dialIntent = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialIntent.getAction());

        // The number comes from the dial intent's tel URI, so it has to equal the receiver's
        // launch number.
        assertNull(dial(dialIntent.getData().getSchemeSpecificPart()));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Utility.ISFROMAPP);
        // the flag served that dial only
        assertEquals("#1234", dial("#1234"));
    }

    @Test
    public void removeAdsHidesAdsWhenTheStoreAlreadyOwnsIt() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        View ad = settings.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The SKU is owned before the click, so tapping remove ads picks up the existing purchase:
        // the flag is saved and the ad hidden.
        StoreBilling.markPurchased(InAppBilling.SKU_REMOVE_ADS);

        settings.findViewById(R.id.removeAds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new PrefUtils(app).getBoolean(R.string.pref_is_purchased, false));
        assertEquals(View.GONE, ad.getVisibility());
    }

    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** Dials as the system does; returns the number left to call, null when cancelled. */
    private String dial(String number) {
        // The sentinel remains only if the final receiver never runs, which tells a failed
        // delivery apart from a cancelled call (null).
        final String[] result = {"not delivered"};
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // The number is also the initial result data, as the system sets it. Each ordered receiver
        // may change it, and this final receiver reads what is left.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcast delivery runs on the main looper, so it is drained before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
