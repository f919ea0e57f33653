/*
 * IntentService that turns a saved cache file back into a live map. Each request names a file; the
 * worker reads it with AudioCacheMap.read at the default size, registers it with
 * AudioCacheService.putCache, and reports the outcome in a local broadcast. Requests are handled
 * one at a time, in order, on one worker thread. The stopped flag, set when the service is
 * destroyed, lets a load that finishes after that be dropped instead of registered.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache map saved in the app's file FILENAME on its worker thread, registers it with
 * AudioCacheService.putCache under that name and broadcasts LOADED; FILE_NOT_FOUND when there is
 * no such file, ERROR when it can't be read, CANCELLED when the service is stopped before the
 * load is done. Every broadcast carries FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Shared prefix that keeps these action and extra names unique to the app.
     */
    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";

    static final String BROADCAST_LOADED = PREFIX + "AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheLoader.broadcast.ERROR";

    /**
     * Same value as AudioCacheSaver's EXTRA_FILENAME, so one receiver can read the file name from
     * either service's broadcasts.
     */
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * Set in onCreate, before any onHandleIntent call, so broadcast can always use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means false. The flag is not used here; it is only echoed back so the
        // receiver knows what to do with the loaded map.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // getFileStreamPath resolves the name in the app's private files directory.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }
        try {
            // The size comes from the default, not from the file, so every loaded map gets the
            // same limit.
            AudioCacheMap map = AudioCacheMap.read(file, AudioCacheService.defaultCacheSize());
            // Checked after the slow read, so a map read while the service was being destroyed is
            // not registered.
            if (stopped) {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
                return;
            }
            AudioCacheService.putCache(filename, map);
            broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
        } catch (IOException | JSONException e) {
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // CATEGORY_DEFAULT is added so receivers whose filters list that category still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
