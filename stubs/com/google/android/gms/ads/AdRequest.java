// Stand-in for the ad service (Google Mobile Ads): an ad request, built with no parameters.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
