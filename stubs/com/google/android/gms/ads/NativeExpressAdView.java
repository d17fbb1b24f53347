package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Mobile Ads SDK's NativeExpressAdView: a grey box of the ad's size that shows
 * the word "Ad" once an ad is loaded. Nothing goes to the network.
 */
public class NativeExpressAdView extends TextView {

    public NativeExpressAdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize.getWidth() == AdSize.FULL_WIDTH
                ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(adSize.getWidth() * density);
        setLayoutParams(new ViewGroup.LayoutParams(width, Math.round(adSize.getHeight() * density)));
    }

    // No ad is fetched, so the unit id is not kept.
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
