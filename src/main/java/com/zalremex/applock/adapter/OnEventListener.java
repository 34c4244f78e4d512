package com.zalremex.applock.adapter;

/** What an app list tells its screen while it loads and as locks change. */
public interface OnEventListener {

    void onLoadComplete();

    void onDirtyStateChanged(boolean isAnyAppLocked);

    void startLoading();
}
