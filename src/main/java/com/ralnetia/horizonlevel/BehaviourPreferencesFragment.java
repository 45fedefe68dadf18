/*
 * Builds the behaviour settings screen by loading its preference XML when the fragment is created.
 */
package com.ralnetia.horizonlevel;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class BehaviourPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences_behaviour);
    }
}
