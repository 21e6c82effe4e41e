/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ad service is
 * rebuilt: there is never an ad to show, and every load answers "no ad" on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The banner: it takes its place in the layout and stays empty. */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    /**
     * Does nothing here; the SDK's loadAd fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {}
}
