/*
 * Lists each job's running state and its outcomes: loading, expanding and saving can succeed or
 * fail, and loading and expanding can also be cancelled.
 */
package com.valtavio.SuzeOrmanFreeApp;

/**
 * The state of the playlist manager's last job (load, expand or save). The manager stores its
 * name in preferences, so any component can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
