/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in a field and also writes it to private SharedPreferences. The static helpers
 * readStatus, isBusy, isSaving and isExpanding read that stored copy, so other components can
 * query it without a service instance. The loaded or expanded playlist is kept in a static field,
 * so EXPAND and SAVE work on whatever was last stored there. A CANCEL intent takes effect in
 * onStartCommand on the main thread by flagging the running loader and expander, and the worker
 * checks those flags after the job returns.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous calls like
 * running playlist load, expand, and save jobs on a background thread, and
 * communicating with the caller (usually an Activity) when these jobs
 * are done, via Broadcast Intents.
 */
public class Podcast39473_PlaylistManager extends IntentService {


    private static final String ACTION_PREFIX = "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.";

    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL is also intercepted in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.valtavio.SuzeOrmanFreeApp.PlaylistManager.";
    /**
     * Intent extra keys; the same keys are reused on outgoing broadcasts for the file name,
     * playlist ID and status.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum accepted age of a loaded playlist in milliseconds; zero or negative accepts any age,
     * and an absent extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of four parallel string arrays (files, titles, descriptions, track types) that
     * EXPAND passes to the expander; all four must be supplied, since an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Defaults to false, and has effect only when the EXPAND intent also carries a non-empty file
     * name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_ACTION_PREFIX = "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.";

    /**
     * Sent for every failed or cancelled job; receivers tell the jobs apart by the status extra
     * and by which of the file name and playlist ID extras are present.
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Set in onCreate; every broadcast goes through it, so delivery stays within this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared across the process; replaced only
     * after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by this instance; the copy persisted in preferences is what the static query
     * helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The job currently or most recently run; kept in fields so onStartCommand and onDestroy, on
     * the main thread, can flag it as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast39473_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Podcast39473_PlaylistManager");
    }

    /**
     * Builds a LOAD request only; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast39473_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);

        // Always load the latest version of the playlist, regardless of when it was last loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a Playlist only when the loader finished without being cancelled or FAILED and the
     * data is young enough; every other case returns null, with the status set to say why.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before the load starts, so the age is measured from the start of the
                // load rather than its end.
                long now = System.currentTimeMillis();

                // Load the playlist from the given file.
                playlistLoader.load(this, playlistFile);
                if (!playlistLoader.isCancelled() &&
                        (!(playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.FAILED))) {
                    // Example: with maxAgeMillis of one day (86,400,000) and a timestamp two hours
                    // before now, age is 7,200,000 and the playlist is FRESH. A timestamp later
                    // than now gives a negative age, which counts as STALE when maxAgeMillis is
                    // positive.
                    long age = now - playlistLoader.timestampMillis;

                    // Use the loaded playlist only if it is not older than maxAgeMillis;
                    // a maxAgeMillis of zero or less accepts any age.
                    if (maxAgeMillis <= 0 ||
                            (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service learns of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            // If not loaded successfully, set status to indicate failure.
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preferences file name used in writeStatusPref.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager",
                                                                      Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusKey = "STATUS";
            if (prefs.contains(statusKey)) {
                status = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components replace the shared playlist that SAVE and EXPAND operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED; a missing
     * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // Only save if there is a playlist and a file name to save it to:
        if (playlist != null && fileName != null && !("".equals(fileName))) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field like a load; onDestroy leaves it alone while the status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we have not returned yet, we have an error:
        setStatus(PlaylistStatus.ERROR_SAVING);

        // fileName may be null here; broadcastError then omits that extra.
        broadcastError(fileName,null);
    }

    /**
     * Must run before any broadcast that reports status, because broadcastError reads this field
     * instead of taking the status as a parameter.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Write the new status to preferences:
        String statusKey = "STATUS";
        writeStatusPref(statusKey, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is persisted
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it stands, which is why every caller sets the failure status
        // first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written, even one
     * written by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy means LOADING or EXPANDING; isSaving covers SAVING.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because the service's Context is attached
        // only by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel ongoing load or expand tasks, but leave saving alone.
        if (!(this.status == PlaylistStatus.SAVING)) {
            // A loader is flagged CANCELLED only while it is still PENDING or LOADING; a finished
            // loader keeps its state.
            if (playlistLoader != null) {
                if (playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.PENDING ||
                    playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.LOADING) {
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // Unlike the loader, the expander is checked whatever the current status is.
        if (playlistExpander != null) {
            if (playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.EXPANDING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action;
     * unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Do nothing if no intent specified:
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isBusy reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

                // A loaded playlist older than this age is treated as stale; defaults to one day:
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);

                // Catch the case in which playlistFile is null or empty:
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile,null);
                    return;
                }

                // Now load the playlist from that file:
                Playlist playlist = loadPlaylist(playlistFile, maxAgeMillis);

                // Cancellation is checked before success, so a playlist that finished loading
                // while CANCEL arrived is discarded: its FRESH status is overwritten with
                // CANCELLED_LOADING and currentPlaylist is left unchanged.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile,null);
                } else if (playlist != null) {
                    if (playlist != null) {

                        // Update the current playlist:
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before reading the ID, so the broadcast carries the ID of the
                        // playlist now shared through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loadPlaylist returned null; the status extra carries whatever
                    // loadPlaylist left, such as STALE or NOT_FOUND.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the whole expand works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist currentPlaylist = Podcast39473_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    // Nothing to expand:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // Captured before expanding, so error broadcasts name the playlist that was being
                // expanded.
                String playlistId = currentPlaylist.id;
                final Playlist playlist;

                // Actions specific to EXPAND action:
                final int filesResID =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Default to false, do not save after expanding:
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding =
                        (!"".equals(fileName) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Catches a CANCEL that reached onStartCommand before this job built its expander.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylist.id);
                    return;
                } else if (currentPlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The new expander keeps the current playlist's ID and source and copies
                        // its title, description, author and image, so the result is built from
                        // that metadata plus the four resource arrays.
                        playlistExpander =
                                new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.source);
                        if (playlistExpander != null) {
                            // A missing resource ID extra leaves 0 here, and getStringArray
                            // rejects an unknown ID with Resources.NotFoundException.
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            playlistExpander.title = currentPlaylist.title;
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;

                            playlist =
                                    playlistExpander.withTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                        } else {
                            playlist = null;
                        }
                    }
                }

                // As with LOAD, cancellation is checked before success, so a cancelled expand
                // never replaces currentPlaylist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (playlist != null) {

                    // With saveAfterExpanding set, the status then moves on to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the audio service know the playlist was expanded:
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later SAVE request
                        // writes the expanded version.
                        Podcast39473_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so this save completes before the next
                        // queued intent is handled.
                        savePlaylist(playlist, fileName);
                    }

                } else {
                    // No playlist was expanded:

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null,playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the shared currentPlaylist; a null playlist or a missing file
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand, which sets the 'cancelled' flag.
            }
        }
    }

    // Cancel the running load or expand task by setting a cancelled flag:
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the flags reach a job
            // already running on the worker thread; the CANCEL intent itself is still queued and
            // is ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf stops the service, after which onDestroy applies its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
