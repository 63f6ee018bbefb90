/*
 * Hosts SettingsFragment as the whole screen and listens to the default shared preferences for
 * changes, registering in onCreate and unregistering in onDestroy. When the "sub_status"
 * preference changes, it shows a cancelable progress dialog and POSTs the user's email from
 * "myPref" with the new status to the server. Either outcome dismisses the dialog, shows a toast
 * and counts one update. Interstitial ads are initialised and preloaded only when no "noads"
 * subscription flag is stored, and countBroadcastAndShowAd shows a loaded one once enough updates
 * have been counted.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.VolleyError;
import unnamed.NetworkSingleton;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Response;

public class SettingsActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Public names of the preference keys, readable by other classes that need these settings.
     */
    public static String notificationsKey = "checkbox_Notifications_preference";

    public static String receiveImagesKey = "checkbox_ReceiveImages_preference";
    public static String receiveAudioKey = "checkbox_ReceiveAudio_preference";
    public static String receiveVideoKey = "checkbox_ReceiveVideo_preference";

    public static String roomNotificationsKey = "checkbox_RoomNotifications_preference";
    public static String locationKey = "checkbox_location_preference";
    public static String roomMessagesToKeepKey = "no_roommessagestokeep_preference";
    public static String showAvatarKey = "checkbox_showavatar_inmsgfragment";
    public static String subStatusKey = "sub_status";
    public static String chatTextColorKey = "chattextcolor";

    /**
     * Holds the same key as subStatusKey; onSharedPreferenceChanged compares each changed key
     * against this one.
     */
    public static String updateSubStatusKey = "sub_status";

    public SharedPreferences preferences;
    public ProgressDialog progressDialog;
    public SharedPreferences subscriptionPrefs;
    public InterstitialAd interstitialAd;
    /**
     * Chosen when ad initialisation completes and read by loadInterstitialAd to decide whether the
     * request carries the non-personalised flag.
     */
    public boolean useNonPersonalizedAds = false;

    public SettingsActivity() {
        String tag = SettingsActivity.class.toString();
    }

    /**
     * Starts the Mobile Ads SDK and, once it reports ready, chooses consent the same way as the
     * room-list banner. Users outside the EEA, or inside it with personalised ads allowed (both
     * flags default to true), get personalised ads; everyone else gets non-personalised ones. Only
     * then is the first interstitial loaded, so no ad request goes out before initialisation.
     */
    private void initMobileAds() {
        subscriptionPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
        if (!subscriptionPrefs.getBoolean("noads", false)) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    SharedPreferences Prefs= getSharedPreferences("sharedprefads", MODE_PRIVATE);
                    if ( Prefs.getBoolean("notInEEA",true)) {
                        useNonPersonalizedAds = false;
                    } else if ( Prefs.getBoolean("personalizedAds",true)) {
                        useNonPersonalizedAds = false;
                    } else {
                        useNonPersonalizedAds = true;
                    }
                    loadInterstitialAd();
                }
            });
        }
    }
    private void loadInterstitialAd() {
        // Cleared first so a previous ad cannot be shown while the new one is loading.
        interstitialAd = null;
        AdRequest adRequest;
        if(useNonPersonalizedAds)
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }else
        {
            adRequest = new AdRequest.Builder().build();
        }
        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        // Every ending of the full-screen ad (shown, dismissed or failed to show)
                        // drops the reference, so a loaded ad is shown at most once.
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        interstitialAd = null;
                                    }
                                });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                });
    }
    /**
     * Counts status updates in the "interstitialAdBroadcast" preferences. Once the count reaches
     * GCMIntentService.cleanRoomNotifyDefault, it shows the preloaded interstitial and resets the
     * count to 0. If no ad is loaded at that point, the count keeps growing past the threshold, so
     * the first update after an ad becomes available shows it. Both writes go through one editor
     * that is applied at the end.
     */
    private void countBroadcastAndShowAd() {

        SharedPreferences interstitialAdBroadcastCounter = getSharedPreferences("interstitialAdBroadcast", MODE_PRIVATE);
        SharedPreferences.Editor editor = interstitialAdBroadcastCounter.edit();
        long broadcastCount = interstitialAdBroadcastCounter.getLong("myBroadcastCount", 0);
        long showAdsOnceEvery = GCMIntentService.cleanRoomNotifyDefault;
        broadcastCount++;
        editor.putLong("myBroadcastCount", broadcastCount);
        if (broadcastCount >= showAdsOnceEvery) {
            // Now that the user's action has resulted in a request being sent, show the ad if there
            // is one, and reset the counter.
            if (interstitialAd != null) {
                broadcastCount = 0;
                editor.putLong("myBroadcastCount", broadcastCount);
                interstitialAd.show(this);
            }
        }
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the activity's content view, so no layout file is inflated here.
        getSupportFragmentManager().beginTransaction().
                replace(android.R.id.content, new SettingsFragment()).
                commit();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // While registered, changes made through the settings fragment reach
        // onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        if (!getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE).getBoolean("noads", false)) {
            initMobileAds();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing avoids leaking its window after the activity
        // is destroyed.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {

        // Only the subscription status key triggers a server update; other preference changes need
        // no action here.
        if (key.equals(updateSubStatusKey)) {

            // A dialog left from an earlier change is closed first, so repeated changes do not
            // stack dialogs.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.updating));
            progressDialog.setMessage(getResources().getString(R.string.CA_waiting));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            String sub_status_Url = "https://ar.roomchat.example/gcm_server_php/updateSubStatus.php";
            final SharedPreferences myPref =
                    this.getSharedPreferences("myPref", MODE_PRIVATE);

            // "N/A" is sent when no email has been saved yet; RoomsListFragmentUser is one place
            // that writes this value, when a room is opened.
            final String email = myPref.getString("email", "N/A");

            // The status is read from the preferences passed to the listener, falling back to the
            // app's default status string.
            final String subStatus = sharedPreferences.getString("sub_status",
                    this.getString(R.string.defaultStatus));

            StringRequest sub_status_UpdateRequest;

            // 1 is the POST method
            sub_status_UpdateRequest = new StringRequest(1, sub_status_Url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            //dissmiss our progressbar
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Toast.makeText(SettingsActivity.this,R.string.updatedPrmpt,
                                    Toast.LENGTH_SHORT).show();

                            // The update is counted here on success and below on failure, so every
                            // attempted update advances the ad counter.
                            countBroadcastAndShowAd();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            //dissmiss our progressbar
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(SettingsActivity.this,R.string.errorOccurs,
                                    Toast.LENGTH_SHORT).show();

                            countBroadcastAndShowAd();

                        }
                    }
            ) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    //Adding parameters to request
                    params.put("email", email);
                    params.put("sub_status", subStatus);
                    return params;
                }
            };

            NetworkSingleton.getInstance(
                    getApplicationContext()).getRequestQueue().add(sub_status_UpdateRequest);
        }

        }}
