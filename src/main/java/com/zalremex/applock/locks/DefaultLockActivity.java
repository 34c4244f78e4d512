/*
 * Onboarding screen that lists default apps to lock and lets the user reach the main screen only
 * with usage access. The adapter's loading phases arrive through the OnEventListener callbacks,
 * which swap the progress bar for the list and button. Pressing the button with usage access
 * stores four default-on preferences, flags first open, starts MainActivity, restarts
 * AppLockService and finishes. Without usage access, a dialog sends the user to usage-access
 * settings, and onActivityResult repeats those steps once access is detected. The overlay
 * permission is requested at creation when missing, and again whenever the hint overlay cannot be
 * added.
 */
package com.zalremex.applock.locks;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.adapter.DefaultApplistAdapter;
import com.zalremex.applock.adapter.OnEventListener;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class DefaultLockActivity extends AppCompatActivity implements OnEventListener{

    private static final String TAG = DefaultLockActivity.class.getSimpleName();
    /**
     * Request code for the usage-access settings screen; onActivityResult completes onboarding for
     * it once access is detected.
     */
    public static final int REQUEST_CODE = 1010;
    /**
     * Request code for the overlay settings screens; the result for it is only logged.
     */
    public static final int REQUEST_CODE_OVERLAY = 10121;
    RecyclerView defaultApplistRecyclerView;
    Button defaultLockApp;
    ProgressBar progressBar;
    boolean isOpenSetting;
    /**
     * Created lazily by getHelper and released in onDestroy; null means no helper is held.
     */
    private DatabaseHelper databaseHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_lock);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        defaultApplistRecyclerView = (RecyclerView) findViewById(R.id.default_app_list_recycler_view);
        defaultLockApp = (Button) findViewById(R.id.default_lock_app);

        Log.i(TAG, "onCreate: ");
        defaultApplistRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        defaultApplistRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets this activity as both context and OnEventListener, along with the
        // helper, which getHelper creates at this point.
        DefaultApplistAdapter defaultAppListAdapter = new DefaultApplistAdapter(this, this, getHelper());
        defaultApplistRecyclerView.setAdapter(defaultAppListAdapter);

        // Passing false shows the overlay dialog only when the permission is missing.
        checkDrawOverlayPermission(this, false);

        defaultLockApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Usage access is checked on every press, since it may have been granted or
                // revoked in settings since the last check.
                if (checkUsageStatsPermission(DefaultLockActivity.this)) {

                    PrefUtils prefUtils = new PrefUtils(DefaultLockActivity.this);
                    // Each put is applied on its own. Together they switch on vibration, break-in
                    // alerts, new-install notices and the default-apps marker.
                    prefUtils.put(R.string.pref_key_vibrate, true).apply();
                    prefUtils.put(R.string.pref_key_break_in_alert, true).apply();
                    prefUtils.put(R.string.pref_key_notify_new_install, true).apply();
                    prefUtils.put(R.string.pref_default_apps, true).apply();

                    Intent intent = new Intent(DefaultLockActivity.this, MainActivity.class);
                    Utility.IsOpenFirstTime = true;
                    startActivity(intent);
                    // Here the service restarts after MainActivity is started; in onActivityResult
                    // the restart comes first.
                    AppLockService.restart(DefaultLockActivity.this);
                    finish();

                } else {
                    getUsagePermission();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from usage-access settings completes onboarding only if access is now
        // reported; otherwise the screen stays and the button can be pressed again.
        if (requestCode == REQUEST_CODE) {
            if (checkUsageStatsPermission(this)) {
                AppLockService.restart(this);

                PrefUtils prefUtils = new PrefUtils(this);
                prefUtils.put(R.string.pref_key_vibrate, true).apply();
                prefUtils.put(R.string.pref_key_break_in_alert, true).apply();
                prefUtils.put(R.string.pref_key_notify_new_install, true).apply();
                prefUtils.put(R.string.pref_default_apps, true).apply();

                Intent intent = new Intent(this, MainActivity.class);
                Utility.IsOpenFirstTime = true;
                startActivity(intent);
                finish();

            }
        }

        // The overlay result is only logged; nothing on this screen changes whether or not it was
        // granted.
        if (requestCode == REQUEST_CODE_OVERLAY) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (MainActivity.canDrawOverlayViews(getApplicationContext())) {
                    Log.i("TAG", "onActivityResult: ");
                }
            }

        }

    }

    /**
     * On Lollipop and later, shows the usage-access dialog when access is missing; on older
     * versions it does nothing.
     */
    public void getUsagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Log.i(TAG, "onCreate: " + checkUsageStatsPermission(DefaultLockActivity.this) + "--");

            if (!checkUsageStatsPermission(DefaultLockActivity.this)) {
                new AlertDialog.Builder(this)
                        .setIcon(R.mipmap.ic_launcher).setMessage(R.string.app_permission_usage_alert)
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton("PERMIT", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isOpenSetting = true;

                                try {
                                    Log.i(TAG, "onClick: Usage permission");
                                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    // The settings screen is started first, so the hint overlay
                                    // added below is drawn above it.
                                    startActivityForResult(intent, REQUEST_CODE);

                                    try {

                                        // A hint layout is added as a system overlay and removed
                                        // 4000 ms (4 seconds) later. If adding it throws, for
                                        // example without overlay permission, the overlay dialog
                                        // is forced open with isShowPopup set to true.
                                        final View overlayView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_usage_permission, null);

                                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                        windowManager.addView(overlayView, params);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // removeView throws IllegalArgumentException when
                                                    // the view is no longer attached; here that is only
                                                    // logged.
                                                    windowManager.removeView(overlayView);
                                                } catch (IllegalArgumentException ex) {

                                                    Log.e(TAG, "run: error while remove view " + ex.getMessage());
                                                }
                                            }
                                        }, 4000);
                                    } catch (Exception ex) {
                                        checkDrawOverlayPermission(DefaultLockActivity.this, true);
                                        Log.e(TAG, "--getUsagePermission" + ex.getMessage());
                                    }
                                    dialog.dismiss();
                                } catch (ActivityNotFoundException e) {
                                    // When no usage-access screen exists, general settings open
                                    // instead under the same request code, with the same timed
                                    // hint overlay.
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE);
                                    try {

                                        final View overlayView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_usage_permission, null);

                                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                        windowManager.addView(overlayView, params);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                windowManager.removeView(overlayView);
                                            }
                                        }, 4000);
                                    } catch (Exception ex) {
                                        checkDrawOverlayPermission(DefaultLockActivity.this, true);
                                        Log.e(TAG, "--getUsagePermission" + ex.getMessage());
                                    }
                                } catch (Exception e) {
                                    // Any other failure while opening settings is only logged.
                                    Log.e(TAG, "startActivity exception ACTION_USAGE_ACCESS_SETTINGS" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }).setCancelable(false).show();
            }
        }
    }

    /**
     * Infers usage access from whether daily stats come back non-empty; before Lollipop it always
     * returns true. For example, with access denied, queryUsageStats returns an empty list and the
     * result is false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean checkUsageStatsPermission(Context context) {
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
            // The range from 0 to now covers every retained daily bucket, so any recorded use
            // counts as granted.
            List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            if (stats.isEmpty()) {
                granted = false;
            } else {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * OnEventListener callback that ends the loading state set by startLoading, revealing the list
     * and button.
     */
    @Override
    public void onLoadComplete() {

        progressBar.setVisibility(View.GONE);
        defaultApplistRecyclerView.setVisibility(View.VISIBLE);
        defaultLockApp.setVisibility(View.VISIBLE);
    }

    /**
     * This screen shows no locked-app state, so the callback does nothing.
     */
    @Override
    public void onDirtyStateChanged(boolean isAnyAppLocked) {

    }

    /**
     * Hides the list and the button so the user cannot proceed while the list loads.
     */
    @Override
    public void startLoading() {

        progressBar.setVisibility(View.VISIBLE);
        defaultApplistRecyclerView.setVisibility(View.GONE);
        defaultLockApp.setVisibility(View.GONE);
    }

    /**
     * Created on first use through OpenHelperManager; the helper obtained here is released once in
     * onDestroy.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check skips release when no helper was obtained, and clearing the field keeps a
        // later call from releasing twice.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Shows the overlay dialog when the permission is missing or isShowPopup is true. For example,
     * with the permission granted, false shows nothing while true still shows the dialog.
     */
    public void checkDrawOverlayPermission(final Context context, boolean isShowPopup) {

        if (!MainActivity.canDrawOverlayViews(context) || isShowPopup) {


            new AlertDialog.Builder(DefaultLockActivity.this)
                    .setIcon(R.mipmap.ic_launcher).setMessage(R.string.app_permission_overlay_alert)
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {

                                // First tries the system overlay-permission screen for this
                                // package; its result returns under REQUEST_CODE_OVERLAY.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getApplicationContext().getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                                dialog.dismiss();

                            } catch (ActivityNotFoundException ex) {

                                try {
                                    // Falls back to this app's details page, and then to general
                                    // settings with request code 0, which onActivityResult
                                    // ignores.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                                } catch (Exception e) {
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                }

                            }
                        }
                    }).setCancelable(false).show();


        }

    }

}
