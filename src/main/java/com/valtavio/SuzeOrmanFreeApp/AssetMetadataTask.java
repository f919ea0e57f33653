/*
 * Background task that opens a bundled asset's byte range in MediaMetadataRetriever. It turns the
 * tags into a TrackInfo through the base class's readMetadata, and always releases the retriever
 * and closes the descriptor afterwards.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets. The task closes the descriptor it
 * is given. A file that can't be read gives {@link TrackInfo#empty()}.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed to execute are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // packed APK rather than at a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // can't read.
            return TrackInfo.empty();
        } finally {
            // finally runs on success and on failure, so the retriever and the descriptor are
            // freed either way; a failed close is only logged.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
