/*
 * Base for background tasks that produce a TrackInfo. Subclasses implement doInBackground, and
 * AsyncTask passes their result to onPostExecute, which forwards it to the listener given at
 * construction. The static helpers let subclasses fill a TrackInfo from a MediaMetadataRetriever
 * and release the retriever afterwards.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a {@link TrackInfo} in the background and hands it to its {@link Listener} on the main
 * thread. A cancelled task does not call the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    /** Receives the result of a finished task. */
    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread, and also forwards TrackInfo.empty() when a subclass returns it.
        listener.onTrackInfo(info);
    }

    /**
     * Reads title, artist, album, year and bitrate from a retriever whose data source is set.
     * Missing tags stay empty.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitsPerSecond != null) {
            // The retriever reports bits per second, so 128000 becomes 128. A non-numeric value
            // throws NumberFormatException to the caller.
            info.bitrate = Integer.parseInt(bitsPerSecond.trim()) / 1000;
        }
        return info;
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failed release is only printed, so callers can use this in a finally block without
            // losing their result.
            e.printStackTrace();
        }
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
