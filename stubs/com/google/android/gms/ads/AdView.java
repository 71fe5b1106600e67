// Stand-in for the ad service (Google Mobile Ads): a banner view that loads nothing from the
// network. It takes the size that setAdSize gives it (in dp, resolved against what its parent
// allows) and shows as a placeholder filled with one plain colour.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x60, 0x60, 0x90));
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
        requestLayout();
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(mAdSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(mAdSize.getHeight() * density), heightMeasureSpec));
    }
}
