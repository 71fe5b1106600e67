// Stand-in for the ad service (Google Mobile Ads): no network; loadAd readies an interstitial
// and show() uses it up until the next loadAd.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean mLoaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
    }
}
