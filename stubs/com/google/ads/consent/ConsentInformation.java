// Stand-in for the old ad Consent SDK's ConsentInformation (com.google.ads.consent, not served here): its server cannot be reached, so every update fails.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // The publisher IDs are ignored; the failure is posted to the main looper, so it arrives
        // after this call returns.
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailedToUpdateConsentInfo("Could not reach the consent server."));
    }

    // No consent info has been fetched, so the location is unknown.
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return new ArrayList<>();
    }

    /**
     * The status is only held in memory here; the real SDK also saves it on the device.
     */
    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }
}
