/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar whose Up arrow closes the
 * activity. It also gives the rest of the app the stored default play mode through
 * getDefaultPlayMode.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads the value that the preference screen stores under DEFAULT_PLAY_MODE and falls back to
     * STREAM when it was never set; a stored string that is not a PlayMode name makes valueOf
     * throw.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode defaultPlayMode = PlayMode.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String defaultPlayModeKey = "DEFAULT_PLAY_MODE";
            defaultPlayMode = PlayMode.valueOf(prefs.getString(defaultPlayModeKey, PlayMode.STREAM.name()));
        }

        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Create a Fragment to show the preferences UI for this Activity:
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content,
                        new PodcastPreferencesFragment())
                .commit();

        // The toolbar becomes the action bar only if the layout supplies one; otherwise whatever
        // action bar exists is configured below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();

            actionBar.setDisplayShowHomeEnabled(false);

            actionBar.setDisplayShowTitleEnabled(true);
            // Shows the Up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Close this activity when the "Up" button (back-arrow icon) is pressed.
        if (item.getItemId() == android.R.id.home)
        {
            finish ();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reports the stop to ActivityLifecycleHelper after the superclass has run.
        ActivityLifecycleHelper.onActivityStopped(this);
    }
}
