/*
 * Main screen of an app-locking app. It first sends the user through setup screens until a
 * password, a security email and the default-apps step exist, then shows six tiles that open the
 * feature screens, a navigation drawer and an ad view. It binds to AppLockService without creating
 * it and rebuilds the drawer adapter once the binder arrives. A broadcast receiver and the options
 * menu keep the toolbar lock icon in step with whether that service runs. The flags isOpenSetting,
 * isOpenDialog and Utility.IsOpenAd decide whether leaving the screen kills the whole process.
 * Locked-app counts come from the ORMLite DAO; when none are locked, a daily reminder notification
 * is scheduled.
 */
package com.zalremex.applock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalremex.applock.adapter.DrawerAdapter;
import com.zalremex.applock.data.AppInfo;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.gallery.GalleryActivity;
import com.zalremex.applock.inappbilling.ADRefresh;
import com.zalremex.applock.inappbilling.InAppBilling;
import com.zalremex.applock.locks.AppListActivity;
import com.zalremex.applock.locks.AppLockService;
import com.zalremex.applock.locks.BreakInAlertActivity;
import com.zalremex.applock.locks.ChooseThemeActivity;
import com.zalremex.applock.locks.DefaultLockActivity;
import com.zalremex.applock.locks.LockActivity;
import com.zalremex.applock.locks.LockService;
import com.zalremex.applock.locks.SaveEmailAddress;
import com.zalremex.applock.locks.SettingsActivity;
import com.zalremex.applock.model.NavDrawerItem;
import com.zalremex.applock.receiver.AlarmReceiver;
import com.zalremex.applock.receiver.BackupIntentService;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as click listener for the six tile layouts. It also passes itself to InAppBilling as its
 * ADRefresh callback, so refreshAds is reachable from outside this class.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,ADRefresh {

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    private RecyclerView mDrawerList;
    /**
     * Static handle to the latest instance, assigned in onPostCreate and returned by getContext.
     * It stays null until the first onPostCreate has run.
     */
    public static Context mContext;
    private static final String TAG = MainActivity.class.getSimpleName();
    private DatabaseHelper databaseHelper = null;
    /**
     * Request code shared by the overlay-permission and usage-access settings screens, so
     * onActivityResult can recheck overlay access when either returns.
     */
    public final static int REQUEST_CODE = 10101;
    Dao<AppInfo, Integer> appInfoDao;
    RelativeLayout appsLayout, photoLayout, breakInAlertLayout, themesLayout, videoLayout, settingsLayout;
    /**
     * Set to true before sending the user to a settings screen or permission prompt. While true,
     * onUserLeaveHint does not call System.exit. No line shown here sets it back to false.
     */
    private Boolean isOpenSetting = false;
    /**
     * Becomes true only through setOpenDialog, and then has the same effect on onUserLeaveHint as
     * isOpenSetting.
     */
    boolean isOpenDialog = false;
    PrefUtils prefUtils;
    String versionName;

    /**
     * Filled with five entries by addItems and handed to every DrawerAdapter built here.
     */
    ArrayList<NavDrawerItem> mNavItems = new ArrayList<NavDrawerItem>();
    private TextView txtEmail;
    NativeExpressAdView mAdView;
    InAppBilling inAppBilling;

    private IntentFilter mFilter;
    private BroadcastReceiver mReceiver;
    /**
     * Moves from NOT_BOUND to BINDING in initializeControls, then to BOUND in onServiceConnected.
     * onDestroy unbinds whenever it is not NOT_BOUND, which includes a bind still pending.
     */
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;
    private AppLockService mAppLockService;
    /**
     * Assigned in onCreateOptionsMenu. Until then it is null, so ServiceStateReceiver checks it
     * before touching the lock icon.
     */
    Menu menu;

    /**
     * Receives the AppLockService binder. Both callbacks run on the main thread, after the
     * bindService call in initializeControls has returned.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            try {

                Log.v("TAG", "onServiceConnected");

                Log.v("TAG", "Service bound (mServiceState=" + String.valueOf(mServiceState) + ")");

                // The cast assumes the service returns its LocalBinder. A ClassCastException, or
                // any other failure here, is only logged, and the state then stays BINDING.
                AppLockService.LocalBinder b = (AppLockService.LocalBinder) binder;
                mAppLockService = b.getInstance();
                mServiceState = LockService.ServiceState.BOUND;
                // Replaces the adapter set in initializeControls. That one was built while
                // mAppLockService was still null, because binding completes asynchronously.
                mDrawerList.setAdapter(new DrawerAdapter(mNavItems, MainActivity.this, mAppLockService, mServiceState, inAppBilling));
            } catch (Exception ex) {
                Log.e(TAG, "mconnection failed" + ex.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            Log.v("TAG", "Unbound service (mServiceState=" + String.valueOf(mServiceState) + ")");
            // Only the state flag is reset. mAppLockService and the current adapter keep the old
            // service reference.
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    };

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // The receiver is registered before anything else so icon updates are caught from the
            // start. onDestroy unregisters it.
            mReceiver = new ServiceStateReceiver();
            mFilter = new IntentFilter();
            mFilter.addCategory("category_state_events");
            mFilter.addAction("broadcast_service_started");
            mFilter.addAction("broadcast_service_stopped");
            registerReceiver(mReceiver, mFilter);
            initializeControls();
        }catch ( Exception e){
            Log.e(TAG, "onCreate: "+e.getMessage() );
        }
    }

    private void initializeControls() {
        prefUtils = new PrefUtils(MainActivity.this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        // The email label is filled only when a security email has been saved.
        if (prefUtils.getString(R.string.pref_key_security_email) != null) {
            txtEmail.setText(prefUtils.getString(R.string.pref_key_security_email));
            Log.i(TAG, "onCreate: securityEmail=>" + txtEmail.getText());
        }
        mDrawerList = (RecyclerView) findViewById(R.id.left_drawer);
        mDrawerList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(layoutManager);

        mToolbar = (Toolbar) findViewById(R.id.custom_toolbar);
        setSupportActionBar(mToolbar);

        this.mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        addItems();
        // A fresh instance always starts as NOT_BOUND, so this block runs once per creation. Flags
        // of 0 mean the bind does not create the service; onServiceConnected fires only while the
        // service exists.
        if (mServiceState == LockService.ServiceState.NOT_BOUND) {
            Intent i = new Intent(this, AppLockService.class);
            Log.v("TAG", "Binding service (mServiceState=" + mServiceState + ")");
            mServiceState = LockService.ServiceState.BINDING;
            bindService(i, mConnection, 0);
        }

        // In app billing initialization
        inAppBilling = new InAppBilling(MainActivity.this, getResources().getString(R.string.base64_key), this);

        // mAppLockService is normally still null here, and mServiceState is BINDING.
        // onServiceConnected swaps in a new adapter once the binder arrives.
        DrawerAdapter drawerAdapter = new DrawerAdapter(mNavItems, MainActivity.this, mAppLockService, mServiceState, inAppBilling);
        mDrawerList.setAdapter(drawerAdapter);
        getSupportActionBar().setTitle("");

        //Admob banner Ad load
        mAdView = (NativeExpressAdView) findViewById(R.id.adView);
        // prefUtils and mAdView must be assigned before this call, because refreshAds reads both.
        refreshAds();


        mDrawerToggle.syncState();

        //Register new email address and device id
        if ((!prefUtils.getBoolean(R.string.pref_is_registered, false) || !prefUtils.getString(R.string.pref_device_id)
                .equals(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))) && Utility.isNetworkAvailable(MainActivity.this)) {

            SaveEmailAddress saveEmailAddress = new SaveEmailAddress(MainActivity.this, prefUtils.getString(R.string.pref_key_security_email));
            saveEmailAddress.execute();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The tile layouts are looked up only after onCreate has finished. This is also where the
        // static mContext is assigned.
        appsLayout = (RelativeLayout) findViewById(R.id.appsLayout);
        photoLayout = (RelativeLayout) findViewById(R.id.photoLayout);
        breakInAlertLayout = (RelativeLayout) findViewById(R.id.breakInAlertLayout);
        themesLayout = (RelativeLayout) findViewById(R.id.themesLayout);
        videoLayout = (RelativeLayout) findViewById(R.id.videoLayout);
        settingsLayout = (RelativeLayout) findViewById(R.id.settingsLayout);


        appsLayout.setOnClickListener(this);
        photoLayout.setOnClickListener(this);
        breakInAlertLayout.setOnClickListener(this);
        themesLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        settingsLayout.setOnClickListener(this);

        mContext = MainActivity.this;
    }

    /**
     * Below Lollipop this always returns true. From API 24 upward it uses
     * Settings.canDrawOverlays; on API 21 to 23 it uses the reflective AppOps check. For example,
     * API 23 fails the "> M" test and takes the reflection path. A NoSuchMethodError from the
     * platform call also falls back to reflection.
     */
    public static boolean canDrawOverlayViews(Context con) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                return Settings.canDrawOverlays(con);
            } else {
                return canDrawOverlaysUsingReflection(con);
            }
        } catch (NoSuchMethodError e) {
            return canDrawOverlaysUsingReflection(con);
        }
    }

    /**
     * Calls AppOpsManager.checkOp by reflection with the calling uid and this app's package name.
     * It reports true only for MODE_ALLOWED. Any reflection or invocation error yields false.
     */
    public static boolean canDrawOverlaysUsingReflection(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            //AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
            int mode = (int) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});
            return (AppOpsManager.MODE_ALLOWED == mode);
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Shows a non-cancelable prompt when overlays are not allowed, or whenever isShowPopup is
     * true. The dialog is built on this activity; the context argument is used only for the
     * permission check. OK tries the overlay-permission screen, then the app-details screen, then
     * general settings.
     */
    public void checkDrawOverlayPermission(Context context, boolean isShowPopup) {
        if (!canDrawOverlayViews(context) || isShowPopup) {
            new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setMessage(R.string.app_permission_overlay_alert)
                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        // Using REQUEST_CODE makes onActivityResult recheck overlay access when
                        // the user comes back.
                        startActivityForResult(intent, REQUEST_CODE);
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(intent, REQUEST_CODE);
                        } catch (Exception ex) {
                            // Last fallback, started with request code 0, so onActivityResult
                            // ignores its return.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    }

                }
            }).setCancelable(false).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: " + requestCode + "--" + resultCode + "--" + "data" + "--" + Build.VERSION.SDK_INT + "--" + REQUEST_CODE);
        // Acts only on API 23 and up. Once overlays are allowed, the lock service is restarted,
        // for example after the user grants access on the overlay settings screen.
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "onActivityResult: " + requestCode + "--" + resultCode + "--" + "data" + "--" + Build.VERSION.SDK_INT + "--" + REQUEST_CODE + "--");
            if (canDrawOverlayViews(getApplicationContext())) {
                Log.i("TAG", "onActivityResult: ");
                AppLockService.restart(MainActivity.this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        prefUtils = new PrefUtils(MainActivity.this);
        // The three setup gates run in a fixed order: password, then security email, then default
        // apps. Each opens its own screen and finishes this activity, so the rest of onResume runs
        // only after all three are done.
        boolean empty = prefUtils.isCurrentPasswordEmpty();
        if (empty) {
            Intent intent = new Intent(this, LockActivity.class);
            intent.putExtra("ACTION", Utility.ACTION_CREATE);
            startActivity(intent);
            finish();
        } else if (TextUtils.isEmpty(prefUtils.getString(R.string.pref_key_security_email))) {
            Intent intent = new Intent(this, LockActivity.class);
            intent.putExtra("ACTION", "ACTION_SET_EMAIL");
            startActivity(intent);
            finish();
        } else if (!prefUtils.getBoolean(R.string.pref_default_apps, false)) {
            Intent intent = new Intent(this, DefaultLockActivity.class);
            startActivity(intent);
            finish();
        } else {
            Log.i(TAG, "onResume: ");
            // Utility.IsOpenFirstTime is static. While it is false, the else branch runs once and
            // sets it true; every later resume takes this branch.
            if (Utility.IsOpenFirstTime) {
                if (getIntent() != null) {
                    Log.i(TAG, "onPostCreate:" + getIntent().getBooleanExtra(AppLockService.STOP_SERVICE, false) + "--" + getIntent().toString());
                    // The stop request is honoured once. The extra is removed so later resumes
                    // that reuse the same intent do not stop the service again.
                    if (getIntent().getBooleanExtra(AppLockService.STOP_SERVICE, false)) {
                        AppLockService.stop(MainActivity.this);
                        getIntent().removeExtra(AppLockService.STOP_SERVICE);
                    }
                }

                // getUsagePermission checks the permission again itself, so this outer check only
                // saves building the dialog path.
                if (!checkUsageStatsPermission(MainActivity.this)) {
                    getUsagePermission();
                }
                hasPermissions(MainActivity.this);
                try {
                    appInfoDao = getHelper().getAppInfoDao();

                    QueryBuilder<AppInfo, Integer> lockedAppsQB = appInfoDao.queryBuilder();
                    lockedAppsQB.setCountOf(true);
                    // Counts AppInfo rows whose islocked column is true, without loading them. A
                    // count of 0 schedules the reminder; a SQLException only prints its stack
                    // trace.
                    lockedAppsQB.setWhere(lockedAppsQB.where().eq("islocked", true));
                    PreparedQuery<AppInfo> preparedQuery = lockedAppsQB.prepare();
                    Long count = appInfoDao.countOf(preparedQuery);
                    if (count==0) {
                        Log.v("TAG", "Count-->" + count);
                        Notification notification = getNotification();
                        scheduleNotification(notification);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // Runs on the resume where IsOpenFirstTime is false. It requests overlay access if
                // needed and marks isOpenSetting so the trip to settings does not exit the
                // process.
                if (!canDrawOverlayViews(getApplicationContext())) {
                    checkDrawOverlayPermission(getApplicationContext(), false);
                    isOpenSetting = true;
                }
                LockService.showCompare(MainActivity.this, getPackageName());
                Utility.IsOpenFirstTime = true;
            }
            // Admob banner Ad load
            refreshAds();
        }
    }

    @Override
    public void onClick(View view) {
        // Every tile launch adds FLAG_ACTIVITY_NO_USER_ACTION. That keeps onUserLeaveHint from
        // firing on this activity, which would otherwise call System.exit. Photos and videos share
        // GalleryActivity and differ only in the isMediaTypeVideo extra.
        switch (view.getId()) {
            case R.id.appsLayout:
                Intent intent_lockApps = new Intent(MainActivity.this, AppListActivity.class);
                intent_lockApps.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent_lockApps);
                break;
            case R.id.photoLayout:
                Intent intent_photo = new Intent(MainActivity.this, GalleryActivity.class);
                intent_photo.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent_photo.putExtra("isMediaTypeVideo", false);
                startActivity(intent_photo);
                break;
            case R.id.breakInAlertLayout:
                Intent intent_breakInAlert = new Intent(MainActivity.this, BreakInAlertActivity.class);
                intent_breakInAlert.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent_breakInAlert);
                break;
            case R.id.themesLayout:
                Intent intent_themes = new Intent(MainActivity.this, ChooseThemeActivity.class);
                intent_themes.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent_themes);
                break;
            case R.id.videoLayout:
                Intent intent_video = new Intent(MainActivity.this, GalleryActivity.class);
                intent_video.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent_video.putExtra("isMediaTypeVideo", true);
                startActivity(intent_video);
                break;
            case R.id.settingsLayout:
                Intent intent_settings = new Intent(MainActivity.this, SettingsActivity.class);
                intent_settings.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent_settings);
                break;
            default:
                break;
        }
    }

    /**
     * The broadcast PendingIntent always uses request code 0 with FLAG_UPDATE_CURRENT. Each call
     * therefore refers to the same PendingIntent, and AlarmManager replaces its earlier alarm
     * instead of adding another, even though every qualifying resume calls this.
     */
    private void scheduleNotification(Notification notification) {
        Intent notificationIntent = new Intent(MainActivity.this, AlarmReceiver.class);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(AlarmReceiver.NOTIFICATION, notification);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        // Only the hour is changed, so minutes and seconds keep the current time. For example,
        // calling at 16:20 gives 15:20 today, which has passed, so the first alarm is 15:20
        // tomorrow and then repeats daily.
        cal.set(Calendar.HOUR_OF_DAY, 15);
        // Once today's 15:00 has passed, the first reminder is tomorrow's.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DATE, 1);
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Tapping the notification opens MainActivity through a TaskStackBuilder, so the parent stack
     * declared for MainActivity is rebuilt behind it.
     */
    private Notification getNotification() {
        Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MainActivity.this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(MainActivity.this);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("No app is locked.Do you want to lock app?");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Created lazily on first DAO use. onDestroy releases it and clears the field.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        return databaseHelper;
    }

    /**
     * Called when the user leaves by their own action, such as pressing Home. The process is
     * killed unless a settings trip, an ad or a dialog is flagged. IsOpenAd is cleared after every
     * call, so an ad excuses only one departure.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.v("MainActivity", "onUserLeaveHint" + isOpenSetting + "-- IsOpenAd" + Utility.IsOpenAd);
        if (!isOpenSetting && !Utility.IsOpenAd && !isOpenDialog) {
            System.exit(0);
        }
        Utility.IsOpenAd = false;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only when the drawer is already closed does it finish
        // the activity and end the process.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
            System.exit(0);
        }

    }

    @Override
    protected void onDestroy() {
        // A backup is started before teardown. The receiver is unregistered inside try because a
        // failed onCreate may have skipped registering it.
        BackupIntentService.startActionBackup(MainActivity.this);
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (inAppBilling != null) {
            inAppBilling.destroy();
        }

        // Unbinds whenever a bind was attempted, including one still BINDING. It then resets the
        // state so a second teardown does not unbind twice.
        if (mServiceState != LockService.ServiceState.NOT_BOUND) {
            Log.v("TAG", "onDestroy unbinding");
            unbindService(mConnection);
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
        super.onDestroy();

        // The helper is released after super.onDestroy, and only if getHelper ever created it.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Adds the five drawer entries in display order. Each call appends, and only
     * initializeControls calls it.
     */
    private void addItems() {
        mNavItems.add(new NavDrawerItem(getString(R.string.rate), R.mipmap.ic_rate));
        mNavItems.add(new NavDrawerItem(getString(R.string.share), R.mipmap.ic_share));
        mNavItems.add(new NavDrawerItem(getString(R.string.remove_ads), R.mipmap.ic_remove_ads));
        mNavItems.add(new NavDrawerItem(getString(R.string.contact_us), R.mipmap.ic_contact_us));
        mNavItems.add(new NavDrawerItem(getString(R.string.version_info), R.mipmap.ic_version_info));
    }

    /**
     * Public so other components holding this activity can stop onUserLeaveHint from exiting while
     * their dialog is up.
     */
    public void setOpenDialog() {
        isOpenDialog = true;
    }

    @Override
    public void refreshAds() {
        // The MD5 of ANDROID_ID, upper-cased, is only logged and is not added to the ad request.
        String android_id = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        String device_id = Utility.md5(android_id).toUpperCase();
        Log.v("TAG","Device_id-->"+device_id);

        // When no purchase is recorded, the ad view is shown and a fresh ad loaded; otherwise it
        // is hidden.
        if (!prefUtils.getBoolean(R.string.pref_is_purchased, false)) {
            mAdView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only on Lollipop and above, and only when usage access is missing. Here the positive
     * button dismisses and the negative PERMIT button opens the settings screen.
     */
    public void getUsagePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "onCreate: " + checkUsageStatsPermission(MainActivity.this) + "--" + canDrawOverlayViews(getApplicationContext()));
            if (!checkUsageStatsPermission(MainActivity.this)) {
                new AlertDialog.Builder(MainActivity.this).setIcon(R.mipmap.ic_launcher).setMessage(R.string.app_permission_usage_alert)
                        .setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).setNegativeButton("PERMIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set first so that leaving for the settings screen does not trigger
                        // System.exit in onUserLeaveHint.
                        isOpenSetting = true;
                        try {
                            Log.i(TAG, "onClick: Usage permission");
                            Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                            startActivityForResult(intent, REQUEST_CODE);
                            try {
                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                final View oView = layoutInflater.inflate(R.layout.app_usage_permission, null);
                                // A system overlay that takes no focus shows the hint layout above
                                // the settings screen. Adding it needs overlay access, so on
                                // failure the catch shows the overlay-permission prompt with
                                // isShowPopup true.
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                wm.addView(oView, params);
                                // The Handler runs on the main thread and removes the hint after
                                // 4000 ms. oView and wm are final so the Runnable can reach them.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wm.removeView(oView);
                                    }
                                }, 4000);
                            } catch (Exception ex) {
                                checkDrawOverlayPermission(getApplicationContext(), true);
                                Log.e(TAG, "--getUsagePermission" + ex.getMessage());
                            }
                            dialog.dismiss();
                        } catch (ActivityNotFoundException e) {
                            // On devices without the usage-access screen, general settings open
                            // instead and the same temporary hint is shown.
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE);
                            try {
                                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                final View oView = layoutInflater.inflate(R.layout.app_usage_permission, null);
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                                wm.addView(oView, params);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        wm.removeView(oView);
                                    }
                                }, 4000);
                            } catch (Exception ex) {
                                checkDrawOverlayPermission(getApplicationContext(), true);
                                Log.e(TAG, "--getUsagePermission" + ex.getMessage());
                            }
                        } catch (Exception ex) {
                            // Any other failure is only logged, so the user stays here with
                            // isOpenSetting already true.
                            Log.e(TAG, "startActivity exception ACTION_USAGE_ACCESS_SETTINGS" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }).setCancelable(false).show();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean checkUsageStatsPermission(Context context) {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            if (!queryUsageStats.isEmpty()) {
                granted = true;
            }
        } else {
            granted = true;
        }
        return granted;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Permission callback called-------");
    }

    /**
     * Collects whichever of the five listed permissions are not yet granted and requests them in
     * one prompt with request code 1. Below API 23 the list stays empty and nothing is requested.
     * Any request also sets isOpenSetting.
     */
    public void hasPermissions(Context context) {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.RECEIVE_BOOT_COMPLETED};
        ArrayList<String> REMAIN_PERMISSIONS = new ArrayList<>();
        int PERMISSION_ALL = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && PERMISSIONS != null) {
            for (String permission : PERMISSIONS) {
                Log.i(TAG, "hasPermissions: " + permission + "--" + ActivityCompat.checkSelfPermission(context, permission));
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    REMAIN_PERMISSIONS.add(permission);
                }
            }
        }
        if (REMAIN_PERMISSIONS.size() > 0) {
            String[] permission = new String[REMAIN_PERMISSIONS.size()];
            permission = REMAIN_PERMISSIONS.toArray(permission);
            isOpenSetting = true;
            ActivityCompat.requestPermissions(this, permission, PERMISSION_ALL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lock_main, menu);
        this.menu = menu;
        // The icon follows the static AppLockService.isRunning. When the service is not running,
        // the user is also shown an alert through the static context.
        if(AppLockService.isRunning){
            menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_white));
        }else{
            menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_open_white));
            Utility.alertDialog(getContext(), "Applock is not running please start it from Title bar using lock icon.");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the service: it stops it when running and starts it otherwise. The icon itself
        // changes later, when ServiceStateReceiver gets the matching broadcast. Every item returns
        // true.
        switch (item.getItemId()) {
            case R.id.action_lock:
                if(AppLockService.isRunning){
                    AppLockService.stop(MainActivity.this);
                }else {
                    Intent intent = new Intent(getApplicationContext() , AppLockService.class);
                    startService(intent);
                }

                break;
        }

        return true;
    }

    /**
     * Updates the lock icon from service broadcasts. "broadcast_service_started" shows the closed
     * lock; any other action that passes the filter, which here can only be the stopped action,
     * shows the open lock. Broadcasts that arrive before the menu exists are ignored.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity", "Received broadcast (action=" + intent.getAction());

            if(menu != null){
                if(intent.getAction().equals("broadcast_service_started")){
                    menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_white));
                }else{
                    menu.findItem(R.id.action_lock).setIcon(getResources().getDrawable(R.drawable.ic_lock_open_white));
                }
            }


        }
    }

}
