// Stand-in for Google's mobile ads library (com.google.android.gms.ads.NativeExpressAdView): the ad
// box of MainActivity's and SettingsActivity's layouts. A plain empty view: it loads and shows no ad,
// so only its visibility (set by the screens' refreshAds) tells whether ads are on.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads nothing: there is no ad network here. */
    public void loadAd(AdRequest request) {
    }
}
