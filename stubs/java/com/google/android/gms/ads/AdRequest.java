// Stand-in for Google's mobile ads library (com.google.android.gms.ads.AdRequest): a request
// built with AdRequest.Builder().build(), handed to NativeExpressAdView.loadAd. It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
