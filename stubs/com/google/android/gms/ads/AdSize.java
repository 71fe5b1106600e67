// Stand-in for the ad service (Google Mobile Ads): the banner size constant.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
