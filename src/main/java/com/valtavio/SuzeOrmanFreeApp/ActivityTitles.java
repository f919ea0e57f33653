package com.valtavio.SuzeOrmanFreeApp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens named in R.array.activity_000_classes (class names relative to
 * the package), read from their labels in the manifest.
 */
public class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the label of the screen at parentIndex in R.array.activity_000_classes. A screen
     * without its own label, or an index outside the array, gives the app's label.
     */
    public static CharSequence getTitle(Context context, int parentIndex) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (parentIndex >= 0 && parentIndex < classNames.length) {
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[parentIndex]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app: fall back to the app's label below.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager);
    }
}
