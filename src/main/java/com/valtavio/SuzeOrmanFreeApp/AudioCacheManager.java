/*
 * Read-only view of the audio cache for one item at a time, plus a listener type for state
 * changes. Both lookups and the listener use the same string key.
 */
package com.valtavio.SuzeOrmanFreeApp;

/**
 * Read access to the audio cache: the saved playback position ("cache index") and the cache
 * state of an item, both keyed by the item's uri. StatusListener hears of every state change.
 */
public interface AudioCacheManager {

    /**
     * Told of every change of an item's state.
     */
    interface StatusListener {
        /**
         * state is the item's new state; key is the same string used for the lookups.
         */
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    /**
     * The saved playback position of the item, or a negative value when none is saved.
     */
    int getCacheIndex(String id);

    /**
     * The item's state, NONE for an item the cache does not track.
     */
    CacheItem.CacheItemState getState(String key);
}
