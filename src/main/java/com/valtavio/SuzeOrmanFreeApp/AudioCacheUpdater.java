/*
 * IntentService that records a finished download in a named cache file without switching to it.
 * The worker finds the map (registered, saved or new), sets its path, pin and DOWNLOADED state,
 * writes it back, registers it and broadcasts the result. The autoplay details are passed through
 * to the broadcast untouched. It puts itself in the foreground through
 * AudioCacheSaver.enterForeground under its own notification id. Requests run in order on one
 * worker, and the stopped flag cancels those still queued once the service is destroyed.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valtavio.SuzeOrmanFreeApp.CacheItem.CacheItemState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name, else the one saved in
 * that file, else a new one, gets the item pinned and DOWNLOADED at PATH; it is saved to the file
 * and registered with AudioCacheService.putCache. Broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, ERROR with KEY when the file can't be read or written, CANCELLED with KEY when
 * the service is stopped before the update starts. Started with startForegroundService, so on
 * API 26 and later it enters the foreground itself.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";

    /**
     * Only intents with this action are handled; any other action is dropped silently.
     */
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = PREFIX + "AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = PREFIX + "extra.KEY";
    static final String EXTRA_PATH = PREFIX + "extra.PATH";
    /**
     * AUTOPLAY and AUTOPLAY_INTENT are not used here; they are copied from the request into the
     * SAVED broadcast for its receiver.
     */
    static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or another action gets no broadcast at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Checked once, before the file work, so an update already past this point still completes
        // after onDestroy.
        if (stopped) {
            broadcast(BROADCAST_CANCELLED, key);
            return;
        }
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A registered map wins over the file, so changes held in memory are kept. A
                // missing file gives a fresh map at the default size rather than an error.
                map = file.exists()
                        ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Each setter locks and trims on its own. Pinning keeps later trims from dropping the
            // item, and hasItem needs both the pin and the DOWNLOADED state.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setState(key, CacheItemState.DOWNLOADED);
            // A failed write jumps to ERROR before putCache runs, so a map read from the file or
            // newly made is then not registered.
            map.write(file);
            AudioCacheService.putCache(filename, map);

            Intent saved = newBroadcast(BROADCAST_SAVED, key);
            saved.putExtra(EXTRA_PATH, path);
            saved.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The PendingIntent is copied only when present, so a receiver finds the extra missing
            // rather than null.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                saved.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            broadcastManager.sendBroadcast(saved);
        } catch (IOException | JSONException e) {
            // ERROR carries only KEY; PATH and the autoplay extras are not sent.
            broadcast(BROADCAST_ERROR, key);
        }
    }

    /**
     * Every broadcast carries KEY and CATEGORY_DEFAULT; SAVED adds the rest.
     */
    private Intent newBroadcast(String action, String key) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        return intent;
    }

    private void broadcast(String action, String key) {
        broadcastManager.sendBroadcast(newBroadcast(action, key));
    }
}
