/*
 * Robolectric tests for the dashboard. They cover tile and drawer navigation, the drawer's rate,
 * share, mail and version rows, and the remove-ads purchase flow. setUp stores a password, an
 * email and default-apps so the dashboard opens as for a configured user. It also sets
 * IsOpenFirstTime, resets StoreBilling and removes the network, then builds the activity and
 * clears every intent it started at launch. tearDown destroys the screen and resets the static
 * flags and billing state, because statics outlive each test.
 */
package com.zalremex.applock;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zalremex.applock.gallery.GalleryActivity;
import com.zalremex.applock.inappbilling.InAppBilling;
import com.zalremex.applock.locks.AppListActivity;
import com.zalremex.applock.locks.AppLockService;
import com.zalremex.applock.locks.BreakInAlertActivity;
import com.zalremex.applock.locks.ChooseThemeActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.billing.StoreBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new PrefUtils(app).put(R.string.pref_key_password, "1234").put(R.string.pref_key_security_email, "me@example.com")
                .put(R.string.pref_default_apps, true).apply();
        Utility.IsOpenFirstTime = true;
        StoreBilling.reset();
        // offline: MainActivity does not try to register the device
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Running posted work and then popping every started intent empties the queue, so each
        // test sees only the intents its own clicks cause.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    @After
    public void tearDown() {
        controller.destroy();
        StoreBilling.reset();
        // These are statics on Utility, so without this reset they would leak into later tests in
        // the same process.
        Utility.IsOpenFirstTime = false;
        Utility.IsOpenAd = false;
    }

    @Test
    public void dashboardTilesOpenTheirScreensAndDrawerShowsEmail() {
        assertEquals("me@example.com", ((TextView) main.findViewById(R.id.txtEmail)).getText().toString());
        // tiles and screens are parallel arrays: tile i must open screen i. Photos and videos
        // share GalleryActivity and differ only in the isMediaTypeVideo extra checked below.
        int[] tiles = {R.id.appsLayout, R.id.photoLayout, R.id.breakInAlertLayout, R.id.themesLayout, R.id.videoLayout, R.id.settingsLayout};
        Class<?>[] screens = {AppListActivity.class, GalleryActivity.class, BreakInAlertActivity.class,
                ChooseThemeActivity.class, GalleryActivity.class, SettingsActivity.class};
        ShadowActivity shadow = shadowOf(main);
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (screens[i] == GalleryActivity.class) {
                assertEquals(tiles[i] == R.id.videoLayout, started.getBooleanExtra("isMediaTypeVideo", false));
            }
        }

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // false skips the animation, so the drawer is already open when back is pressed.
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        assertFalse("back with the drawer open only closes it", main.isFinishing());
    }

    @Test
    public void drawerRowsRateShareMailAndVersion() throws Exception {
        final String[] unlocked = {null};
        // An anonymous subclass records the package passed to unlockApp. Its binder is served in
        // place of a running service.
        AppLockService lockService = new AppLockService() {
            @Override
            public void unlockApp(String packageName) {
                unlocked[0] = packageName;
            }
        };
        // The setUp screen is destroyed and rebuilt so the new activity binds to this binder.
        controller.destroy();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppLockService.class), lockService.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.left_drawer);
        assertEquals(5, drawer.getAdapter().getItemCount());
        ShadowActivity shadow = shadowOf(main);

        clickRow(drawer, 0);
        assertEquals("market://details?id=" + app.getPackageName(), shadow.getNextStartedActivity().getDataString());
        // Rating also hands the store's package to unlockApp and sets Utility.IsOpenAd.
        assertEquals("com.android.vending", unlocked[0]);
        assertTrue(Utility.IsOpenAd);

        clickRow(drawer, 1);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        // Row 2 (remove ads) is skipped here; it has its own test.
        clickRow(drawer, 3);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.gmail_email), mail.getDataString());

        clickRow(drawer, 4);
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version row shows an alert built from the version_text format and the installed
        // versionName.
        assertEquals(main.getString(R.string.version_text, versionName),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void removeAdsUnpaidKeepsAdsUntilTheStoreReportsItBought() {
        View ad = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // StoreBilling has not completed this purchase, so a toast reports it and the ad stays.
        clickRow((RecyclerView) main.findViewById(R.id.left_drawer), 2);
        assertEquals(main.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertFalse(new PrefUtils(app).getBoolean(R.string.pref_is_purchased, false));

        // Once the store reports the SKU as bought and posted work runs, the purchase flag is
        // saved and the ad hidden, with no further click.
        StoreBilling.markPurchased(InAppBilling.SKU_REMOVE_ADS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new PrefUtils(app).getBoolean(R.string.pref_is_purchased, false));
        assertEquals(View.GONE, ad.getVisibility());
    }

    private static void clickRow(RecyclerView list, int position) {
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null.
        // Posted work is run afterwards so the click's effects are visible.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
