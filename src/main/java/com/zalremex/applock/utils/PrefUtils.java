/*
 * Lets callers address settings in the default shared preferences by string-resource id, which is
 * turned into the key text through the Context on every call. Reads go straight to the
 * preferences. The put calls share one lazily created editor and return this for chaining, and
 * nothing reaches storage until apply() hands the batch over. The lock type is not stored: it is
 * inferred from which secret is present.
 */
package com.zalremex.applock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zalremex.applock.R;
import com.zalremex.applock.locks.LockPreferences;

/**
 * Reads and writes the app's settings in the default shared preferences, keyed by string
 * resources. Writes are collected until apply().
 */
public class PrefUtils {

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefUtils(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(int key) {
        // Returns null when the key was never written.
        return prefs.getString(context.getString(key), null);
    }

    public boolean getBoolean(int key, boolean defValue) {
        return prefs.getBoolean(context.getString(key), defValue);
    }

    public PrefUtils put(int key, boolean value) {
        editor().putBoolean(context.getString(key), value);
        return this;
    }

    public PrefUtils put(int key, String value) {
        editor().putString(context.getString(key), value);
        return this;
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            // Dropping the editor makes the next put start a fresh batch. Calling apply with
            // nothing pending does nothing.
            editor = null;
        }
    }

    public boolean isCurrentPasswordEmpty() {
        // Example: with a pattern stored and no password, the type is pattern, so this returns
        // false.
        return getCurrentLockTypeInt() == LockPreferences.TYPE_PASSWORD
                && TextUtils.isEmpty(getString(R.string.pref_key_password));
    }

    /** A stored pattern makes the lock a pattern lock, otherwise it is a password lock. */
    public int getCurrentLockTypeInt() {
        // TextUtils.isEmpty treats a missing value (null) and a blank one alike, so both select
        // the password type.
        return TextUtils.isEmpty(getString(R.string.pref_key_pattern))
                ? LockPreferences.TYPE_PASSWORD : LockPreferences.TYPE_PATTERN;
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }
}
