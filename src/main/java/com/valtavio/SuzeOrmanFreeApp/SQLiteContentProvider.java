/*
 * Abstract ContentProvider base whose only state is a per-thread transaction flag.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
