/*
 * A synchronized, least-recently-used index of audio items keyed by uri. Every setter goes through
 * use(), which moves the key to the end of the LinkedHashMap, then calls trim() outside the lock.
 * trim drops unpinned items from the front until the count fits size, and deletes their files in a
 * FileDeleteTask that reports to deleteListener. State changes reach statusListener only after the
 * lock is released, so listeners can call back into the map. write and read turn the whole map
 * into JSON and back for the loader, saver and updater services, and mergeFrom folds another map
 * in.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.net.Uri;

import com.valtavio.SuzeOrmanFreeApp.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache index: for each item's uri, its state, the path of its file, whether it is
 * pinned and its saved playback position ("cache index"). It holds at most its size of items;
 * past that, unpinned items are dropped, the least recently used first, their files deleted and
 * deleteListener told. statusListener is told of every state change. The cache services save and
 * load maps as JSON files.
 */
public class AudioCacheMap {

    /**
     * Told after a dropped item's file deletion finishes, with success as FileDeleteTask reports
     * it.
     */
    public interface FileDeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * The map that stands for "no cache".
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Name of the cache directory under the application's files.
     */
    private static final String CACHE_DIRECTORY = "audio_cache";

    /**
     * What the map holds for one key.
     */
    private static class Entry {
        /**
         * These defaults describe an untracked key: no path, NONE, unpinned, position -1. The
         * getters return the same values for keys the map does not hold.
         */
        String path = "";
        CacheItemState state = CacheItemState.NONE;
        boolean pinned;
        int cacheIndex = -1;
    }

    /**
     * volatile, so a listener set on one thread is seen by the thread that runs trim or
     * notifyStatus; each field is read once into a local before use.
     */
    volatile FileDeleteListener deleteListener;
    volatile AudioCacheManager.StatusListener statusListener;

    /**
     * A limit on the number of items, not on bytes. Pinned items and the key just used can keep
     * the map above it.
     */
    private final int size;

    /**
     * In order of last use: every change moves its key to the end.
     */
    private final LinkedHashMap<String, Entry> items = new LinkedHashMap<>();

    /**
     * deleteListener may be null; read makes maps without one, and the field can be set later.
     */
    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * True when the map tracks the key, in any state.
     */
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the item has its downloaded file in the cache: it is pinned and its state is not
     * one without a finished file (NONE, QUEUED, DOWNLOADING, CANCELLED, ERROR).
     */
    public synchronized boolean hasItem(String key) {
        Entry entry = items.get(key);
        // An item can be tracked yet not held: an unpinned DOWNLOADED item gives false, and so
        // does a pinned QUEUED one.
        return entry != null && entry.pinned && hasFinishedFile(entry.state);
    }

    private static boolean hasFinishedFile(CacheItemState state) {
        // Written as exclusions, so any state not listed here counts as having a finished file.
        return state != CacheItemState.NONE
                && state != CacheItemState.QUEUED
                && state != CacheItemState.DOWNLOADING
                && state != CacheItemState.CANCELLED
                && state != CacheItemState.ERROR;
    }

    public synchronized CacheItemState getState(String key) {
        Entry entry = items.get(key);
        return entry != null ? entry.state : CacheItemState.NONE;
    }

    /**
     * The state is set and the key moved under the lock, while trim and the listener call run
     * after it is released, so a listener can call back into this map without deadlock. Setting
     * the same state again still marks the key as used but sends no notification.
     */
    public void setState(String key, CacheItemState state) {
        boolean changed;
        synchronized (this) {
            Entry entry = use(key);
            changed = entry.state != state;
            entry.state = state;
        }
        trim(key);
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Pinning protects the item from trim. Unpinning makes it eligible, but trim keeps the key
     * just used, so it can be dropped only by a later trim.
     */
    public void setPinned(String key, boolean pinned) {
        synchronized (this) {
            use(key).pinned = pinned;
        }
        trim(key);
    }

    /**
     * The saved playback position, -1 when none is saved.
     */
    public synchronized int getCacheIndex(String key) {
        Entry entry = items.get(key);
        return entry != null ? entry.cacheIndex : -1;
    }

    /**
     * Also creates the entry for an untracked key, with state NONE and no path.
     */
    public void setCacheIndex(String key, int index) {
        synchronized (this) {
            use(key).cacheIndex = index;
        }
        trim(key);
    }

    /**
     * Two separately locked steps, so another thread can see the new index before the new state;
     * only the state step can notify.
     */
    public void setCacheIndexState(String key, int index, CacheItemState state) {
        setCacheIndex(key, index);
        setState(key, state);
    }

    /**
     * The path of the item's file, "" when it has none.
     */
    public synchronized String getPath(String key) {
        Entry entry = items.get(key);
        return entry != null ? entry.path : "";
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            use(key).path = path;
        }
        trim(key);
    }

    /**
     * A copy of what the map holds for the key; CacheItem.empty() for a key it does not track.
     */
    public synchronized CacheItem getItem(String key) {
        Entry entry = items.get(key);
        if (entry == null) {
            return CacheItem.empty();
        }
        // QUEUED and DOWNLOADING mark an item whose file is not finished yet.
        boolean isTemporary = entry.state == CacheItemState.QUEUED
                || entry.state == CacheItemState.DOWNLOADING;
        // Built fresh from the entry's values on each call, so the caller holds no reference into
        // the map.
        return new CacheItem(entry.path, entry.state, isTemporary);
    }

    /**
     * The directory of downloaded files, under the application's files.
     */
    public String getCacheDirectory() {
        // Only builds the path; nothing here creates the directory.
        return new File(AppContext.get().getFilesDir(), CACHE_DIRECTORY).getAbsolutePath();
    }

    /**
     * A new path in the cache directory for a download of the key: the time and the uri's file
     * name.
     */
    public String newTempPath(String key) {
        // Any character other than a letter, digit, dot, underscore or dash becomes an underscore,
        // so a last segment "My Talk.mp3" becomes "My_Talk.mp3".
        String name = getDisplayName(key).replaceAll("[^A-Za-z0-9._-]", "_");
        // The millisecond prefix gives two downloads of one key, made in different milliseconds,
        // different names.
        return new File(getCacheDirectory(), System.currentTimeMillis() + "_" + name).getAbsolutePath();
    }

    /**
     * A readable name for the key: the file name at the end of its uri, or the key itself when
     * the uri has no path.
     */
    public String getDisplayName(String key) {
        // A uri whose path ends in /talks/b.mp3 gives b.mp3. One with no path segment, or an empty
        // last one, gives back the whole key.
        String name = Uri.parse(key).getLastPathSegment();
        return name != null && name.length() > 0 ? name : key;
    }

    /**
     * Takes in the items of another map. A key this map does not track is copied; for a key both
     * track, the other map's values win where it holds one (a state other than NONE, a path, a
     * position), and the item is pinned if either map pins it.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, then merged under this one. The two
        // locks are never held together, so two maps merging into each other can't deadlock.
        LinkedHashMap<String, Entry> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> otherEntry : other.items.entrySet()) {
                Entry copy = new Entry();
                copy.path = otherEntry.getValue().path;
                copy.state = otherEntry.getValue().state;
                copy.pinned = otherEntry.getValue().pinned;
                copy.cacheIndex = otherEntry.getValue().cacheIndex;
                others.put(otherEntry.getKey(), copy);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Entry> otherEntry : others.entrySet()) {
                Entry theirs = otherEntry.getValue();
                // Removing and re-putting moves every merged key to the end, so merged items count
                // as the most recently used, in the other map's order.
                Entry mine = items.remove(otherEntry.getKey());
                if (mine != null) {
                    // Example: mine is DOWNLOADED at /x with index 40, and theirs is NONE with no
                    // path and index -1. The result is DOWNLOADED at /x with index 40, pinned if
                    // either map pinned it.
                    if (theirs.state == CacheItemState.NONE) {
                        theirs.state = mine.state;
                    }
                    if (theirs.path == null || theirs.path.length() == 0) {
                        theirs.path = mine.path;
                    }
                    if (theirs.cacheIndex < 0) {
                        theirs.cacheIndex = mine.cacheIndex;
                    }
                    theirs.pinned = theirs.pinned || mine.pinned;
                }
                items.put(otherEntry.getKey(), theirs);
            }
        }
        // null keeps no key back, so any unpinned item, merged ones included, can be dropped if
        // the merge pushed the map over its size.
        trim(null);
    }

    /**
     * The key's entry, created when the map does not track it, moved to the end as the most
     * recently used. Called with the map's lock held.
     */
    private Entry use(String key) {
        // Removing and then putting is what moves an existing key to the end of the order.
        Entry entry = items.remove(key);
        if (entry == null) {
            entry = new Entry();
        }
        items.put(key, entry);
        return entry;
    }

    /**
     * Drops unpinned items, the least recently used first, until the map is within its size,
     * keeping the key just used (none when null). The dropped items' files are deleted and deleteListener is told.
     */
    private void trim(String keep) {
        // Keys and paths are gathered under the lock; files are deleted and the listener told only
        // after it is released.
        final List<String> droppedKeys = new ArrayList<>();
        final List<String> droppedPaths = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, Entry>> iterator = items.entrySet().iterator();
            // Stops once the count fits or the iterator runs out; if only pinned items and keep
            // remain, the map stays over size. Example: size 2 with unpinned a and b, then c used:
            // a is dropped and the loop ends at 2 items.
            while (items.size() > size && iterator.hasNext()) {
                Map.Entry<String, Entry> entry = iterator.next();
                if (!entry.getValue().pinned && (keep == null || !keep.equals(entry.getKey()))) {
                    iterator.remove();
                    droppedKeys.add(entry.getKey());
                    droppedPaths.add(entry.getValue().path);
                }
            }
        }
        for (int i = 0; i < droppedKeys.size(); ++i) {
            final String key = droppedKeys.get(i);
            final String path = droppedPaths.get(i);
            // A dropped item with no path, or with no file on disk, is removed silently;
            // deleteListener is told only when a delete was attempted.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // Read when the background delete finishes, so a listener set in the
                        // meantime is the one told.
                        FileDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private void notifyStatus(String key, CacheItemState state) {
        // Read once, so a concurrent change to the field can't make it null between the check and
        // the call.
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Writes the map to the file as JSON: {"items": [{"key", "path", "state", "pinned",
     * "index"}, ...]}, the least recently used item first.
     */
    void write(File file) throws IOException, JSONException {
        // Entries are copied into JSON under the lock and the file is written after the lock is
        // released, so disk I/O does not hold up other threads that use the map.
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, Entry> entry : items.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("key", entry.getKey());
                item.put("path", entry.getValue().path);
                item.put("state", entry.getValue().state.name());
                item.put("pinned", entry.getValue().pinned);
                item.put("index", entry.getValue().cacheIndex);
                array.put(item);
            }
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(root.toString().getBytes("UTF-8"));
        } finally {
            // Closed in finally, so the stream is freed even when the write throws.
            out.close();
        }
    }

    /**
     * Reads a map written by write. An item saved while DOWNLOADING comes back QUEUED: no
     * transfer outlives the process that saved it, and a queued item is downloaded again.
     */
    static AudioCacheMap read(File file, int size) throws IOException, JSONException {
        // The whole file is buffered before parsing, because JSONObject is built from a string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A file without "items", or an item missing a field, throws JSONException, which read
        // passes on to its caller.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // The returned map has no listeners; the caller has to set them.
        AudioCacheMap map = new AudioCacheMap(size, null);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            Entry entry = new Entry();
            entry.path = item.getString("path");
            entry.state = CacheItemState.valueOf(item.getString("state"));
            if (entry.state == CacheItemState.DOWNLOADING) {
                entry.state = CacheItemState.QUEUED;
            }
            entry.pinned = item.getBoolean("pinned");
            entry.cacheIndex = item.getInt("index");
            // Entries go straight into items with no trim, so a file with more than size items is
            // kept whole until the next change. The order in the file becomes the
            // least-recently-used order.
            map.items.put(item.getString("key"), entry);
        }
        return map;
    }
}
