/*
 * Runs one consent info request and records the outcome in the ad preferences from the listener,
 * which runs later; requestConsent returns before anything is written. The activity is used only
 * to start ConsentForEEA, and the context for the preferences and the consent instance.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.jalvalin.randomneighborchatEnglish.ConsentForEEA;

/**
 * Asks the consent service where the user is and records it in the "sharedprefads" preferences
 * ("notInEEA", "personalizedAds"), which the ad requests read. A user in the EEA who has not
 * chosen yet is sent to ConsentForEEA.
 */
public class ConsentManager {

	public Activity activity;
	public Context context;

	public ConsentManager(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	public void requestConsent() {
		final SharedPreferences adPrefs = context.getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
		ConsentInformation.getInstance(context).requestConsentInfoUpdate(new String[]{"pub-0000000000000000"},
				new ConsentInfoUpdateListener() {
					@Override
					public void onConsentInfoUpdated(ConsentStatus consentStatus) {
						// Outside the EEA only notInEEA is written; personalizedAds keeps whatever
						// it held before.
						if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
							adPrefs.edit().putBoolean("notInEEA", true).apply();
						} else if (consentStatus == ConsentStatus.UNKNOWN) {
							adPrefs.edit().putBoolean("notInEEA", false).apply();
							// personalizedAds is not written on this path.
							activity.startActivity(new Intent(activity, ConsentForEEA.class));
						} else {
							// In the EEA with a known choice, personalizedAds is true only for
							// PERSONALIZED, so NON_PERSONALIZED stores false.
							adPrefs.edit().putBoolean("notInEEA", false)
									.putBoolean("personalizedAds", consentStatus == ConsentStatus.PERSONALIZED).apply();
						}
					}

					@Override
					public void onFailedToUpdateConsentInfo(String errorDescription) {
						// Stored as ConsentForEEA stores a failed update, so a stored choice still counts.
						adPrefs.edit().putBoolean("notInEEA", false).apply();
					}
				});
	}
}
