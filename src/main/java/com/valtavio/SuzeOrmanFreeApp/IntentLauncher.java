/*
 * Defers an activity start: the pair is built now, and launch calls startActivity later for
 * whoever holds the launcher.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds an intent and the activity that starts it, so the start can be handed to
 * ActivityLifecycleHelper.launch and run there.
 */
public class IntentLauncher {

    private final Activity activity;
    private final Intent intent;

    public IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /** Starts the intent from the activity. */
    public void launch() {
        // The intent is held by reference, so changes made to it before launch still take effect.
        activity.startActivity(intent);
    }
}
