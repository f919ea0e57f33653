package com.valtavio.SuzeOrmanFreeApp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Listens for preference changes only while resumed, so list summaries follow the stored value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Inflate the preferences and attach them to the preference manager:
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Grab a reference to the compat list preference:
        playModePreference = (ListPreference) getPreferenceScreen()
                .findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            // Pairs with the registration in onResume, so no callbacks arrive while paused and the
            // listener is never registered twice.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialize the summary with the current value.
        // Do this every time onResume is called so that if the value
        // could have changed since the preferences fragment was paused,
        // the summary will refer to the current value.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no preference on this screen gives null, which fails the instanceof check.
        // Preferences of other types are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
