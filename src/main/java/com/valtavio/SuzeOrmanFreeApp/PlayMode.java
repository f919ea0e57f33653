/*
 * Two choices for an uncached episode, matched against the preference's stored text by constant
 * name.
 */
package com.valtavio.SuzeOrmanFreeApp;

/**
 * How an episode that is not in the cache is played: streamed from its URL, or downloaded first
 * and played from the file. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
