package org.milelio.pr0gramm.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.milelio.pr0gramm.R;

/**
 * The settings screen: the preferences the app reads, with their defaults (res/xml/settings.xml).
 */
public class Settings extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addPreferencesFromResource is deprecated on PreferenceActivity, which is why the warning
        // is suppressed above.
        addPreferencesFromResource(R.xml.settings);
    }
}
