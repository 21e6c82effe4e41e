/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ad service is
 * rebuilt: there is never an ad to show, and every load answers "no ad" on the main thread.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
