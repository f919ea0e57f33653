/*
 * Gives static access to the process's Application object for code that has no Context. It calls
 * ActivityThread.currentApplication() through reflection on every call and caches nothing.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;

/**
 * Reaches the running application for code that is given no Context (ConnectivityUtils,
 * AudioCacheMap). It asks the framework's ActivityThread.currentApplication(), the application
 * object the process was started with; that method is outside the public SDK, so it is called
 * by reflection.
 */
final class AppContext {

    private AppContext() {
    }

    static Application get() {
        try {
            // invoke(null) because currentApplication is a static method.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            // Any reflection failure is rethrown as an unchecked IllegalStateException with the
            // cause attached, so callers declare nothing.
            throw new IllegalStateException("The running application can't be reached", e);
        }
    }
}
