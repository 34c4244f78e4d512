/*
 * Snapshots the lock screen's settings into one serializable object when it is constructed from a
 * Context. Only the lock type, password, pattern, vibration flag and theme come from stored
 * preferences. The orientation, message, stealth flags, button order and 3-wide pattern grid are
 * fixed defaults.
 */
package com.zalremex.applock.locks;

import android.content.Context;

import com.zalremex.applock.R;
import com.zalremex.applock.model.Theme;
import com.zalremex.applock.utils.PrefUtils;
import com.google.gson.Gson;

import java.io.Serializable;

public class LockPreferences implements Serializable {
    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_PATTERN = 2;
    public int type;
    public String orientation;
    public Theme theme;
    public String message;
    public String password;
    public Boolean vibration;
    public boolean passwordSwitchButtons; /* buttons order for password */
    public String pattern;
    public boolean patternStealth;
    public boolean patternErrorStealth;/* wrong pattern stealth*/
    public int patternSize; /* row or column size for pattern */


    public LockPreferences(Context context){
        PrefUtils prefs = new PrefUtils(context);
        this.type= prefs.getCurrentLockTypeInt();
        this.orientation= "portrait";
        this.message= "Enter password to unlock";
        this.password=prefs.getString(R.string.pref_key_password);
        String json =prefs.getString(R.string.pref_theme);
        // The theme is stored as a JSON string and rebuilt into a Theme with Gson, so a malformed
        // stored string makes Gson throw and the constructor fails.
        theme =(new Gson()).fromJson(json,Theme.class);
        vibration = prefs.getBoolean(R.string.pref_key_vibrate, false);
        passwordSwitchButtons = false;
        pattern=prefs.getString(R.string.pref_key_pattern);
        patternStealth= false;
        patternErrorStealth=false;
        patternSize=3;
    }

}
