/*
 * Plays a playlist's tracks one at a time through a single MediaPlayer that is built anew for
 * every track. onStartCommand dispatches the commands to play, pause, halt and startTrack.
 * startTrack picks a data source (cached file, asset or uri) and prepares asynchronously; the
 * prepared listener starts playback, and the completion and error listeners lead to onTrackEnd and
 * failTrack. Every state change goes through setState, which mirrors the state into the playlist
 * and the cache index and broadcasts it. A PLAY that arrives without a playlist is kept in the
 * pending fields until the static onPlaylistLoaded callback hands a list over on the main thread.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind it to hand over their playlist
 * and read its state, and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS as start commands. A
 * downloaded episode is played from its file in the audio cache, any other from its URL. The
 * service tells the screens what happens through local broadcasts and the cache index's states,
 * and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service {

    /** The states of the player; the names travel as the STATE extra. */
    public enum PlaybackState {
        Playing,
        Paused,
        Stopped,
        Preparing
    }

    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * The screens must send and read these exact strings, because the keys are private.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The broadcasts go through LocalBroadcastManager, so only receivers in this process see them.
     * Each one carries CATEGORY_DEFAULT, so a receiver's filter must list that category for the
     * intent to match.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The same id is used when the channel is created on API 26+ and in the notification builder.
     * The two must match for the notification to be shown.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * positionTick reschedules itself with this delay, so the screens hear the position about once
     * a second while a track plays.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The running service, for the playlist manager's static callbacks. Read and written on the
     * main thread only.
     */
    private static AudioService instance;

    /** Who drives the service; the screens set 2 and read it back from STATE_CHANGED. */
    public int playerType;
    /** Index of the current track in the playlist, -1 when the playlist does not hold it. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts as Stopped. Only setState assigns it, so every change is mirrored into the playlist
     * and the cache index and then broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next releasePlayer. getDuration and seekTo touch the player
     * only while this is set.
     */
    private boolean prepared;
    /**
     * startTrack sets fromCache and streaming from the data source it chose; for an asset both
     * stay false. streaming is true only for a REMOTE_FILE or LIVE_STREAM uri that was not found
     * in the cache.
     */
    private boolean fromCache;
    private boolean streaming;
    /** Where playback starts once the player is prepared, in ms. */
    private int seekOnPrepare;
    /**
     * Null until the first track or pending title arrives. getNowPlayingText then falls back to
     * the no_track string.
     */
    private String nowPlayingText;
    /**
     * Set by the screens through setPlaylistChanged and consumed at the start of the next
     * onStartCommand.
     */
    private boolean playlistChanged;

    /** A PLAY that came while the service held no playlist; it runs when one is loaded. */
    private boolean waitingForPlaylist;
    /**
     * pendingTrackIndex, pendingSeekTo and pendingPlaylistId are copied from the PLAY that found
     * no playlist, and takeLoadedPlaylist replays them. A null pendingPlaylistId accepts any
     * loaded list.
     */
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private String pendingPlaylistId;

    private AudioCacheService audioCacheService;
    /**
     * Set only when bindService succeeded, so onDestroy unbinds at most once.
     */
    private boolean cacheBound;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Runs on the main handler and reschedules itself only while Playing on a prepared player. Any
     * other state ends the loop at its next run.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null && prepared) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * audioCacheService is null until onServiceConnected runs. Tracks started before then are not
     * looked up in the cache, and no cache states are written.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Without a binder there is no cache to ask, and every episode is streamed.
            audioCacheService = service instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder) service).serviceReference.get()
                    : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player that startTrack has already replaced are ignored here.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A seekOnPrepare of 0 means the start, so no seek is made. A position set through
            // seekTo while preparing is applied here.
            if (seekOnPrepare > 0) {
                mp.seekTo(seekOnPrepare);
            }
            // A pause that came while preparing keeps the player paused at its start position.
            if (state == PlaybackState.Preparing) {
                startPlaying();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                onTrackEnd();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // failTrack halts and releases this player, so the return value only keeps the
            // completion listener from firing.
            if (mp == player) {
                failTrack();
            }
            // Handled here, so no completion follows.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The static instance lets onPlaylistLoaded reach the service. onDestroy clears it only if
        // it still points to this service.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist from API 26. IMPORTANCE_LOW keeps the playback notification
        // from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache service knows which episodes are downloaded and where their files are.
        Intent cacheIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.START");
        cacheIntent.setClass(getApplicationContext(), AudioCacheService.class);
        // bindService returns false when the cache service cannot be bound. cacheBound then stays
        // false, and onDestroy skips unbinding.
        cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built on this service. Clients reach the service
        // through it, the same way cacheConnection reaches the cache.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not recreate the service with a null intent, so
        // each call here carries an intent that was actually sent.
        String action = intent.getAction();

        // A pending playlist change is applied before the command, so PLAY and NEXT work with the
        // refreshed track index.
        if (playlistChanged) {
            playlistChanged = false;
            refreshNowPlaying();
        }

        if (ACTION_PLAY.equals(action)) {
            // The sender's player type replaces the stored one only when the extra is present.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without the extra the index is -1. play then falls back to the current track, or to
            // track 0 when trackIndex is -1.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            if (playlist != null) {
                play(index, seekTo);
            } else {
                requestPlaylist(intent, index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the flag drops a PLAY that is still waiting for its playlist, so a later
            // load does not start playback.
            waitingForPlaylist = false;
            // The stopped track starts from its beginning next time.
            if (state != PlaybackState.Stopped) {
                broadcastPosition(0);
            }
            halt();
        } else if (ACTION_NEXT.equals(action)) {
            // Playlist.next picks the new current index. startTrack then always restarts from 0,
            // even when the index stayed the same.
            if (playlist != null && playlist.getTrackCount() > 0) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                startTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.getTrackCount() > 0) {
                // As with NEXT, the playlist chooses the index and the track restarts from 0.
                playlist.previous();
                startTrack(playlist.getCurrentIndex(), 0);
            }
        }
        // START only creates the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // Removing the tick first means no position broadcast runs after the service is gone.
        handler.removeCallbacks(positionTick);
        releasePlayer();
        // Passing true also removes the notification, including one that pause left behind.
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        audioCacheService = null;
        super.onDestroy();
    }

    /**
     * Called by the playlist manager, on its worker thread, when it has loaded a playlist. A PLAY
     * waiting for that playlist then plays its track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Moves the work to the main thread, where instance and the service's fields are read and
        // changed. If the service is gone by then, the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist manager, on its worker thread, with the playlist it expanded. A PLAY
     * waiting for that playlist then plays its track.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        // Handled like a loaded list. The id check in takeLoadedPlaylist decides whether a waiting
        // PLAY uses it.
        onPlaylistLoaded(expanded);
    }

    /**
     * The action strings are private, so screens build their start intents from these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a screen's playlist. Playback goes on; the current track is looked up in the new
     * list, and the list gets the player's state.
     */
    public void setPlaylist(Playlist playlist) {
        // trackIndex starts at -1 and becomes valid only when the current track's uri is found in
        // the new list. Otherwise the next PLAY without an index starts track 0.
        this.playlist = playlist;
        trackIndex = -1;
        if (playlist != null) {
            // The list learns the player's current state now; later changes reach it through
            // setState.
            playlist.playerState = state;
            if (currentItem != null) {
                trackIndex = playlist.indexOfUri(currentItem.uri);
                if (trackIndex != -1) {
                    // The list's copy replaces currentItem, so a refreshed title shows. The lookup
                    // matched on the uri alone.
                    currentItem = playlist.getTrack(trackIndex);
                    playlist.setCurrentIndex(trackIndex);
                }
            }
        }
    }

    /**
     * Marks the playlist as changed by its screen; the now-playing text and the notification are
     * read again from it at the next command.
     */
    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // onTrackEnd reads this at each track end, so a change applies when the current track
            // finishes.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL when the service holds no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The track being played, paused or last stopped; an empty item before any. */
    public AudioItem getCurrentTrack() {
        // Never null, so screens can read its fields without a check; the empty item has all its
        // fields null.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing, paused or preparing a track. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The current track comes from its URL over the network. */
    public boolean isStreaming() {
        // Both checks need a live player. After halt the flags may still hold the last track's
        // values, but these methods report false.
        return player != null && streaming;
    }

    /** The current track comes from its downloaded file in the cache. */
    public boolean isPlayingFromCache() {
        return player != null && fromCache;
    }

    /**
     * The playback position in ms; while preparing, the position playback will start at; -1 with
     * no player.
     */
    public int getPosition() {
        if (player == null) {
            return -1;
        }
        // getCurrentPosition is not called before onPrepared; the planned start is reported
        // instead. For example, a PLAY with SEEK_TO 90000 reports 90000 until the player is
        // prepared.
        return prepared ? player.getCurrentPosition() : seekOnPrepare;
    }

    /** The length of the prepared track in ms, -1 when none is prepared. */
    public int getDuration() {
        // player is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player == null) {
            return;
        }
        // While preparing, the position is stored and applied in onPrepared. Either way the
        // screens hear the new position at once.
        if (prepared) {
            player.seekTo(position);
        } else {
            seekOnPrepare = position;
        }
        broadcastPosition(position);
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * Plays the track at index: resumes it when it is the paused current track, else starts it
     * from seekTo. An index that names no track means the current one, or the first.
     */
    private void play(int index, int seekTo) {
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(trackIndex) ? trackIndex : 0;
        }
        AudioItem item = playlist.getTrack(index);
        // A null track ends the call with no change to the player or the state.
        if (item == null) {
            return;
        }
        // Only the same index with the same uri on a live player counts as the current track.
        // Anything else, including the same uri at another index, goes through startTrack.
        if (player != null && index == trackIndex && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    startPlaying();
                } else {
                    // A paused player that is still unprepared returns to Preparing, so onPrepared
                    // starts it once it is ready.
                    setState(PlaybackState.Preparing);
                }
            }
            // Playing or preparing it already.
            return;
        }
        startTrack(index, seekTo);
    }

    /** Prepares the track at index from its cached file or its URL; onPrepared starts it. */
    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist.getTrack(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists. releasePlayer also resets prepared.
        handler.removeCallbacks(positionTick);
        releasePlayer();

        // The same index and the same uri mean a restart of the current track. No TRACK_CHANGED is
        // broadcast, and no STOPPED is written for it.
        boolean trackChanged = index != trackIndex || !AudioItem.areSame(item, currentItem);
        if (trackChanged && state != PlaybackState.Stopped) {
            // The track left behind is no longer playing.
            setCacheState(currentItem, PlaybackState.Stopped);
        }
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        seekOnPrepare = seekTo;
        // Reset here so isStreaming and isPlayingFromCache never report the previous track's
        // source.
        fromCache = false;
        streaming = false;
        if (trackChanged) {
            broadcastTrackChanged(index);
        }
        // setNowPlayingText broadcasts only when the text differs, so restarting a track sends
        // nothing.
        setNowPlayingText(nameOf(item));

        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            // A downloaded copy wins over every other source, whatever the item's type. The cache
            // is asked by uri.
            if (audioCacheService != null && audioCacheService.hasItem(item.uri)) {
                player.setDataSource(audioCacheService.getPath(item.uri));
                fromCache = true;
            } else if (item.isAsset()) {
                // Assets are opened under the playlist's folder: folder "shows" and uri "ep1.mp3"
                // open "shows/ep1.mp3". openFd throws an IOException for a compressed asset, and
                // the catch below then calls failTrack.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
                // A LOCAL_FILE uri is played the same way but does not count as streaming.
                streaming = item.isRemote();
            }
            // The state becomes Preparing before prepareAsync, because onPrepared starts playback
            // only from Preparing. A pause in the meantime turns it into Paused.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to set the source or to start preparing stops the service and reports
            // the track by name.
            failTrack();
        }
    }

    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        // startForeground runs on every start, so the notification is rebuilt with the current
        // text each time.
        startForeground(R.id.audio_playback_notification, buildNotification());
        handler.removeCallbacks(positionTick);
        // The first tick comes one interval after the start, then one per interval.
        handler.postDelayed(positionTick, POSITION_INTERVAL_MILLIS);
    }

    private void pause() {
        // Pausing while Preparing leaves the player alone, since a MediaPlayer cannot be paused
        // before it is prepared. onPrepared then sees Paused and skips startPlaying.
        if (state == PlaybackState.Playing) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            // Paused or Stopped: nothing to do.
            return;
        }
        handler.removeCallbacks(positionTick);
        setState(PlaybackState.Paused);
        // The notification stays, no longer tied to the service.
        stopForeground(false);
    }

    /**
     * At the end of a track the repeat mode decides: ONE_TRACK plays it again, ALL_TRACKS goes on
     * and wraps to the first, OFF goes on and stops after the last.
     */
    private void onTrackEnd() {
        handler.removeCallbacks(positionTick);
        // A finished track starts from its beginning next time.
        broadcastPosition(0);
        // Without a playlist the count is 0, so the ended track counts as the last one and
        // playback halts.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        int count = playlist != null ? playlist.getTrackCount() : 0;
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // The same player is reused and the state stays Playing, so no state broadcast and no
            // cache write happen.
            player.seekTo(0);
            player.start();
            handler.postDelayed(positionTick, POSITION_INTERVAL_MILLIS);
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS && count > 0) {
            // With 4 tracks, the end of index 3 starts (3 + 1) % 4 = 0.
            startTrack((trackIndex + 1) % count, 0);
        } else if (trackIndex + 1 < count) {
            // With OFF, or ALL_TRACKS on an empty list, the next index plays while one exists.
            // With 3 tracks, the end of index 2 leads to halt.
            startTrack(trackIndex + 1, 0);
        } else {
            halt();
        }
    }

    /** A data source that cannot be played: the service stops and tells the screens why. */
    private void failTrack() {
        // halt runs first, so the screens get the Stopped state before the error. currentItem
        // survives halt and names the track in the message.
        halt();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nameOf(currentItem)));
        broadcastManager.sendBroadcast(intent);
    }

    /** Releases the player, goes to Stopped, leaves the foreground and ends the started service. */
    private void halt() {
        handler.removeCallbacks(positionTick);
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service. While screens are still bound, it keeps running until
        // they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared never outlives the player.
        prepared = false;
    }

    /**
     * With no playlist the PLAY is kept, and the playlist manager is asked to load the list through
     * the intent the screen sent along.
     */
    private void requestPlaylist(Intent intent, int index, int seekTo) {
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        // The id ties the wait to one playlist; takeLoadedPlaylist ignores lists with another id.
        pendingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // The reply comes back through onPlaylistLoaded on the manager's worker thread.
                loadIntent.send();
                // The flag is set only after send succeeded. Without a load intent it stays unset,
                // and this PLAY has no later effect.
                waitingForPlaylist = true;
                // The episode's title stands for it until the list is there.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            } catch (PendingIntent.CanceledException e) {
                waitingForPlaylist = false;
            }
        }
    }

    /** Plays the kept PLAY once the playlist it names has been loaded. */
    private void takeLoadedPlaylist(Playlist loaded) {
        // Loads are ignored when no PLAY waits, or when an id is pending and this list has another
        // one. The wait lasts until the matching list arrives or STOP clears it.
        if (!waitingForPlaylist || loaded == null
                || (pendingPlaylistId != null && !pendingPlaylistId.equals(loaded.id))) {
            return;
        }
        waitingForPlaylist = false;
        // A screen may have handed over the same list meanwhile; its instance is kept.
        if (playlist == null || !playlist.isSameAs(loaded)) {
            setPlaylist(loaded);
        }
        // Replays the kept index and offset. If the same track is already paused, play resumes it.
        play(pendingTrackIndex, pendingSeekTo);
    }

    /** Reads the current track again from the playlist, which its screen may have refreshed. */
    private void refreshNowPlaying() {
        // Does nothing with no list or no track. When the refreshed list no longer holds the
        // track, the old index and text stay.
        if (playlist == null || currentItem == null) {
            return;
        }
        int index = playlist.indexOfUri(currentItem.uri);
        if (index == -1) {
            return;
        }
        trackIndex = index;
        currentItem = playlist.getTrack(index);
        setNowPlayingText(nameOf(currentItem));
        if (state == PlaybackState.Playing) {
            // The foreground notification is rebuilt only while Playing, so a paused notification
            // keeps its old text.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** The title of an item, or its uri when it has none. */
    private static String nameOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        // An empty title counts as none, so the uri is shown instead. The null check lets
        // failTrack build its message before any track was set.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist and the cache index are updated before the broadcast goes out.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        setCacheState(currentItem, newState);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem goes as a Parcelable extra and is null before any track.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes an item's playback state to the cache index, where the rows and the episode screen's
     * status line read it. Preparing leaves it as it is.
     */
    private void setCacheState(AudioItem item, PlaybackState playbackState) {
        // Preparing is never written, so a cache row keeps its previous state until playback
        // starts, pauses or stops.
        if (audioCacheService == null || item == null || playbackState == PlaybackState.Preparing) {
            return;
        }
        // Playing maps to STREAMING for a network source and to PLAYING otherwise; Paused maps to
        // PAUSED, and Stopped to STOPPED.
        audioCacheService.setState(item.uri, playbackState == PlaybackState.Playing
                ? (streaming ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING)
                : playbackState == PlaybackState.Paused
                ? CacheItem.CacheItemState.PAUSED
                : CacheItem.CacheItemState.STOPPED);
    }

    private void setNowPlayingText(String text) {
        // A null text is ignored, so a PLAY without a TITLE keeps the previous text. An unchanged
        // text sends no broadcast.
        if (text != null && !text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // An empty string goes out when there is no track, so EXTRA_FILE is never null for
        // receivers.
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Names the episode; a tap opens the playlist's screen (the list screen when the playlist
     * names none) at the current track.
     */
    private Notification buildNotification() {
        // A null or empty activityClassName falls back to Podcast39473.
        String activityClassName = playlist != null
                && playlist.activityClassName != null && playlist.activityClassName.length() > 0
                ? playlist.activityClassName
                : Podcast39473.class.getName();
        Intent openIntent = new Intent();
        openIntent.setClassName(this, activityClassName);
        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the activity forward
        // through onNewIntent instead of stacking a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These extra keys are plain strings without PREFIX, so the activity must read exactly
        // "TRACK_INDEX" and "fromNotification".
        openIntent.putExtra("TRACK_INDEX", trackIndex);
        openIntent.putExtra("fromNotification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, each build updates the extras of the same
        // PendingIntent. FLAG_IMMUTABLE exists from API 23, and API 31+ requires mutability to be
        // declared.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, flags);

        // setOnlyAlertOnce keeps the notification, rebuilt on each startForeground call, from
        // alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }
        return builder.build();
    }
}
