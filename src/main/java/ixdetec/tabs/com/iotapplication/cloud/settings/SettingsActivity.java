/*
 * Inflates res/xml/settings and leaves all loading and saving of values to PreferenceActivity; the
 * screen keeps no state of its own.
 */
package ixdetec.tabs.com.iotapplication.cloud.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ixdetec.tabs.com.iotapplication.R;

/**
 * The settings screen. Its preferences are stored in the default shared preferences, where the
 * package lists, the database rebuild and the detail dialog read them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets up the activity this screen is added to.
        addPreferencesFromResource(R.xml.settings);
    }
}
