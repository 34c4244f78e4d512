package com.zalremex.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

/**
 * Dial launch: dialling LAUNCH_NUMBER opens the app instead of placing the call, when the
 * custom-call setting is on or the dial came from the tutorial's "try it" (Utility.ISFROMAPP).
 * Other numbers are left alone.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    public static final String LAUNCH_NUMBER = "#1234";

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        boolean fromApp = Utility.ISFROMAPP;
        // the flag marks only the next dial
        Utility.ISFROMAPP = false;
        if (!LAUNCH_NUMBER.equals(number)) {
            return;
        }
        if (fromApp || new PrefUtils(context).getBoolean(R.string.pref_key_dial_launch, false)) {
            setResultData(null);
            Intent main = new Intent(context, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}
