/*
 * Settings screen for the lock app: each switch is seeded from stored preferences and writes its
 * key back when the user touches it. The text rows launch password change, security email, the
 * dial tutorial, a feedback email, sharing, and an in-app purchase to remove ads.
 * initializeControls wires everything after the layout is set, and it calls refreshAds first
 * because that call creates the prefs object the later reads use. The activity binds to an already
 * running AppLockService, and the purchase row uses it to unlock a package. Leaving the screen
 * through user action ends the whole process.
 */
package com.zalremex.applock.locks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalremex.applock.R;
import com.zalremex.applock.inappbilling.ADRefresh;
import com.zalremex.applock.inappbilling.InAppBilling;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class SettingsActivity extends AppCompatActivity implements ADRefresh {
    static String TAG = SettingsActivity.class.getSimpleName();

    SwitchCompat vibrationSwitch,notificationSwitch,isFingerprintEnable,customCallSwitch, breakinalertSwitch,notifyNewInstallSwitch;
    TextView changePwd, removeAds, updateSecurityEmail, shareWithFriendsText, customCallText, feedbackText, versionInfoText;
    String versionName;
    PrefUtils prefs;

    NativeExpressAdView mAdView;
    private Boolean hideIcon, showNotification,customCall,vibration,isNotifyNewInstall;
    /**
     * Binding state moves to BINDING before bindService, to BOUND in onServiceConnected, and back
     * to NOT_BOUND on disconnect or in onDestroy; onDestroy unbinds only when the state is not
     * NOT_BOUND.
     */
    private LockService.ServiceState mServiceState = LockService.ServiceState.NOT_BOUND;
    private AppLockService mAppLockService;
    InAppBilling inAppBilling;
    /**
     * Set when the purchase flow opens, so that onUserLeaveHint does not kill the process while
     * the billing UI is in front.
     */
    public boolean isOpenDialog = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.setting_background)));
        initializeControls();
    }


    private void initializeControls() {
        changePwd = (TextView) findViewById(R.id.changePwd);
        updateSecurityEmail = (TextView) findViewById(R.id.updateSecurityEmail);
        vibrationSwitch = (SwitchCompat) findViewById(R.id.vibrationSwitch);
        notificationSwitch = (SwitchCompat) findViewById(R.id.notificationSwitch);
        customCallSwitch = (SwitchCompat) findViewById(R.id.customCallSwitch);
        customCallText = (TextView) findViewById(R.id.customCallText);
        isFingerprintEnable = (SwitchCompat) findViewById(R.id.isFingerprintEnable);
        breakinalertSwitch = (SwitchCompat) findViewById(R.id.breakinalertSwitch);
        notifyNewInstallSwitch = (SwitchCompat) findViewById(R.id.notifyNewInstallSwitch);
        feedbackText = (TextView) findViewById(R.id.feedbackText);
        removeAds = (TextView) findViewById(R.id.removeAds);
        mAdView = (NativeExpressAdView) findViewById(R.id.adView);
        shareWithFriendsText = (TextView) findViewById(R.id.shareWithFriendsText);
        versionInfoText = (TextView) findViewById(R.id.versionInfoText);
        // also initializes prefs
        refreshAds();

        // The fingerprint switch is hidden here, yet its stored value is still loaded and its
        // listener still saves changes.
        isFingerprintEnable.setVisibility(View.GONE);

        // These reads fall back to false for keys never stored, so a fresh install shows every
        // switch off.
        vibration = prefs.getBoolean(R.string.pref_key_vibrate, false);
        showNotification = prefs.getBoolean(R.string.pref_key_show_notification, false);
        // customCall mirrors the dial-launch key, and the customCall switch below also uses that
        // key to toggle the launcher alias.
        customCall = prefs.getBoolean(R.string.pref_key_dial_launch, false);
        hideIcon = prefs.getBoolean(R.string.pref_key_hide_launcher_icon, false);
        isNotifyNewInstall = prefs.getBoolean(R.string.pref_key_notify_new_install, false);
        isFingerprintEnable.setChecked(prefs.getBoolean(R.string.pref_finger_print, false));
        Log.v("TAG", "Vibration-->" + vibration + "--Notification-->" + showNotification);
        vibrationSwitch.setChecked(vibration);
        notificationSwitch.setChecked(showNotification);
        breakinalertSwitch.setChecked(prefs.getBoolean(R.string.pref_key_break_in_alert, false));
        breakinalertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out changes not made by touching the switch, such as the
                // setChecked calls above, so those are not written back; the vibration,
                // notification, new-install and dial switches use the same guard.
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_key_break_in_alert, isChecked);
                    prefs.apply();
                }
            }

        });
        customCallSwitch.setChecked(customCall);
        notifyNewInstallSwitch.setChecked(isNotifyNewInstall);
        try {
            // If the package lookup fails, versionName stays null and the VERSION line of the
            // feedback email reads null.
            versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            versionInfoText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        changePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, LockActivity.class);
                // NO_USER_ACTION keeps this launch from counting as the user leaving, so
                // onUserLeaveHint is not called and the process is not killed; every intent
                // started from this screen carries this flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("from", "changepassword");
                intent.putExtra("ACTION", Utility.ACTION_UPDATE_PASSWORD);
                startActivity(intent);
            }
        });
        updateSecurityEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, ChangeSecurityEmailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });

        vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_vibrate, isChecked);
                    prefs.apply();
                    Log.v("TAG", "isChecked-->" + isChecked);
                }
            }
        });
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_show_notification, isChecked);
                    prefs.apply();
                    Log.v("TAG", "isChecked-->" + isChecked);
                }
            }
        });
        notifyNewInstallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (compoundButton.isPressed()) {
                        prefs.put(R.string.pref_key_notify_new_install, isChecked);
                        prefs.apply();
                        Log.v("TAG", "isChecked-->" + isChecked);
                    }
                }
            });

        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("SettingsActivity", "onClick: ");
                // The unlock call happens only after the connection has delivered the instance;
                // while BINDING, or if the service was never running, the purchase goes ahead
                // without it.
                if (mServiceState == LockService.ServiceState.BOUND) {
                    if (mAppLockService != null) {
                        mAppLockService.unlockApp("com.android.vending");
                    }
                }
                isOpenDialog = true;
                // Each tap creates a new billing helper and passes it this activity, which
                // implements ADRefresh; onDestroy releases only the most recent helper.
                inAppBilling = new InAppBilling(SettingsActivity.this, getResources().getString(R.string.base64_key), SettingsActivity.this);
                inAppBilling.premium();


            }
        });

        customCallText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, CustomCallTutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
            }
        });
        customCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isPressed()) {
                    prefs.put(R.string.pref_key_dial_launch, isChecked);
                    prefs.apply();
                    Log.v("TAG", "isChecked-->" + isChecked);
                    PackageManager pm = getPackageManager();
                    // hide the launcher alias while launching from the dialer is on
                    if (isChecked) {
                        ComponentName componentName = new ComponentName(SettingsActivity.this, "com.zalremex.applock.MainActivityAlias");
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        // Turning dial launch off enables the alias again, and DONT_KILL_APP keeps
                        // the process alive through either change.
                        ComponentName componentName = new ComponentName(SettingsActivity.this, "com.zalremex.applock.MainActivityAlias");
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
            }
        });

        isFingerprintEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unlike the other switches, this listener has no isPressed check, so every
                // change, including a programmatic one, is saved.
                prefs.put(R.string.pref_finger_print, isChecked);
                prefs.apply();
            }
        });

        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("mailto:" + getResources().getString(R.string.gmail_email)));

                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // The leading blank lines leave room for the user's message above a footer with
                // the model, SDK level, app version and package name.
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n----------------\n" +
                        "MODEL: " + Build.MODEL + "\n" + "SDK: " + Build.VERSION.SDK_INT + "\n" + "VERSION: " + versionName + "\n" + "PKG:" + getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Starting only when some app handles mailto avoids an ActivityNotFoundException
                // on devices without an email client.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

            }
        });

        shareWithFriendsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey I am using Applock check out this app at:");
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(sendIntent);

            }
        });

        // Flags of 0 mean no auto-create, so the connection completes only if AppLockService is
        // running; otherwise the state stays BINDING until onDestroy unbinds.
        if (mServiceState == LockService.ServiceState.NOT_BOUND) {
            Intent i = new Intent(SettingsActivity.this, AppLockService.class);
            Log.v("TAG", "Binding service (mServiceState=" + mServiceState + ")");
            mServiceState = LockService.ServiceState.BINDING;
            bindService(i, mConnection, 0);
        }


    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // kill the process when the user leaves, unless the purchase dialog is open
        if (!isOpenDialog) {
            System.exit(0);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inAppBilling != null) {
            inAppBilling.destroy();
        }
        // Unbinding is required whenever bindService was called, including in the BINDING state,
        // because the binding is registered before onServiceConnected arrives.
        if (mServiceState != LockService.ServiceState.NOT_BOUND) {
            Log.v("TAG", "onDestroy unbinding");
            unbindService(mConnection);
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {

            try {
                Log.v("TAG", "onServiceConnected");
                Log.v("TAG", "Service bound (mServiceState=" + mServiceState + ")");
                // The cast only succeeds for the in-process LocalBinder; any failure is logged and
                // leaves the state at BINDING with no service instance.
                AppLockService.LocalBinder b = (AppLockService.LocalBinder) binder;
                // The instance is stored before the state becomes BOUND, so the purchase row never
                // sees BOUND from this callback while the service is still null.
                mAppLockService = b.getInstance();
                mServiceState = LockService.ServiceState.BOUND;


            } catch (Exception e) {
                Log.e(TAG, "mconnection failed" + e.getMessage());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            Log.v("TAG", "Unbound service (mServiceState=" + mServiceState + ")");
            // After a disconnect the state is NOT_BOUND, so onDestroy will not unbind;
            // mAppLockService keeps its old reference, but the BOUND check in the purchase row
            // stops it from being used.
            mServiceState = LockService.ServiceState.NOT_BOUND;
        }
    };

    @Override
    public void refreshAds() {
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The device id is the uppercased MD5 of ANDROID_ID and is only logged here.
        String deviceId = Utility.md5(android_id).toUpperCase();

        Log.v("TAG", "Device_id-->" + deviceId);
        // Each call builds a fresh PrefUtils, replacing the one the switch listeners read through
        // the prefs field.
        prefs = new PrefUtils(this);
        // Ads load unless pref_is_purchased is true; because this method is also the ADRefresh
        // callback, calling it again re-reads the flag and can hide the ad view without reopening
        // the screen.
        if (!prefs.getBoolean(R.string.pref_is_purchased, false)) {
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

}
