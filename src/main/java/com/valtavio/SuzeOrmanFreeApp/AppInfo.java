/*
 * Static helpers that read colorPrimary from a context's theme and build the app's label, tinted
 * or plain, for display.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

/**
 * The app's own name and its theme colour, as the screens show them.
 */
public class AppInfo {

    private AppInfo() {
    }

    /**
     * Returns the theme's primary colour (colorPrimary), or NO_COLOR when the theme sets none.
     */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference to a colour resource is followed to its final value
        // before ThemeUtils.resolveColor reads it.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            return ThemeUtils.resolveColor(value);
        }
        return ThemeUtils.NO_COLOR;
    }

    /**
     * Returns the app's label, coloured with themeColor unless that is NO_COLOR.
     */
    public static CharSequence getAppName(Context context, int themeColor) {
        // The label comes from the application's manifest entry, loaded through the package
        // manager.
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (themeColor == ThemeUtils.NO_COLOR) {
            return label;
        }
        SpannableString name = new SpannableString(label);
        // The span covers the whole label, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps it from
        // spreading to text inserted at either end.
        name.setSpan(new ForegroundColorSpan(themeColor), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return name;
    }
}
