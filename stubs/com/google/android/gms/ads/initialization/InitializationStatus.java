// Stand-in for Google Mobile Ads' InitializationStatus (SDK not served here).
package com.google.android.gms.ads.initialization;

/**
 * Declares no getAdapterStatusMap, unlike the SDK's interface.
 */
public interface InitializationStatus {
}
