/*
 * Shows the settings screen built from the preferences XML resource; the preference framework
 * stores each edited value itself, so the activity keeps no state of its own.
 */
package de.velnevex.android.kt40plusscanner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the SHK connection and the shopping cart, kept in the default shared preferences
 * that ScanListActivity and AdlWebViewActivity read.
 */
public class ScannerSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
