/*
 * Fills the settings screen from the preferences XML resource, rooted at the given key when one is
 * passed.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.preferences, rootKey );
    }
}
