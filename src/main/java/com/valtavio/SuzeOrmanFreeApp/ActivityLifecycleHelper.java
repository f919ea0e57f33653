/*
 * Gives the screens static ad and navigation hooks with no state behind them. loadAds only
 * collapses the ad container, reset and onActivityStopped do nothing, and launch starts the next
 * screen at once. The calls can therefore come in any order and any number of times.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the screens hand it their ad container and their screen changes,
 * and it shows no ad. Only launch does real work: it starts the intent through its launcher.
 */
public class ActivityLifecycleHelper {

    /**
     * Private, so the class is used only through its static methods.
     */
    private ActivityLifecycleHelper() {
    }

    /**
     * Shows no ad: the ad container is emptied and hidden, so it takes no room on the screen.
     */
    public static void loadAds(Activity activity, LinearLayout layout) {
        // A null container is ignored instead of failing.
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen restarts. The stand-in network keeps no ad state, so there is
     * nothing to reset.
     */
    public static void reset() {
        // Stand-in: no ad state is kept.
    }

    /**
     * Called when a screen stops. The stand-in network keeps no ad state, so there is nothing
     * to release.
     */
    public static void onActivityStopped(Activity activity) {
        // Stand-in: no ad state is kept.
    }

    /**
     * Starts the launcher's intent. The stand-in shows no ad between screens, so the intent is
     * started at once.
     */
    public static void launch(Activity activity, IntentLauncher launcher) {
        // launcher must not be null; activity is not used.
        launcher.launch();
    }
}
