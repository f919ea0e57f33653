/*
 * Null-tolerant equality for values that may be missing.
 */
package com.valtavio.SuzeOrmanFreeApp;

/**
 * Null-safe equality of two values, used to compare playlists field by field.
 */
public final class EqualsUtils {

    private EqualsUtils() {
    }

    /** True when both are null, or when {@code a.equals(b)}. */
    public static boolean areEqual(Object a, Object b) {
        // The identity test covers two nulls and the same instance; otherwise a non-null a decides
        // through its equals.
        return a == b || (a != null && a.equals(b));
    }
}
