/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ad service is
 * rebuilt: there is never an ad to show, and every load answers "no ad" on the main thread.
 */
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdClicked and onAdImpression.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
