/*
 * Static helpers that read values out of Android themes. resolveThemeAttr follows an attribute of
 * the context's own theme to its resource id. resolveThemeValue builds a themed context for an
 * overlay and reads that overlay's primary text colour into a TypedValue. resolveColor turns such
 * a TypedValue into an int, and gives NO_COLOR for any type outside the colour-int range, so
 * callers can pass the result of resolveThemeValue to it without checking the type themselves.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme: the resource a theme attribute points to, the text
 * colour a theme overlay gives, and the colour a resolved value holds.
 */
public class ThemeUtils {

    /** Returned by resolveColor for a value that holds no colour. */
    public static final int NO_COLOR = -1;

    private ThemeUtils() {
    }

    /**
     * Returns the resource id the theme attribute attr points to (for example the style of a
     * theme overlay), or 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so value.resourceId is the final
        // resource and not an attribute reference.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the primary text colour of the context's theme with the theme overlay themeResId
     * applied, which is the colour a toolbar using that overlay gives its title. A colour state
     * list is read as its default colour. The value's type is TYPE_NULL when the overlay gives
     * no text colour.
     */
    public static TypedValue resolveThemeValue(Context context, int themeResId) {
        Context themed = new ContextThemeWrapper(context, themeResId);
        TypedArray array = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        TypedValue value = new TypedValue();
        try {
            // getValue returns false when the attribute is unset, which leaves the new TypedValue
            // at TYPE_NULL. Only a value that is set but is not a colour int, such as a colour
            // state list, is rewritten.
            if (array.getValue(0, value) && !isColor(value)) {
                // A colour state list: keep its default colour.
                int color = array.getColor(0, 0);
                value.type = TypedValue.TYPE_INT_COLOR_ARGB8;
                value.data = color;
            }
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws.
            array.recycle();
        }
        return value;
    }

    /**
     * Returns the colour held by value, or NO_COLOR (-1) when it holds none.
     */
    public static int resolveColor(TypedValue value) {
        if (value != null && isColor(value)) {
            return value.data;
        }
        return NO_COLOR;
    }

    private static boolean isColor(TypedValue value) {
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
}
