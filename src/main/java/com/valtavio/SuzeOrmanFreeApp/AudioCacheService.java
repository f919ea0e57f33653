/*
 * Keeps an in-memory audio download cache and drives the worker services around it: FileDownloader
 * fetches files, and AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write cache
 * files. It sends them intents and learns the outcome from local broadcasts. Four inner receivers
 * turn those broadcasts into cache-state changes and re-broadcast them under AudioCache actions.
 * Maps are kept per cache filename in a static map, and cache points at the one for
 * currentFilename. Each started download raises activeDownloads and puts the service in the
 * foreground; when the count drops back to zero, a changed cache is saved and the notification is
 * removed.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valtavio.SuzeOrmanFreeApp.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheManager call is delegated to cache and falls back to a default (-1, NONE, "",
 * false or an empty item) when cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Turns FileDownloader broadcasts into state changes on the current cache. A key is handled
     * when its download was started for the current cache file, or when the key is present in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUDIO_CACHE_FILENAME");
            // A download started while currentFilename was "a" still carries "a" after a switch to
            // "b", so isCurrent is false for it. A missing filename extra never matches.
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The same gate recurs in each branch below, so broadcasts for keys unknown to
                    // the current map, from another cache file, are dropped.
                    if (isCurrent || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH");
                        cache.setState(fromUri, CacheItemState.DOWNLOADING);
                        // startDownload has usually already added this key. The ArraySet keeps it
                        // once, so one DOWNLOADED still releases only one slot.
                        AudioCacheService.this.addPending(fromUri);
                        Intent infoIntent = new Intent();
                        infoIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADING");
                        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", fromUri);
                        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH", toPath);
                        // Listeners receive the AudioCache form of the event with the same URI and
                        // target path.
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(infoIntent);
                    }
                }
            }
            if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH");
                        // The finished item is pinned first and then marked DOWNLOADED.
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItemState.DOWNLOADED);
                        // The PendingIntent travels in the downloader's broadcast; a cancelled
                        // PendingIntent is silently skipped.
                        boolean autoplay = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Release the foreground slot taken for this download
                        boolean disableForeground = false;
                        // This must be read before pendingDownloads is cleared just below, because
                        // isPending checks that same set; read afterwards, it would always be
                        // false and the foreground slot would never be released.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            disableForeground = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // Dropping the empty set to null is safe: isPending treats null as
                                // nothing pending, and addPending recreates it.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the key held a foreground slot.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (disableForeground) {
                            // Example: two downloads started give activeDownloads 2. The first
                            // DOWNLOADED leaves 1 and the service stays in the foreground; the
                            // second gives 0, saves if changed and removes the notification.
                            AudioCacheService.this.activeDownloads--;
                            // Clamping at 0 keeps extra completion broadcasts from driving the
                            // count negative, which would make later downloads fail to reach zero.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded through AudioCacheUpdater
                    if (!isCurrent) {
                        // This also runs when the key was handled above through
                        // cache.containsItem, because being in the current map does not stop the
                        // forward to the file the download was started for.
                        String toPath = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // AudioCacheUpdater records the path in the named cache file. Its
                            // SAVED, CANCELLED and ERROR broadcasts come back through
                            // AudioCacheUpdaterReceiver, which releases the pending slot.
                            Intent updateIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, and then the
                                // filename, key and path are set under the names the updater
                                // reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.KEY", fromUri);
                            updateIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PATH", toPath);
                            // Started as a foreground service, as startSaving does for the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("com.valtavio.SuzeOrmanFreeApp.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.valtavio.SuzeOrmanFreeApp.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH");
                        // Only the last path segment is shown. "/data/cache/x.tmp" becomes
                        // "x.tmp", a path with only backslashes is cut at the last one, and a
                        // missing path shows an empty text.
                        if (filename == null) {
                            filename = "";
                        } else {
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }
                        // The builder is shared, so this text and progress stay on it until the
                        // next update; startDownload resets the content text to "".
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // The id is the one passed to startForeground, so this replaces the
                        // foreground notification instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancel marks the item CANCELLED and sends no AudioCache broadcast of its own.
            if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        cache.setState(fromUri, CacheItemState.CANCELLED);
                        // Release the foreground slot taken for this download
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.containsItem(fromUri)) {
                        // The item is marked ERROR before listeners are told.
                        cache.setState(fromUri, CacheItemState.ERROR);
                        // The downloader's message, when present, is sent under ERROR_MESSAGE
                        // with the key under FILE. An empty or missing message falls back to
                        // broadcastErrorNoFile.
                        String message = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.broadcastError(fromUri, message);
                        } else {
                            AudioCacheService.this.broadcastErrorNoFile();
                        }
                        // As with a cancel, only a current or pending key gives back its
                        // foreground slot.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(fromUri);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of the SET_DOWNLOADED forwards sent for downloads that belong to another
     * cache file. Only keys still in pendingDownloads lower activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.PATH");
                    // The autoplay flag and PendingIntent are read from this broadcast, not from
                    // the original download broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Example: a download started for file "a", and the service then switched to
                    // "b". The key is still pending, so the slot it took in startDownload is
                    // released here once "a" has the path recorded.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast even when no slot is held.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver broadcasts count only when their filename equals savingFilename, so results of older
     * saves are ignored. Each outcome clears savingFilename, which lets startSaving accept a new
     * save of that file, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // hasChanges compares against this moment, so the cache counts as saved until
                    // the next status change or load updates lastChangeTime.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent infoIntent = new Intent();
                    infoIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.SAVED");
                    infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(infoIntent);
                    AudioCacheService.this.savingFilename = "";
                    // Load the queued filename
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is left unchanged, so hasChanges stays true and the next
                    // saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    // Load the queued filename
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save is reported as an error with an empty FILE extra.
                    AudioCacheService.this.broadcastErrorNoFile();
                    AudioCacheService.this.savingFilename = "";
                    // Load the queued filename
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Loader broadcasts come in two modes. With MERGE_AND_DELETE (from mergeCache), the loaded
     * file is merged into the current cache and then deleted; otherwise, a load of the current
     * file is finished.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The flag is echoed back by the loader, so both modes share one set of
                    // actions.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, then delete the loaded file
                        boolean merged = false;
                        // The current file is never merged into itself or deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            // The loaded map is looked up by filename in the static map. When no
                            // entry exists, nothing is merged, nothing is deleted and LOADED is
                            // not broadcast.
                            final AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    // Latch to new cache
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = cacheStatusListener;
                                    if (newCache != cache && cache != null) {
                                        // The current entries go into the loaded map, and the
                                        // loaded map becomes the current cache.
                                        newCache.mergeFrom(cache);
                                    }
                                    cache = newCache;
                                    // Update the cache map
                                    AudioCacheService.putCache(AudioCacheService.this.currentFilename, cache);
                                }
                                // The loaded file sits in the app's private files directory. It is
                                // removed on a FileDeleteTask, and the result is not checked.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(final boolean success) {
                                            // Result of the deletion is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Recording the file as not found makes later mergeCache calls for
                                // it return at once.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMap != null) {
                                    AudioCacheService.cacheMap.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping lastChangeTime makes the next saveIfChanged write the merged
                            // cache under currentFilename.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; a load for a
                        // file the service has since switched away from is ignored here.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // loadNow true lets switchCache merge the current map into the stored
                            // one when the two differ, then reattach listeners and make it
                            // current.
                            AudioCacheService.this.switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                                AudioCacheService.this.queuedLoadFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // Clearing loadingFilename lets startLoading accept this file again.
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                // Only a cancel for the file being loaded is reported.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is remembered so mergeCache will not request it
                // again; no error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastErrorNoFile();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastErrorNoFile();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * "" means no cache file is selected. selectCache then switches with loadNow true instead of
     * saving first.
     */
    private String currentFilename = "";

    /**
     * Filename of the save in progress, or "" once onCreate has run and no save is running. It
     * both matches saver broadcasts and blocks a second save of the same file.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or "" when idle. It blocks duplicate startLoading calls
     * and matches loader broadcasts.
     */
    private String loadingFilename;

    /**
     * Wall-clock milliseconds of the last confirmed save. hasChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast is sent.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Static, so entries outlive a single service instance. It is created on first putCache as a
     * ConcurrentHashMap and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    /**
     * Keys whose download holds a foreground slot. It is null when none do.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground slots taken by showForeground and not yet released by a receiver. The
     * foreground notification is removed when it reaches zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * A non-empty value is loaded when the current save finishes.
     */
    private String queuedLoadFilename = "";

    // Track deletions from the cache
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                // A failed deletion is reported as an ERROR broadcast whose message names the
                // path.
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the service object is constructed. The status listener is attached only in
     * onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Default cache size
    static int defaultCacheSize() {
        // Every new AudioCacheMap made here, at construction, in switchCache and in onCreate,
        // receives this value.
        return 1024;
    }

    /**
     * Attached to each map that becomes current, so every change reaches local listeners and marks
     * the cache as unsaved.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemState state) {
            // This makes hasChanges true until the next successful save.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.STATUS", state.name());
            statusIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Every call must be matched by one decrement in a receiver, or the service stays in the
     * foreground.
     */
    private void showForeground(Notification notification) {
        activeDownloads += 1;
        // Shares its id with the progress notifications, so later notify calls update this
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused for every download. The "audio_cache" channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves a changed cache, through the running service or a SAVE_CACHE intent
    static void requestSave(Context context, AudioCacheService service) {
        // A live instance saves only when hasChanges is true. Otherwise a SAVE_CACHE intent with
        // ONLY_IF_CHANGED true starts the service, and onStartCommand falls back to
        // currentFilename when no FILENAME is given.
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    @Override
    public final int getCacheIndex(String id) {
        if (cache != null) {
            // -1 is returned only when there is no cache.
            return cache.getCacheIndex(id);
        }
        return -1;
    }

    public final void setCacheIndex(String id, int index) {
        if (cache != null) {
            // Like the other setters below, this does nothing after onDestroy has cleared cache.
            cache.setCacheIndex(id, index);
        }
    }

    public final void setCacheIndexState(String id, int index, CacheItemState state) {
        if (cache != null) {
            cache.setCacheIndexState(id, index, state);
        }
    }

    public final void setState(String key, CacheItemState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    // Start downloading unless the file is already in the cache
    public final boolean download(String key, boolean autoplay) {
        // This never skips the on-disk check and passes no PendingIntent, so only the autoplay
        // flag reaches the downloader.
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already pending, when its file already exists, or when a
     * download was started. Returns false for a null cache, a null or empty key, or no
     * connectivity.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so repeated requests neither start a second download nor take a second
        // foreground slot.
        if (isPending(key)) {
            return true;
        }

        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            // Do not download (unless overwriting or there is no file on disk)
            boolean skipDownload = false;
            if (!overwrite && cache.hasItem(key)) {
                // The item is only ready if its path exists on disk
                String check = cache.getPath(key);
                File checkFile = new File(check);
                if (checkFile.exists()) {
                    // The item becomes READY and ALREADY_IN_CACHE is sent, with no download and no
                    // foreground slot taken.
                    cache.setState(key, CacheItemState.READY);
                    skipDownload = true;
                    result = true;

                    // Notify user of item already in cache
                    broadcastAlreadyInCache(key, check);
                }
            }
            if (skipDownload) {
                return result;
            }

            // Without connectivity, the item's state is left unchanged and false is returned.
            if (ConnectivityUtils.isAvailable()) {
                cache.setState(key, CacheItemState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cache.getCacheDirectory()).mkdirs();
                // The item's path now points at a fresh temporary file, which is the target handed
                // to the downloader.
                String tempFile = cache.newTempPath(key);
                cache.setPath(key, tempFile);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", key);
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH", cache.getPath(key));
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentFilename to tell whether the download
                // still belongs to the selected cache.
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here. The overwrite argument only decides
                // whether the on-disk check above runs.
                downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                // text/html is listed as unacceptable, so the downloader can reject responses of
                // that type.
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.valtavio.SuzeOrmanFreeApp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                AudioCacheService.this.startService(downloadIntent);
                // Only a download really started raises activeDownloads and enters the
                // foreground. It is marked pending, so its completion releases that slot.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // This takes the foreground slot released by the DOWNLOADED, CANCELLED or ERROR
                // handling.
                showForeground(notification);
                addPending(key);
                result = true;
            }
        }

        return result;
    }

    @Override
    public final CacheItemState getState(String key) {
        // Keys are reported as NONE when there is no cache.
        CacheItemState result = CacheItemState.NONE;
        if (cache != null) {
            result = cache.getState(key);
        }
        return result;
    }

    public final String getCacheDirectory() {
        // "" is returned when there is no cache.
        String result = "";
        if (cache != null) {
            result = cache.getCacheDirectory();
        }
        return result;
    }

    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setPinned(key, pinned);
        }
    }

    // Cancel a queued or running download
    public final void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast
        // then marks it and releases its slot in FileDownloaderReceiver.
        if (cache != null && key != null && key.length() > 0) {
            CacheItemState state = cache.getState(key);
            if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", key);
                cancelIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TIMESTAMP", System.currentTimeMillis());
                // The current filename is sent along with the key, as in the download intent.
                cancelIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteFile(final String key) {
        boolean result = false;
        // Returns false for a null cache, an empty key, no connectivity, or a key the map does not
        // have.
        if (cache != null && key != null && key.length() > 0 && ConnectivityUtils.isAvailable()) {
            // Cannot delete an item that does not exist in cache
            if (!cache.hasItem(key)) {
                return result;
            }

            String path = cache.getPath(key);
            // With an empty stored path, nothing is changed, yet true is still returned.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final String finalPath = path;
                    // The file is deleted on a FileDeleteTask. On success, the item is unpinned
                    // and set READY and DELETED is broadcast; otherwise an ERROR names the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            if (success) {
                                cache.setPinned(key, false);
                                cache.setState(key, CacheItemState.READY);
                                broadcastDeleted(key, finalPath);
                            } else {
                                broadcastError(key, getString(R.string.unable_to_delete_file, finalPath));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // File is missing: reset the item
                    cache.setPinned(key, false);
                    cache.setState(key, CacheItemState.READY);
                }
            }
            // True means the deletion was handled or started, not that it succeeded; the callback
            // reports the outcome.
            result = true;
        }
        return result;
    }

    public final CacheItem getCacheItem(String key) {
        // An empty item is returned instead of null when there is no cache.
        CacheItem result = CacheItem.empty();
        if (cache != null) {
            result = cache.getItem(key);
        }
        return result;
    }

    public final boolean containsItem(String key) {
        boolean result = false;
        if (cache != null) {
            // containsItem and hasItem are separate map queries; startDownload and deleteFile use
            // hasItem, while the receivers use containsItem.
            result = cache.containsItem(key);
        }
        return result;
    }

    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    public final String getPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    public final String getDisplayName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getDisplayName(key);
        }
        return result;
    }

    // Loads another cache file to merge it into the current cache and delete it
    public final void mergeCache(String filename) {
        // filename must be non-null. An empty name, a name marked by markNotFound, and the current
        // file are ignored. Otherwise the loader is started with MERGE_AND_DELETE, and
        // AudioCacheLoaderReceiver finishes the merge.
        if (filename.length() > 0) {
            boolean skipLoad = false;
            if (filename.length() > 0) {
                SharedPreferences appPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (appPrefs != null) {
                    // Reads the "notfound_" flag written by markNotFound in the same preferences
                    // file.
                    skipLoad = appPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (skipLoad || filename.equals(currentFilename)) {
                return;
            }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME", filename);
            loadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.MERGE_AND_DELETE", true);
            // loadingFilename is not set here, so a merge load neither blocks startLoading nor
            // matches the normal cancel and error handling.
            startService(loadIntent);
        }
    }

    public final void selectCache(String filename) {
        // An empty filename is ignored. A null filename is not accepted.
        if (filename.length() > 0) {
            if (cache != null) {
                // Reselecting the current file does nothing.
                if (filename.equals(currentFilename)) {
                    return;
                }
                // Without a current file, the current cache is merged into the selected one
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // The current map is merged only when the selected file already has a map in
                    // cacheMap. Otherwise switchCache starts an empty map and loads the file.
                    switchCache(filename, true);
                    return;
                }
                // Save the current cache before switching
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // With loadNow false, no merge happens. This line is also reached when cache is null.
            switchCache(filename, false);
        }
    }

    public static void putCache(String filename, AudioCacheMap cache) {
        // Null or empty filenames are ignored. A null cache removes the file's entry.
        if (filename != null && filename.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cache != null) {
                    cacheMap.put(filename, cache);
                } else {
                    cacheMap.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty filename, before any putCache, or when the file has no entry.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null) {
                result = cacheMap.get(filename);
            }
        }
        return result;
    }

    private void switchCache(String filename, boolean loadNow) {
        // Fetch the cache if it exists. If null, start loading it from file.
        AudioCacheMap storedCache = getCache(filename);
        if (storedCache == null) {
            // The placeholder is current at once, so calls during the load act on it. If the
            // loader registers another map under this filename, the LOADED handler's
            // switchCache(filename, true) merges this placeholder into it.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(filename, cache);
            startLoading(filename);
        } else {
            // Reattaching the listeners makes the stored map report to this service.
            storedCache.deleteListener = deleteListener;
            storedCache.statusListener = cacheStatusListener;

            // Merge the current cache into the stored one
            if (loadNow && cache != null && storedCache != cache) {
                storedCache.mergeFrom(cache);
            }
            cache = storedCache;
        }
        // Set last, so the LOADED handler only accepts this file once the switch is complete.
        currentFilename = filename;
    }

    final void startLoading(String filename) {
        // A second request for the file already loading is dropped. Example: loadingFilename "a"
        // makes startLoading("a") return, while startLoading("b") replaces it with "b".
        if (filename == null || filename.length() == 0
                || filename.equals(loadingFilename)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME", filename);
        // Set before startService, so loader broadcasts for this file are matched by
        // AudioCacheLoaderReceiver.
        loadingFilename = filename;
        startService(loadIntent);
        if (filename.equals(queuedLoadFilename)) {
            queuedLoadFilename = "";
        }
    }

    private void saveCache(String filename) {
        // The live cache is always saved, under the given name, even if that is not
        // currentFilename.
        startSaving(filename, cache);
    }

    /**
     * Static so it can be called with any context. apply writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences appPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String filename, AudioCacheMap cachePerm) {
        // Repeated requests for the file already being saved are dropped until a saver broadcast
        // clears savingFilename.
        if (filename == null || filename.length() == 0
                || cachePerm == null
                || filename.equals(savingFilename)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Register the cache under its filename before saving
        putCache(filename, cachePerm);
        saveIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME", filename);
        savingFilename = filename;
        // Started as a foreground service; savingFilename was set just before, so the saver's
        // broadcasts match.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    private boolean hasChanges() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 give true; after a SAVED broadcast at
        // 6000, it is false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves under currentFilename. When that is empty, startSaving returns without saving.
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    private void addPending(String key) {
        // The set is created on demand, because receivers drop it to null once it is empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Safe to call when nothing is pending or the key is null; both give false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent infoIntent = new Intent();
        infoIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADED");
        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", fromUri);
        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH", toPath);
        // Sent with a URI and a path, like DOWNLOADING and ALREADY_IN_CACHE.
        localBroadcastManager.sendBroadcast(infoIntent);
    }

    final void broadcastError(String fromUri, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILE", fromUri);
        // The message and the key go in separate extras.
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorNoFile() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks errors that are not tied to one key, such as failed loads and
        // saves or downloader errors without a message.
        errorIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent infoIntent = new Intent();
        infoIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", fromUri);
        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH", toPath);
        // Sent instead of DOWNLOADED when startDownload finds the file already on disk.
        localBroadcastManager.sendBroadcast(infoIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent infoIntent = new Intent();
        infoIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.CANCELLED");
        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Used for both cancelled saves and cancelled loads, told apart only by the filename.
        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(infoIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", key);
        deletedIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent infoIntent = new Intent();
        infoIntent.setAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.LOADED");
        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        infoIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME", filename);
        // Sent after a normal load of the current file and after a merge.
        localBroadcastManager.sendBroadcast(infoIntent);
    }

    /**
     * Set in onCreate. All broadcasts sent and received here stay inside this process.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is created with low
        // importance, hidden on the lock screen, and with badges, lights and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Allocate a cache if none is set
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here rather than where cache is declared, so status changes are reported from
        // creation on.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once; the null checks stop a second registration.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with "" instead of null makes startSaving's equals check work from the
                // first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts as "" for the same reason, for startLoading's check.
                loadingFilename = "";
            }
        }

        // Listens for the outcomes of the SET_DOWNLOADED forwards.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Nothing beyond the framework's handling is done here.
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // All four receivers are unregistered first, so no broadcast acts on the cache while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cache is cleared, because startSaving returns when its map is null.
        saveIfChanged();

        if (cache != null) {
            // The listeners are detached so the map, which may stay in cacheMap, stops calling
            // into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, the AudioCacheManager methods return their defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing beyond the framework's handling is done here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running; no other action is taken for
        // them.
        if (action.equals("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.START")) {
        } else if (action.equals("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
            // A missing FILENAME falls back to currentFilename. When both are empty, startSaving
            // returns without saving.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the cache is saved even if unchanged.
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Same fallback as for saving; a file already loading is not requested twice.
            startLoading(filename);
        } else if (action.equals("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DOWNLOAD")) {
            // Get the key, then queue a download if it is not already in the cache
            String key = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY_INTENT");
            // Unlike download(), this path passes on the overwrite flag and autoplay PendingIntent
            // from the intent.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DELETE")) {
            // Get the key, then delete
            String key = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
            // The boolean result is not used here; the outcome reaches listeners through
            // broadcasts.
            deleteFile(key);
        }
        // START_NOT_STICKY means Android does not restart the service after killing it until a new
        // start intent arrives.
        return START_NOT_STICKY;
    }
}
