/*
 * Lets the user toggle launching the app from the dialler and try it out. Flipping the switch
 * stores the choice. It also disables the MainActivityAlias component while the option is on and
 * enables it when the option is off. The first button sets Utility.ISFROMAPP and opens the dialler
 * prefilled with OutgoingCallReceiver.LAUNCH_NUMBER. The second button opens a web page.
 */
package com.zalremex.applock.locks;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.zalremex.applock.R;
import com.zalremex.applock.receiver.OutgoingCallReceiver;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

public class CustomCallTutorialActivity extends AppCompatActivity {

    PrefUtils prefs;
    SwitchCompat customCallSwitch;
    Button tryItBtn, tryItBtn1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_call_tutorial);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        customCallSwitch = (SwitchCompat) findViewById(R.id.customCallSwitch);
        tryItBtn = (Button) findViewById(R.id.tryItBtn);
        tryItBtn1 = (Button) findViewById(R.id.tryItBtn1);
        prefs = new PrefUtils(CustomCallTutorialActivity.this);

        // Shows the stored choice, defaulting to off when nothing is saved.
        customCallSwitch.setChecked(prefs.getBoolean(R.string.pref_key_dial_launch, false));

        customCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // isPressed filters out changes made by setChecked during setup, so only a user
                // tap rewrites the preference and the component state.
                if (buttonView.isPressed()) {
                    prefs.put(R.string.pref_key_dial_launch, isChecked);
                    prefs.apply();
                    Log.v("TAG", "isChecked-->" + isChecked);
                    PackageManager pm = getPackageManager();

                    if (isChecked) {
                        ComponentName componentName = new ComponentName(CustomCallTutorialActivity.this, "com.zalremex.applock.MainActivityAlias");
                        // DONT_KILL_APP keeps this process running while the component's enabled
                        // state changes.
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    } else {
                        ComponentName componentName = new ComponentName(CustomCallTutorialActivity.this, "com.zalremex.applock.MainActivityAlias");
                        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
            }
        });

        tryItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // "#" must be encoded, or it starts the URI's fragment and the dialler gets no number
                intent.setData(Uri.parse("tel:" + Uri.encode(OutgoingCallReceiver.LAUNCH_NUMBER)));
                // FLAG_ACTIVITY_NO_USER_ACTION suppresses onUserLeaveHint for this launch, so
                // opening the dialler does not run the exit handler below.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Set before the dialler starts, so the flag is already true when that call is
                // handled.
                Utility.ISFROMAPP = true;
                startActivity(intent);
            }
        });

        tryItBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.vendor-site.example/applock/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                // No NO_USER_ACTION flag is added here, so unlike the dial launch this start does
                // not suppress onUserLeaveHint.
                startActivity(intent);
            }
        });
    }

    /**
     * Leaving through Home or a similar user action finishes the task's activities and ends the
     * process.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finishAffinity();
        System.exit(0);
    }
}
