/*
 * Hosts a two-level settings screen in the activity's content area. The headers fragment is placed
 * once. A preference that names a fragment then swaps that fragment in through the callback, and
 * the change is pushed on the back stack.
 */
package com.ralnetia.horizonlevel;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen. It opens on the list of headers, and each header opens its own screen.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A recreated activity gets its fragments back from the saved state.
        if (bundle == null) {
            // Replacing into android.R.id.content puts the fragment straight into the window's
            // content, so no layout of its own is set.
            getFragmentManager().beginTransaction().replace(android.R.id.content, new HeadersPreferencesFragment()).commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference preference) {
        // Only the headers' own fragments reach here. Back returns to the headers.
        getFragmentManager().beginTransaction().replace(android.R.id.content, Fragment.instantiate(this, preference.getFragment())).addToBackStack(null).commit();
        // Returning true tells the calling fragment that the screen was opened here.
        return true;
    }
}
