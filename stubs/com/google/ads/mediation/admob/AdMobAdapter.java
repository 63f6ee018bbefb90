// Stand-in for Google Mobile Ads' AdMobAdapter (SDK not served here): only names the network that request extras are for.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
