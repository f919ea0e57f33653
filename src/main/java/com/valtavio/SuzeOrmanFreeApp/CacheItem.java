/*
 * Describes one cached audio item to the rest of the app as a state from the nested enum, a file
 * path and a temporary flag. Each state maps to a string resource, so screens can show it as a
 * word.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.Context;

/**
 * What the cache holds for one item: its state, the path of its file and whether that file is a
 * download still in progress. AudioCacheMap.getItem hands out copies of this.
 */
public class CacheItem {

    /**
     * Where an item stands: its download (QUEUED to DOWNLOADED, CANCELLED, ERROR), its file
     * (READY) and its playback (PLAYING, STREAMING, PAUSED, STOPPED). NONE is an item with
     * nothing cached.
     */
    public enum CacheItemState {
        /**
         * Each constant holds the string resource id of its status word; describe resolves it
         * through the given context at call time, so the word follows that context's language.
         */
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int textId;

        CacheItemState(int textId) {
            this.textId = textId;
        }

        /**
         * A short status word for the screens.
         */
        public CharSequence describe(Context context) {
            return context.getText(textId);
        }
    }

    /**
     * True while the item's file is a download not yet finished (QUEUED or DOWNLOADING).
     */
    public boolean isTemporary;
    /**
     * The path of the item's file as the cache map holds it; "" when it has none.
     */
    public String fileName;
    public CacheItemState state;

    /**
     * Package-private, so only classes in this package build items with a file and state; other
     * code starts from empty().
     */
    CacheItem(String fileName, CacheItemState state, boolean isTemporary) {
        this.fileName = fileName;
        this.state = state;
        this.isTemporary = isTemporary;
    }

    /**
     * An item the cache does not track: no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("", CacheItemState.NONE, false);
    }
}
