// Stand-in for Google Mobile Ads' FullScreenContentCallback (SDK not served here); no ad is ever shown to call it.
package com.google.android.gms.ads;

/**
 * Lacks onAdClicked and onAdImpression, which the SDK's class also has.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
