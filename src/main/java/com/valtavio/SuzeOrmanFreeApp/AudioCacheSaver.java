/*
 * IntentService that writes a registered cache map to disk. Each request names a file; the worker
 * looks the map up with AudioCacheService.getCache, writes it to the private file of that name and
 * reports the outcome in a local broadcast. onStartCommand puts the service in the foreground
 * before each request is queued, and AudioCacheUpdater shares enterForeground with its own
 * notification id. The stopped flag makes requests still queued when the service is destroyed
 * answer CANCELLED instead of writing.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to the app's file of that
 * name, on its worker thread, and broadcasts SAVED; ERROR when there is no such map or it can't
 * be written, CANCELLED when the service is stopped before the save starts. Started with
 * startForegroundService, so on API 26 and later it enters the foreground itself.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";

    static final String BROADCAST_SAVED = PREFIX + "AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = PREFIX + "AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "AudioCacheSaver.broadcast.ERROR";

    /**
     * Same value as AudioCacheLoader's EXTRA_FILENAME, so one receiver can read the file name from
     * either service.
     */
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * The channel AudioCacheService posts its download notification to.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On API 26 and later a service started with startForegroundService must call startForeground
     * soon; this shows a quiet notification with the given id on the cache's channel.
     */
    static void enterForeground(Service service, int notificationId) {
        // Below API 26 nothing is done; there is no channel API there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists adds no second channel, so this
            // can run on every start.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            // The id is a resource id, different for the saver and the updater, so their
            // notifications don't replace each other.
            service.startForeground(notificationId, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start command, before the intent is queued for the
        // worker, so the foreground call is made even while the worker is busy.
        enterForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Checked before any work; once the flag is set, every request still queued gets
        // CANCELLED.
        if (stopped) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        // Only a map already registered is saved; nothing is read from disk here.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        try {
            // Written to the file named after the map, the same file AudioCacheLoader reads back.
            map.write(getFileStreamPath(filename));
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException | JSONException e) {
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
