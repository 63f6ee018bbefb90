/*
 * Asks the ads consent SDK for the user's consent status, then stores the outcome in the
 * "sharedprefads" preferences and either ends the screen or lets the user pick personalized or
 * non-personalized ads. onCreate binds the views before requestConsent runs, because the consent
 * callback may call showAdProviders, which uses the bound list and buttons. Inside the EEA (or
 * when the location is unknown, or the update fails), showAdProviders fills the list and wires the
 * two buttons. Each button writes the same choice to the preferences and to the SDK. Outside the
 * EEA, a dialog ends the activity.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;

import unnamed.ProviderAdapter;

public class ConsentForEEA extends AppCompatActivity {

    /**
     * Null until bindViews runs, and read by showAdProviders.
     */
    public ListView adProviderList;
    public Button yesButton,noButton;


    /**
     * Must run after setContentView and before showAdProviders, or the findViewById lookups return
     * null and setting the adapter or the listeners fails.
     */
    public final void bindViews(){
        adProviderList = (ListView)findViewById(R.id.lv_Adproviders);
        yesButton = (Button)findViewById(R.id.btn_adProvider_yes);
        noButton = (Button)findViewById(R.id.btn_adProvider_no);
    }




    /**
     * The update runs asynchronously, and exactly one of the two listener methods reports the
     * result.
     */
    public void requestConsent(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                // User is in EEA
                if(ConsentInformation.getInstance(ConsentForEEA.this).isRequestLocationInEeaOrUnknown()){
                    // The EEA branch also covers an unknown location, so unknown users go through
                    // the same choice.
                    getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("notInEEA",false).apply();
                    // Only a status the user has already decided is copied into "personalizedAds".
                    // An UNKNOWN status leaves any earlier stored value as it was.
                    if(consentStatus==ConsentStatus.NON_PERSONALIZED || consentStatus==ConsentStatus.PERSONALIZED){
                        switch (consentStatus) {
                            case PERSONALIZED:
                                getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("personalizedAds",true).apply();
                                break;
                            case NON_PERSONALIZED:
                                getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("personalizedAds",false).apply();
                                break;
                            default:
                                break;
                        }
                    }
                    // The list and the buttons are shown even when a status is already stored, so
                    // the user can change the choice.
                    showAdProviders();
                }else{
                    // Recorded as outside the EEA, so no choice is offered.
                    getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("notInEEA",true).apply();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ConsentForEEA.this,R.style.MyDialogTheme);
                    // The dialog is not cancelable, so OK, which finishes the activity, is the
                    // only way out.
                    builder.setMessage(getResources().getString(R.string.NotEEA_Content))
                            .setTitle(getResources().getString(R.string.NotEEA_Header)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed update is stored like the EEA branch, and the provider list and buttons
                // are shown so a choice can still be made.
                getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("notInEEA",false).apply();
                // User's consent status failed to update.
                showAdProviders();
            }
        });
    }

    /**
     * The providers the SDK knows are copied into an ArrayList for the adapter. The buttons get no
     * listeners until this runs, so they do nothing while the update is pending.
     */
    public final void showAdProviders(){
        ArrayList<AdProvider> newlist = new ArrayList<>();
        for(AdProvider adProvider: ConsentInformation.getInstance(this).getAdProviders()){
            newlist.add(adProvider);
        }
        ProviderAdapter adapter = new ProviderAdapter(this,R.layout.adprovider_item,R.id.adProviderName,newlist);
        adProviderList.setAdapter(adapter);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("personalizedAds",true).apply();
                ConsentInformation.getInstance(ConsentForEEA.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                // The toast asks for a restart, because the new choice is only stored here and
                // does not change ads that are already set up.
                Toast.makeText(ConsentForEEA.this,R.string.plzRestart,Toast.LENGTH_LONG).show();
                finish();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSharedPreferences("sharedprefads", MODE_PRIVATE).edit().putBoolean("personalizedAds",false).apply();
                ConsentInformation.getInstance(ConsentForEEA.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                Toast.makeText(ConsentForEEA.this,R.string.plzRestart,Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adprovider_form);
        bindViews();
        requestConsent();
    }
}
