/*
 * Mutable holder that readMetadata fills from file tags and the dialog reads. The listener counts
 * and status are stream-server statistics. The string tags start as empty strings, so readers need
 * no null checks.
 */
package com.valtavio.SuzeOrmanFreeApp;

/**
 * What the track info dialog shows about a track besides the item's own title and description:
 * a stream server's listener statistics and stream title, or the tags read from an audio file.
 * {@link #empty()} is the one instance that stands for "nothing found" and is compared by identity.
 */
public class TrackInfo {

    /**
     * Created with every field at its default: counts 0 and tags empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Listeners connected now. */
    public int currentListeners;
    /** 0 when the stream's source is offline, 1 when it is on the air. */
    public int status;
    /** Most listeners connected at once. */
    public int peakListeners;
    /** Listener slots the server allows. */
    public int maxListeners;
    /** Distinct listeners connected now. */
    public int uniqueListeners;
    /** Bitrate in kbit/s. */
    public int bitrate;

    /** The stream's current title, or the file's title tag; never null. */
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return title;
    }
}
