/*
 * Runs a single podcast episode screen. It shows the episode's title, its place in the playlist, a
 * relative publish date, the description, the cache status and the playback position, and it
 * offers play, pause, stream, download, cancel, delete, rewind, stop and share actions. onStart
 * takes the playlist from Podcast39473_PlaylistManager, binds AudioService and AudioCacheService,
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both services,
 * sets their fields to null and unregisters the receivers. Playback commands go to AudioService as
 * intents or direct calls, download and delete requests go to AudioCacheService, and the receivers
 * feed state, position and download progress back into the views. The shared fields playlist and
 * trackIndex choose the episode every handler acts on, and seek positions are stored per episode
 * URL in the cache service so they can be restored when the episode is shown again.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavio.SuzeOrmanFreeApp.AudioService.PlaybackState;

import java.util.Date;

/**
 * Episode view — full-screen episode detail with transport controls, seek bar,
 * and episode metadata.
 */
public class Podcast39473_Episode extends AndromoActivity {

    /**
     * Gates the download entries. When false, the context menu never offers the download items,
     * and onPrepareOptionsMenu hides download, cancel and delete. Being static, it is shared by
     * every instance of this screen.
     */
    private static boolean downloadEnabled = true;

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AUTOPLAY = 11;
    /**
     * These ids are handed to addMenuItem and matched in onContextItemSelected. They must stay
     * distinct from one another, because addMenuItem skips any id that is already present in the
     * menu.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * A single static checker used by isParentReachable, shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /** Playlist shown by this screen */
    private Playlist playlist;

    /** The episode index in the playlist (-1 = no episode selected) */
    private int trackIndex = -1;

    /**
     * Obtained in onCreate, which runs before onStart registers the three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound playback service. It is set in onServiceConnected and reset to null on disconnect and
     * in onStop. Callers check it for null before use, either directly or through isPlaylistActive
     * and isPlayingCurrentTrack, which test it first.
     */
    private AudioService audioService;
    /**
     * Bound cache service, with the same lifetime as audioService. When it is null, the download
     * and delete paths fall back to explicit intents that start AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so each start/stop cycle holds exactly one registration
     * per receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * Options menu items found in onCreateOptionsMenu. They stay null until the menu exists, which
     * is why every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The container around the transport buttons. updatePlayButtons points its click listener at
     * play or pause to match the button currently shown.
     */
    private View controlsView;
    /**
     * Cached seek bar lookup. It is cleared in onStop and found again by getSeekBar, resetProgress
     * or updateSeekBar. Its progress is the position sent as SEEK_TO and stored as the cache
     * index.
     */
    private SeekBar seekBar;
    /**
     * When true, the share item is forced to show as an always-visible action with its icon; when
     * false, it is removed from the options menu.
     */
    private boolean shareEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set only when onToolbarSwatchReady receives a real color, not NO_COLOR.
     */
    private int toolbarColor;
    /**
     * Toggled by the blinker runnable on each run, so the current-time view alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;

    // Play mode from preferences — set in onStart()
    private PlayMode playMode = PlayMode.STREAM;

    // Status text
    private TextView statusView;
    /**
     * Text views cached on first use by setTotalTime and setCurrentTime; the status view is cached
     * by setStatusText and showStatusMessage.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Looked up lazily by the progress handler and by hideDownloadProgress, since the first
     * progress broadcast may arrive before either has run.
     */
    private ProgressBar downloadProgress;

    /**
     * Set before bindService so that onStart does not bind a second time while a connection is
     * pending. Both flags are cleared in onStop after unbinding.
     */
    private boolean audioBindRequested;
    private boolean audioServiceConnected;

    /**
     * Play button click handler
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preference play mode cached in onStart, so a change made in the preferences
            // screen applies from the next onStart onward.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause button click handler
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing unless the service is playing this playlist at the displayed index; see
            // pausePlayback.
            pausePlayback();
        }
    }

    /**
     * Single listener instances shared by the buttons and by controlsView. updatePlayButtons swaps
     * controlsView between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Index of the podcast activity in activity_000_classes, resolved once in onCreate. A value of
     * -1 means no entry matched.
     */
    int parentIndex = -1;

    /**
     * AudioService connection callback
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is ignored and audioServiceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) obj).serviceReference.get();
            if (audioService == null) return;
            audioServiceConnected = true;
            // Refreshes the seek bar, the listener and the buttons against the service before the
            // playlist is reconciled below.
            updateSeekBar();
            if (playlist != null) {
                // Adopt the service playlist when it is the same one; otherwise
                // hand this playlist to the service unless it is busy.
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it is given this playlist and marked with player
                // type 2. This is the same value this screen sends in PLAYER_TYPE extras and
                // checks in STATE_CHANGED broadcasts.
                if (servicePlaylist == null || servicePlaylist.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // adopt new playlist from service
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playerState == PlaybackState.Preparing
                        || servicePlaylist.playerState == PlaybackState.Playing
                        || servicePlaylist.playerState == PlaybackState.Paused) {
                } else {
                    // The service holds a different playlist that is idle, so it is replaced with
                    // this one. If that playlist is Preparing, Playing or Paused, the empty branch
                    // above leaves the service and this screen's playlist as they are.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-track and download items depend on the service's playlist, so the
                // options menu is rebuilt once reconciliation is done.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the playlist's current index is the displayed track and the service is
                    // paused on that same item, the time display starts blinking to mark the
                    // pause.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        // this activity is showing this track
                        if (audioService.getPlayerState() == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentTrack();
                            if (item != null && item.isSameAs(audioService.getCurrentTrack())) {
                                // item is the current item and is paused
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // See if we can use the other playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // No playlist yet. The service's playlist is adopted only if it is non-empty, its
                // player type is 2, and it names this activity class or contains its filter; the
                // service's current track is then shown.
                if ((servicePlaylist != null) && (servicePlaylist.getTrackCount() > 0)) {
                    if (audioService.playerType == 2) {
                        String name = Podcast39473_Episode.this
                                .getClass().getName();
                        if (name.equals(servicePlaylist.activityClassName)
                                || name.contains(servicePlaylist.activityClassFilter)) {
                            // the service class matches this activity class or filter
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Clearing the reference makes every null check treat the service as gone until the
            // next connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service. On connect it loads the caches and then shows the cache
     * status and stored position of the displayed episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
            // Marked connected even when the reference is null, so onStart does not bind again;
            // the work below runs only with a live service.
            audioCacheConnected = true;
            if (audioCacheService != null) {
                // The shared cache file is merged first and this podcast's file is selected after
                // it. onStart repeats these two calls in the same order when the service is
                // already connected.
                audioCacheService.mergeCache("audio_cache.dat");
                audioCacheService.selectCache("Podcast39473_cache.dat");
                if (playlist != null) {
                    // show the current cache status
                    AudioItem item = playlist.getTrack(trackIndex);
                    // A null track skips the status and position refresh, but the menu items are
                    // still updated below.
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // check if we should use the audioService position
                        boolean serviceIsCurrentItem = audioService != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        // otherwise restore the saved position
                        if (!serviceIsCurrentItem) {
                            // The stored position is restored only when the service is not on this
                            // exact track; if it is, updateSeekBar has already shown the service's
                            // own position.
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            audioCacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Same pending/connected pair as for the audio service, applied to the cache service binding.
     */
    private boolean audioCacheConnected;
    private boolean audioCacheBindRequested;

    /**
     * Created with the activity, so it posts to the thread that built the screen. It runs the
     * delayed status refresh after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Initial text color. applyToolbarColor replaces it when a color is passed in or when the
     * toolbar theme attribute resolves.
     */
    private int toolbarTextColor = -536870913;

    /**
     * BroadcastReceiver for events from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the five actions registered in onStart reach this receiver.
            // NOW_PLAYING_TEXT_CHANGED is accepted but changes nothing here.
            String action = intent.getAction();
            if ("com.valtavio.SuzeOrmanFreeApp.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX", -1);
                // A different index is shown; a broadcast for the track already displayed does not
                // redraw the view.
                if (trackIndex != Podcast39473_Episode.this.trackIndex) {
                    // toggle to a new track
                    showTrack(trackIndex);
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.STATE");
                // Defaults to 0 when the extra is absent, which fails the type 2 check below.
                int playerType = intent.getIntExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.valtavio.SuzeOrmanFreeApp.extra.CURRENT_ITEM");
                // Reacts only when this screen owns playback: the player type is 2, the playlist's
                // current index is the displayed track, and the broadcast item matches it. Any
                // other state change resets the seek bar, shows Play and stops blinking.
                if (playerType == 2 && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentTrack())) {
                    // The STATE extra must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other string, including null.
                    PlaybackState pbState = PlaybackState.valueOf(state);
                    updatePlayButtons(pbState == PlaybackState.Playing);
                    if (pbState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // Playing shows the cache state when the cache knows the file, for example
                        // DOWNLOADED for a cached episode. When the state is NONE or there is no
                        // cache service, PLAYING is shown instead.
                        CacheItem.CacheItemState cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.PLAYING);
                        setStatusText(cacheState);
                    } else if (pbState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheItemState.PAUSED);
                    } else if (pbState == PlaybackState.Stopped) {
                        // Stopped puts the seek bar and time back to zero. The status then shows
                        // the cache state, or nothing if that falls back to STOPPED, which
                        // setStatusText renders as empty.
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheItemState cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.STOPPED);
                        setStatusText(cacheState);
                    } else if (pbState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getTrack(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasItem(item.uri))) {
                                showStatusMessage(context.getString(R.string.buffering));
                            }
                        }
                        // Preparing returns before the goto-track update below. The buffering text
                        // appears only for a downloadable episode that is not yet in the cache, or
                        // when no cache service is bound.
                        return; // don't refreshCacheStatus
                    }
                    // The goto-current-track item is refreshed only once playback has actually
                    // started.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILE");
                // Positions for other files are ignored. The received position moves the seek bar
                // and is also stored as the file's cache index, which restoreProgress reads back
                // later.
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.valtavio.SuzeOrmanFreeApp.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setCacheIndex(fileUrl, position);
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound; otherwise the error broadcast leaves the
                // status unchanged.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheItemState.ERROR);
                }
            }
        }
    }

    /**
     * BroadcastReceiver for events from the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                // Progress for other URLs, and for an empty or missing URL, is ignored.
                // getCurrentFileUrl returns an empty string when no track is shown, so nothing
                // matches then.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    long bytesRead = intent.getLongExtra("com.valtavio.SuzeOrmanFreeApp.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.valtavio.SuzeOrmanFreeApp.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows bytes read of total bytes and the
                    // progress bar is updated. With a total of 0 or a missing total, only the byte
                    // count is shown.
                    if (totalBytes > 0L) {
                        showStatusMessage(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are converted with toProgressUnits before reaching the
                        // ProgressBar, which takes int values. The bar hides itself as soon as
                        // progress is no longer below the total, as when both convert to the same
                        // number of units.
                        int progress = TimeFormatter.toProgressUnits(bytesRead);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Download state may have changed, so download, cancel and delete visibility
                    // is recomputed.
                    updateMenuItems();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheItemState.CANCELLED);
                    // A cancelled download hides the progress bar along with setting the CANCELLED
                    // status.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.ERROR_MESSAGE");
                    // The downloader's own message is shown when present; otherwise the generic
                    // ERROR status text is used.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheItemState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * BroadcastReceiver for events from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files that this screen merges and selects trigger a menu refresh.
            if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
                if (filename != null && (
                        filename.equals("audio_cache.dat")
                        || filename.equals("Podcast39473_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                // A download starting for the shown file changes which menu items apply.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden, the
                // menu is refreshed, and the status shows DOWNLOADED.
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheItemState.DOWNLOADED);
                    // Stores DOWNLOADED for the file, together with the bound service's current
                    // position when one is known. The value -1 means no position, and then only
                    // the state is written.
                    if (audioCacheService != null && playlist != null) {
                        // store the new status, together with the service's playback position when known
                        int savedPosition = -1;
                        if (audioService != null) {
                            savedPosition = audioService.getPosition();
                        }
                        if (savedPosition != -1) {
                            audioCacheService.setCacheIndexState(fromUrl, savedPosition, CacheItem.CacheItemState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(fromUrl, CacheItem.CacheItemState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // refresh the status after a delay
                    if (handler != null) {
                        // The deleted message stays for 4.5 seconds. It is then replaced by
                        // PLAYING or PAUSED from the service, or else by the cache state. The URL
                        // is read when the runnable runs, so it reflects whichever episode is
                        // shown at that moment.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheItemState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheItemState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFileUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast is shown at once, independently of the delayed status refresh.
                    Toast.makeText(Podcast39473_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheItemState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ERROR".equals(action)) {
                // This action, like STATUS_CHANGE, carries the URL in the FILE extra, while the
                // other cache actions use FROM_URI.
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILE");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheItemState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUrl = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILE");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must name a CacheItemState constant, because
                        // Enum.valueOf throws for any other string.
                        CacheItem.CacheItemState status = CacheItem.CacheItemState.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this screen directly rather than relying only on the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cases that break fall through to the analytics call and return true; all other cases
        // return directly.
        switch (item.getItemId()) {
            case MENU_DOWNLOAD: {
                // Download current episode (no autoplay)
                if (audioCacheService != null) {
                    // With a bound service, the download starts directly. Otherwise an explicit
                    // DOWNLOAD intent starts the service with the URL and autoplay off, so the
                    // request works before binding completes.
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    // Let the cache service start the download
                    Intent intent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case MENU_DOWNLOAD_AUTOPLAY: {
                // Without a playlist or a track at trackIndex there is nothing to download, yet
                // the item still counts as handled.
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getTrack(trackIndex);
                if (audioItem == null) return true;
                // A fresh request code keeps this PendingIntent distinct from earlier ones, so
                // Android does not treat it as the same pending intent and reuse older extras.
                int requestCode = RequestCodes.next();
                PendingIntent autoplayIntent = Podcast39473.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                } else {
                    Intent intent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", true);
                    intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;
            }
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // Cancelling needs the bound service; without it the selection is consumed and
                    // nothing happens.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case MENU_STREAM: {
                // Streams regardless of the preference play mode, unlike MENU_PLAY, which passes
                // the cached playMode.
                playTrack(PlayMode.STREAM);
                break;
            }
            case MENU_PLAY: {
                playTrack(playMode);
                break;
            }
            case MENU_PAUSE: {
                // Pause applies only when the service is playing this playlist at the displayed
                // index.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }
            case MENU_STOP: {
                // STOP is sent only when the service holds this playlist, so playback started from
                // another playlist is left alone.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case MENU_REWIND: {
                if (isPlaylistActive()) {
                    // isPlaylistActive guarantees audioService is non-null here. The service seeks
                    // to 0 and 0 is stored as the cache index of the playlist's current track; the
                    // seek bar is reset only when that track is the one shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentTrack();
                        if (audioItem != null) audioCacheService.setCacheIndex(audioItem.uri, 0);
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case MENU_DELETE: {
                if (audioCacheService != null) {
                    // Deletion goes through the bound service when available, otherwise through an
                    // explicit DELETE intent carrying the URL.
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
            // Ids this screen does not define are passed on to the default handling.
            default: return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs to be set here because onStart, which always follows onCreate, registers the
        // receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the custom toolbar title
        setToolbarTitle(R.string.Podcast39473_activity_title);

        // Inflate the music controls stub layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the episode controls layout, and NO_ID keeps the inflated
        // root's own id. If inflation yields null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Init play/pause buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        // Both buttons get click listeners and long-press context menus, and the controls
        // container gets a context menu too.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) controlsView = findViewById(R.id.buttons);
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // Resolve parent: index of the podcast activity in the parent class list
        if (this.parentIndex == -1) {
            // Scans each listed string array for the entry that, prefixed with the package name
            // and a dot, equals the podcast activity's full class name. The labelled break leaves
            // both loops at the first match; for example, entries {X, Podcast39473} give index 1,
            // and no match leaves -1.
            int[] classArrays = {R.array.activity_000_classes};
            int index = -1;
            search:
            for (int arrayId : classArrays) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";
                for (int k = 0; k < classNames.length; k++) {
                    if ("com.valtavio.SuzeOrmanFreeApp.Podcast39473".equals(prefix + classNames[k])) {
                        index = k;
                        break search;
                    }
                }
            }
            this.parentIndex = index;
        }

        // Restore state
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes this key, so it holds the index shown before
            // recreation, which may be -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Restore from intent extras if playlist transferred via PlaylistManager
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39473_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        // Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into the content ad layout; onDelayedAdLoad repeats this into the same layout.
        ActivityLifecycleHelper.loadAds(this, adLayout);

        // The hardware volume keys adjust the music stream on this screen, matching the audio that
        // AudioService plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply themed toolbar colors to the episode controls
        applyToolbarColor(ThemeUtils.NO_COLOR);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist, the menu holds only its header title.
        if (audioCacheService == null || playlist == null) return;

        AudioItem audioItem = playlist.getTrack(trackIndex);
        // Branch for a missing, non-downloadable or already cached track: only the playback,
        // rewind and delete entries apply. Every other track falls through to the
        // download-oriented entries below.
        if (audioItem == null
                || !audioItem.isDownloadable()
                || audioCacheService.hasItem(getCurrentFileUrl())) {

            // add play/pause/stop
            if (audioService == null) {
                // isPlayingCurrentTrack is false without a service, so this test never reaches
                // audioService and Play is always added.
                if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                // Pause appears only while the service is actively playing this track; Stop
                // appears while it is playing or paused on it.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only once the seek bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered only for a file the cache already holds.
            if (audioCacheService.hasItem(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
            return;
        }

        // The download entries need the global flag and a cache state other than queued,
        // downloading, downloaded or playing.
        if (downloadEnabled && canDownload(getCurrentFileUrl())) {
            addMenuItem(menu, MENU_DOWNLOAD_AUTOPLAY, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }
        // Cancel appears while the file is queued or downloading.
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
            addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        String fileUrl = getCurrentFileUrl();
        boolean canStream = false;
        if (audioCacheService != null) {
            CacheItem.CacheItemState status = audioCacheService.getState(fileUrl);
            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused; for example, QUEUED or NONE allow it.
            canStream = !(status == CacheItem.CacheItemState.STREAMING
                    || status == CacheItem.CacheItemState.DOWNLOADING
                    || status == CacheItem.CacheItemState.DOWNLOADED
                    || status == CacheItem.CacheItemState.PLAYING
                    || status == CacheItem.CacheItemState.PAUSED);
        }
        if (canStream) {
            addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }
        // isPlayingCurrentTrack checks audioService for null first, so these isPlaying and
        // isPaused calls run only with a bound service.
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.hasItem(getCurrentFileUrl())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so later state changes can toggle visibility without re-inflating
        // the menu. They are replaced each time the menu is created again.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share item is found, forced to show as an action and given its icon; with sharing
        // off it is removed outright.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The screen layout holds the music_controls stub inflated in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Apply the toolbar swatch color to the music controls and header backgrounds,
     * and the text color to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        
        // NO_COLOR means no swatch: backgrounds are left unchanged, but the text colour is
        // still applied.
        if (color != ThemeUtils.NO_COLOR) {
            // The swatch color is stored and painted behind both the controls and the episode
            // header.
            toolbarColor = color;
            
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        // The text color is applied whether or not a swatch color arrived.
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // Compute and cache the text color
        if (textColor == ThemeUtils.NO_COLOR) {
            // With NO_COLOR, the text color is resolved from the toolbar_theme attribute. If the
            // attribute is absent and resolves to 0, the previous toolbarTextColor is kept.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        
        // Apply the text color to icons and text dynamically
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and fills it with the text color, so both transport icons
        // match the toolbar text.
        if (playImage != null) {
            playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        // The time, status, track-number and date texts all take the same color as the icons.
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTextColor);
        }
        
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTextColor);
        }
        
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarTextColor);
        }
        
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTextColor);
        }
        
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTextColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again into the content layout once the delayed load fires.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ActivityLifecycleHelper.loadAds(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent's
            // TRACK_INDEX.
            setIntent(intent);
            // Always check for a transferred playlist (from PlaylistManager)
            Playlist transferredPlaylist = Podcast39473_PlaylistManager.getCurrentPlaylist();
            // A playlist from the manager replaces the current one; a null result keeps the
            // existing playlist.
            if (transferredPlaylist != null) {
                playlist = transferredPlaylist;
            }
            int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a track index, the current playlist position and display are kept.
            if (requestedIndex != -1) {
                // a specific track was requested
                showTrack(requestedIndex);
            }
            // Without a track index the current state is kept
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // The playlist's current index is the track being played, which may differ
                    // from the one displayed; -1 means there is none.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.download: {
                // Same download path as the context menu item: a direct call when bound, an
                // explicit intent otherwise.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.rewind: {
                // Same rewind steps as the context menu item; isPlaylistActive ensures
                // audioService is non-null.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentTrack();
                        if (audioItem != null) audioCacheService.setCacheIndex(audioItem.uri, 0);
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.preferences: {
                // Play mode changes made in preferences are picked up by the next onStart.
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            }
            case R.id.share: {
                // The text takes the form "title (author, artist, date) uri", dropping whatever is
                // missing. For example, only an artist gives "title (artist) uri" and only a date
                // gives "title (date) uri". A date that DateParser cannot parse is left out.
                String text = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getTrack(trackIndex);
                    if (audioItem != null) {
                        String trackName = audioItem.title;
                        String author = audioItem.author;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.pubDate;
                        boolean includeAuthor = author != null && author.length() > 0;
                        boolean includeArtist = artist != null && artist.length() > 0;
                        boolean includePubDate = pubDate != null && pubDate.length() > 0;
                        if (includeAuthor || includeArtist || includePubDate) {
                            trackName += " (";
                            if (includeAuthor) {
                                trackName += author;
                                if (includeArtist) {
                                    trackName += ", " + artist;
                                }
                                if (includePubDate) {
                                    java.util.Date pubDateObj = DateParser.parse(pubDate);
                                    if (pubDateObj != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this,
                                                pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeArtist) {
                                trackName += artist;
                                if (includePubDate) {
                                    java.util.Date pubDateObj = DateParser.parse(pubDate);
                                    if (pubDateObj != null) {
                                        trackName += ", " + DateUtils.formatDateTime(this,
                                                pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includePubDate) {
                                java.util.Date pubDateObj = DateParser.parse(pubDate);
                                if (pubDateObj != null) {
                                    trackName += DateUtils.formatDateTime(this,
                                            pubDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackName += ")";
                        }
                        trackName += " ";
                        trackName += audioItem.uri;
                        text = trackName;
                    }
                    // Once a playlist exists, the window title is replaced by the built text,
                    // which stays empty when no track is at trackIndex.
                    title = text;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to resource string and sent as plain text
                // through ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is shown only when the service holds this playlist and its current index is a real
        // track other than the one displayed; for example, the service at index 4 while index 2 is
        // shown makes it visible.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(same && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // The download items need the flag, a bound cache and a playlist. Cancel is shown here for
        // a queued or downloading file, while updateMenuItems checks downloading only.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getTrack(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isDownloadable();
            boolean isCached = audioCacheService.hasItem(fileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && !isCached && canDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && !isCached && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                // Delete is shown for any downloadable episode the cache holds.
                deleteItem.setVisible(isDownloadable && isCached);
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist comes back from Podcast39473_PlaylistManager in
        // onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The manager supplies the playlist on first start and after recreation, when the field
        // starts out null.
        if (playlist == null) {
            playlist = Podcast39473_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // An index already chosen or restored takes priority over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // check if there is a track index in the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }
        
        // Cache play mode preference
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind services
        if (!audioServiceConnected && !audioBindRequested) {
            // The flag is set before binding so that a second onStart during a pending connection
            // does not bind again.
            audioBindRequested = true;
            Intent audioIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheConnected && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            // The cache service is started as well as bound, so under Android's started-service
            // rules it keeps running after onStop unbinds. BIND_IMPORTANT raises its priority
            // while bound.
            Intent cacheIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheConnected && audioCacheService != null) {
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache("Podcast39473_cache.dat");
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            // Filter for the five AudioService actions that AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            // DOWNLOADED is registered here, but FileDownloaderReceiver handles only PROGRESS,
            // CANCELLED and ERROR.
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            // Filter for the eight cache actions AudioCacheServiceReceiver dispatches on.
            IntentFilter intentFilter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // When the service is not yet bound, this returns early, and onServiceConnected runs it
        // again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Called before unbinding, while audioCacheService still holds the bound instance; it may
        // be null if the connection never completed.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds whenever a bind was requested, even if the connection has not arrived yet, then
        // clears both flags so the next onStart binds again.
        if (audioServiceConnected || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (audioCacheConnected || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheConnected = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        
        // Each receiver is unregistered and nulled, so onStart creates and registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cached views are dropped here and looked up again on next use.
        statusView = null;
        seekBar = null;
    }

    /**
     * An entry is added only if its id is absent, so no id appears twice in the menu. Group and
     * order are both 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Returns false without a cache service. Otherwise a download is allowed unless the file is
     * queued, downloading, downloaded or playing; for example, NONE or PAUSED give true.
     */
    private boolean canDownload(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheItemState status = audioCacheService.getState(fileUrl);
        return !(status == CacheItem.CacheItemState.QUEUED
                || status == CacheItem.CacheItemState.DOWNLOADING
                || status == CacheItem.CacheItemState.DOWNLOADED
                || status == CacheItem.CacheItemState.PLAYING);
    }

    /**
     * Reports NONE when no cache service is bound.
     */
    private CacheItem.CacheItemState getCacheStatus(String fileUrl) {
        return (audioCacheService != null) ? audioCacheService.getState(fileUrl) : CacheItem.CacheItemState.NONE;
    }

    /**
     * Prefers the cache state and uses fallback only when it is NONE, including when no cache
     * service is bound; for example, no service with fallback PLAYING gives PLAYING.
     */
    private CacheItem.CacheItemState resolveCacheStatus(String fileUrl, CacheItem.CacheItemState fallback) {
        CacheItem.CacheItemState status = (audioCacheService != null)
                ? audioCacheService.getState(fileUrl)
                : CacheItem.CacheItemState.NONE;
        return (status != CacheItem.CacheItemState.NONE) ? status : fallback;
    }

    /**
     * Returns an empty string when there is no playlist or no track at trackIndex; the receivers
     * reject empty URLs, so broadcasts never match then.
     */
    private String getCurrentFileUrl() {
        if (playlist == null) return "";
        AudioItem audioItem = playlist.getTrack(trackIndex);
        return (audioItem != null) ? audioItem.uri : "";
    }

    /**
     * Finds the seek bar once and caches it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the seek bar's progress, or 0 when there is no seek bar; playTrack sends it as the
     * resume position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Finds the progress bar lazily and hides it if it exists.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A null or empty URL never counts as the current file, even when getCurrentFileUrl is empty
     * too.
     */
    private boolean isCurrentFile(String fileUrl) {
        String currentFileUrl = getCurrentFileUrl();
        return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(currentFileUrl);
    }

    /**
     * Compares the playlist's current index with the displayed index without consulting the
     * service; with no playlist it is false.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Counts only DOWNLOADING; a queued file gives false.
     */
    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheItemState status = audioCacheService.getState(fileUrl);
        return status == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * True when the bound service holds this same playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Like isPlaylistActive, but additionally requires the service's index to be the displayed
     * track.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex);
    }

    /**
     * False without a cache service; otherwise true for the QUEUED and DOWNLOADING states.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheItem.CacheItemState cacheStatus = audioCacheService.getState(file);
        return cacheStatus == CacheItem.CacheItemState.QUEUED
                || cacheStatus == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * Acts only when the service is on this playlist and track. The cache state is written as
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheItemState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Play the current track: local items directly, cached files from the cache,
     * otherwise stream or download depending on the play mode.
     */
    private void playTrack(PlayMode playMode) {
        // An invalid index or a missing playlist returns before anything is sent to either
        // service.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null) {
            // The service is handed this playlist even if it held another one, marked as player
            // type 2 and flagged as changed.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
        }
        AudioItem audioItem = playlist.getTrack(trackIndex);
        if (audioItem == null) return;
        // Local or bundled files play directly with no cache check. The seek bar position is sent
        // as SEEK_TO and stored as the cache index, so a bar at 30000 resumes at 30000.
        if (audioItem.isLocalFile() || audioItem.isBundled()) {
            Intent playIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setCacheIndex(audioItem.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheItemState.PLAYING);
            startPlayback(playIntent);
            return;
        }
        // Live streams and non-downloadable items stop here and are never played through this
        // path.
        if (audioItem.type.isLiveStream() || !audioItem.isDownloadable()) return;
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // A cached file plays with the stored position. The status shows STREAMING only if the
        // service is already streaming this same file, and PLAYING otherwise.
        if (audioCacheService.hasItem(audioItem.uri)) {
            Intent playIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.SEEK_TO", seekPosition);
            audioCacheService.setCacheIndex(audioItem.uri, seekPosition);
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentTrack().uri) && audioService.isStreaming()
                    ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
            startPlayback(playIntent);
            return;
        }
        // Stream mode plays straight away. The status shows PLAYING if the service is already
        // playing this file from the cache, and STREAMING otherwise.
        if (playMode == PlayMode.STREAM) {
            Intent playIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.SEEK_TO", seekPosition);
            audioCacheService.setCacheIndex(audioItem.uri, seekPosition);
            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentTrack().uri) && audioService.isPlayingFromCache()
                    ? CacheItem.CacheItemState.PLAYING : CacheItem.CacheItemState.STREAMING);
            startPlayback(playIntent);
            return;
        }
        // Download mode stores the position first and then starts the download; a false return
        // from download shows an error toast.
        if (canDownload(audioItem.uri)) {
            String fileUrl = audioItem.uri;
            if (fileUrl != null && fileUrl.length() > 0) {
                // Downloads need external storage; without it a toast explains why nothing
                // started.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setCacheIndex(audioItem.uri, getSeekPosition());
                    if (!audioCacheService.download(fileUrl, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The start intent is sent first. If not yet connected, the same intent is used to bind, and
     * updateSeekBar is skipped because onServiceConnected will run it.
     */
    private void startPlayback(Intent playIntent) {
        startService(playIntent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Without a cache service the status text is left untouched.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheItemState status = audioCacheService.getState(fileUrl);
            setStatusText(status);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00", finding the seek bar first if it is not
     * cached.
     */
    private void resetProgress() {
        if (this.seekBar == null) 
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) 
            this.seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Only positive stored positions are applied; 0 or less leaves the bar where it is.
     */
    private void restoreProgress(String fileUrl) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getCacheIndex(fileUrl);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    /**
     * Show either the play or the pause button and route clicks on the
     * controls to the matching listener.
     */
    private void updatePlayButtons(boolean showPause) {
        // Views are found on first use, since this can run from a broadcast before any lookup has
        // happened.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        
        if (controlsView != null) {
            // The container follows the visible button, so a tap anywhere on the controls triggers
            // the matching action.
            controlsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own description.
     */
    private void setStatusText(CacheItem.CacheItemState status) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (status == CacheItem.CacheItemState.STOPPED || status == CacheItem.CacheItemState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.describe(this));
            }
        }
    }

    /**
     * Finds the total-time view lazily and sets its text.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows free text such as buffering, progress or error messages in the same view as the status
     * text.
     */
    private void showStatusMessage(String text) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) statusView.setText(text);
    }

    /**
     * Draws the episode at the given index and makes it the displayed track. If the playlist has
     * no track there, nothing changes, including trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getTrack(trackIndex);
            if (audioItem != null) {
                String title = audioItem.title;
                String description = audioItem.description;
                String pubDate = "";
                if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                    pubDate = audioItem.pubDate;
                    Date pubDateObj = DateParser.parse(pubDate);
                    Date nowObj = new Date();
                    if (pubDateObj != null) {
                        // A parsed date becomes an abbreviated phrase relative to now, such as
                        // three days ago, with minutes as the smallest unit. An unparseable date
                        // is shown as the raw string.
                        pubDate = DateUtils.getRelativeTimeSpanString(
                                pubDateObj.getTime(), nowObj.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }
                // The index is taken only after a track was found, so the other handlers see a
                // valid index.
                this.trackIndex = trackIndex;
                
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The number shown is 1-based: index 2 in a 10-track playlist passes 3 and 10
                    // to the x_of_y string.
                    String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.getTrackCount());
                    if (trackView != null) {
                        trackView.setText(trackNumber);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                
                TextView dateView = (TextView) findViewById(R.id.date_text);
                // An empty date hides the date view entirely.
                if (pubDate == null || pubDate.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setText(pubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description text.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                
                TextView authorHeadingView = (TextView) findViewById(R.id.artist_heading);
                View authorLineView = findViewById(R.id.artist_line);
                TextView authorView = (TextView) findViewById(R.id.artist_text);
                String author = "";
                if (author.length() > 0) {
                    if (authorHeadingView != null) authorHeadingView.setVisibility(View.VISIBLE);
                    if (authorLineView != null) authorLineView.setVisibility(View.VISIBLE);
                    if (authorView != null) {
                        authorView.setText(author);
                        authorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (authorHeadingView != null) authorHeadingView.setVisibility(View.GONE);
                    if (authorLineView != null) authorLineView.setVisibility(View.GONE);
                    if (authorView != null) authorView.setVisibility(View.GONE);
                }
                // The cache status is shown first. syncWithService below may overwrite it with the
                // playback state when a service is bound.
                refreshCacheStatus(audioItem.uri);
                // The download bar stays visible only while this file is downloading.
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheItemState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.uri);
                // The duration is multiplied by 1000 for the seek bar maximum, so a duration of 90
                // gives a maximum of 90000. updateSeekBar later replaces this with the service's
                // duration when the service is active on this track.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null) this.seekBar.setMax(audioItem.duration * 1000);
                }

                // The menus, buttons and status are refreshed for the new track after its fields
                // are drawn.
                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39473_activity_title);
    }

    /** Stop blinking and show the current time steadily. */
    private void stopBlinking() {
        // The time is forced visible only when both the blinker and the view exist, because
        // blinking may have left it invisible.
        if (this.blinker != null && currentTimeView != null) {
            this.blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Blink the current time, e.g. while paused. */
    private void startBlinking() {
        // Starts toggling the time view through the blinker's runnable.
        if (this.blinker != null) this.blinker.start();
    }

    /**
     * Sync episode view state with the current AudioService state.
     */
    private void syncWithService() {
        // Mirrors the STATE_CHANGED handling, but reads the service's current state and does not
        // check that the service is on this track.
        if (audioService == null) return;

        // The buttons follow the service's playing flag alone, before the state-specific handling
        // below.
        updatePlayButtons(audioService.isPlaying());

        PlaybackState state = audioService.getPlayerState();
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheItem.CacheItemState cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.PLAYING);
            setStatusText(cacheState);
        } else if (state == PlaybackState.Paused) {
            startBlinking();
            CacheItem.CacheItemState cacheState = CacheItem.CacheItemState.PAUSED;
            setStatusText(cacheState);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            CacheItem.CacheItemState cacheState = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheItemState.STOPPED);
            setStatusText(cacheState);
        } else if (state == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getTrack(trackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasItem(item.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, then the call returns early when there is
        // no seek bar or no service, leaving the buttons untouched.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null || audioService == null) return;
        // Check bound to this playlist and track
        boolean active = playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex);
        // If active and prepared, use audioService position
        if (audioService.isPrepared() && active) {
            // Prepared and active: the maximum, position and total time come from the service, and
            // a zero or negative position shows "0:00".
            this.seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDur = audioService.getDuration();
            if (totalDur > 0) {
                setTotalTime(TimeFormatter.formatTime(totalDur));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // While playing, progressUpdater is scheduled to update the bar again one second
                // later.
                this.seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Not active: the bar shows the position stored for this episode in the cache, or 0
            // when there is none or no cache service.
            AudioItem audioItem = (playlist != null) ? playlist.getTrack(trackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                int position = audioCacheService.getCacheIndex(audioItem.uri);
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                this.seekBar.setProgress(0);
            }
        }
        // A new listener replaces the previous one on every call.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only changes made by the user are acted on, which keeps the programmatic
                // setProgress calls from triggering seeks.
                if (fromUser && audioService != null) {
                    // only seek if fromUser (ie real user movement of seekbar)
                    boolean bound = (playlist != null)
                            && playlist.isSameAs(audioService
                                    .getPlaylist())
                            && (audioService.trackIndex == trackIndex);
                    // The service seeks only when it is on this playlist and track. In every case
                    // the time text and stored cache index follow the drag, so an idle episode
                    // remembers the chosen position.
                    if (bound) {
                        // bound to the audioService playing this track, so seek there
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setCacheIndex(getCurrentFileUrl(),
                                progress);
                    }
                }
            }
        });
        // Pause is shown only when the service is playing and active on this track.
        boolean showPause = audioService.isPlaying() && active;
        updatePlayButtons(showPause);
    }

    /**
     * Shows goto only with a bound service on this playlist, a displayed track, and a current
     * track different from it. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currVis = gotoCurrentTrackItem.isVisible();
            boolean newVis = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (currVis != newVis) {
                gotoCurrentTrackItem.setVisible(newVis);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete visibility and invalidates the menu at most once,
     * and only if some item changed.
     */
    private void updateMenuItems() {
        boolean needsInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem audioItem = playlist.getTrack(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isDownloadable();
            boolean isCached = audioCacheService.hasItem(fileUrl);
            if (downloadItem != null) {
                boolean vis = downloadItem.isVisible();
                // Download needs a downloadable, uncached file whose state allows downloading.
                boolean newVis = isDownloadable && !isCached && canDownload(fileUrl);
                if (vis != newVis) {
                    downloadItem.setVisible(newVis);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean vis = cancelDownloadItem.isVisible();
                // Cancel here needs the DOWNLOADING state, so a queued file does not show it.
                boolean newVis = isDownloadable && !isCached && isDownloading(fileUrl);
                if (vis != newVis) {
                    cancelDownloadItem.setVisible(newVis);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean vis = deleteItem.isVisible();
                boolean newVis = isDownloadable && isCached;
                if (vis != newVis) {
                    deleteItem.setVisible(newVis);
                    needsInvalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if (needsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the bar from the service once a second. It stops rescheduling itself once playback
     * is no longer playing, though a paused service still gets one update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // It stops when onStop has cleared the seek bar or the service is gone.
            if ((seekBar == null) || (audioService == null)) return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean bound = (playlist != null && 
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    (audioService.trackIndex == trackIndex));
                // The position is applied only when the service is on this playlist and track;
                // otherwise only the rescheduling below happens.
                if (bound) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The runnable flips the time view's visibility on each run; stopBlinking makes it visible
     * again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" argument.
        return parentReachability.isReachable(Podcast39473_Episode.this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to resolve parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
