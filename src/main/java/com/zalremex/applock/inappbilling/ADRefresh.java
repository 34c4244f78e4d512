package com.zalremex.applock.inappbilling;

/** Implemented by the screens that show ads, to show or hide them after a purchase changes. */
public interface ADRefresh {

    void refreshAds();
}
