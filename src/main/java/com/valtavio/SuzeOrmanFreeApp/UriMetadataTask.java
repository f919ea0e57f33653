/*
 * Background task that picks a data source by URI scheme and reads the tags through the shared
 * readMetadata helper. It releases the retriever in finally whether the read succeeds or fails.
 * Because a NumberFormatException is a RuntimeException, a non-numeric bitrate tag also yields the
 * empty result.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an audio file named by a URI: an http(s) URL is read over the network, any
 * other URI (a path or a file: URI) from local storage. A file that can't be read gives
 * {@link TrackInfo#empty()}.
 */
public class UriMetadataTask extends TrackInfoTask<String> {

    public UriMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        Uri uri = Uri.parse(uris[0]);
        String scheme = uri.getScheme();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The overload that takes a header map reads a remote URL. Here the map is empty.
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                // getPath strips a file: scheme, and a plain path parses with a null scheme, so
                // both reach the file-path overload.
                retriever.setDataSource(uri.getPath());
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // can't read.
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
