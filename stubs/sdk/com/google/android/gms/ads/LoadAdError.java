/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. No ad service is
 * rebuilt: there is never an ad to show, and every load answers "no ad" on the main thread.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * Message only, unlike the SDK's.
     */
    public LoadAdError(String message) {
        super(message);
    }
}
