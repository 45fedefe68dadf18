/*
 * Loads the preference headers XML into this fragment when it is created, listing the settings
 * sections.
 */
package com.ralnetia.horizonlevel;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class HeadersPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preference_headers);
    }
}
