package com.valtavio.SuzeOrmanFreeApp;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only while resumed, so list summaries follow the stored value.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {

        // If we do not call super.onCreate, the preference manager may be null:
        if (this.a == null) throw new RuntimeException(
                "This should be called after super.onCreate.");

        // Inflate the preferences:
        PreferenceScreen preferenceScreen =
                this.a.a(d_3, b());

        // Attach the inflated screen to the preference manager, detaching any previous one:
        PreferenceManager preferenceManager = this.a;
        boolean result;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        } else {
            result = false;
        }

        if (result && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Grab a reference to the compat list preference:
        playModePreference = (ListPreference) b()
                .c("DEFAULT_PLAY_MODE");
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
        playModePreference.a((CharSequence) playModePreference.f().toString());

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
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());
        }
    }
}
