/*
 * Shows a podcast episode list and keeps it in step with a background audio player and a download
 * cache. onCreate either builds the playlist from four parallel string-array resources or, when
 * the list is expandable, asks the playlist manager service to load or expand it and then waits
 * for that service's local broadcasts. onStart binds the audio service and the cache service and
 * registers four local broadcast receivers; onStop saves, cancels the sync task, unbinds both
 * services and unregisters the receivers. The playlist, audioService and audioCacheService fields
 * are shared by every receiver, connection callback and menu handler, and each may be null until
 * its service connects or its broadcast arrives. Context menu entries carry the action in their
 * group id and the list position in their item id.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles player button clicks and acts as the episode adapter's open and context-menu listener,
 * so row taps and long presses come back to openEpisode, populateContextMenu and
 * onContextItemSelected.
 */
public class Podcast39473 extends AndromoActivity implements
		View.OnClickListener,
		EpisodeAdapter.OpenListener,
		EpisodeAdapter.ContextMenuListener {

	/* context menu group ids */
	static final int SHARE_MENU_GROUP = 4;
	static private final int TRACK_INFO_MENU_GROUP = 6;
	/**
	 * populateContextMenu adds each context menu entry with one of these values as its group id
	 * and the row position as its item id. onContextItemSelected switches on the group to choose
	 * the action. It also uses groups 1, 2 and 3 for ringtone, notification and alarm, so any new
	 * group must avoid those values too.
	 */
	static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	static final int DOWNLOAD_MENU_GROUP = 12;
	static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	static final int STREAM_MENU_GROUP = 14;
	static final int PLAY_MENU_GROUP = 15;
	static final int PAUSE_MENU_GROUP = 16;
	static final int STOP_MENU_GROUP = 17;
	static final int REWIND_MENU_GROUP = 18;
	static final int DELETE_FILE_MENU_GROUP = 19;

	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private Podcast39473.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog shows. showTrackInfo writes them,
	 * onSaveInstanceState stores them, and onCreate reads them back so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose track info is being fetched, or is about to be fetched, for dialog 3.
	 * It is parcelled into the saved state so that a restored activity knows a fetch was under
	 * way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Task that fetches metadata for the track info dialog; it is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * onPrepareDialog does not query a live stream again when its uri equals this value. The value
	 * survives recreation through the saved state, and volatile makes each write visible to any
	 * thread that reads it.
	 */
	volatile String lastBadUri;
	private boolean playlistExpandable;
	/**
	 * Set when playback of the first track should start once the service and playlist are both
	 * ready; onServiceConnected and setupAdapter consume it and clear it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once it finds the item. It is saved under the key
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Controls whether the options menu keeps its refresh item. It is set true only for expandable
	 * playlists; otherwise onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is on screen. The dialog's OK and cancel listeners clear it, and
	 * onCreate reads it to pass a zero max age to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It can be replaced by the service's own instance when both
	 * describe the same list, or by the playlist manager's result when its broadcasts arrive.
	 */
	private Playlist playlist;
	private AudioCacheManager cachedTrack;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private int toolbarColor;

	// Set with theme color in onCreate
	int themeColor = ThemeUtils.NO_COLOR;

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Reads the parent activity class names from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() { return(getResources().getStringArray(com.valtavio.SuzeOrmanFreeApp.R.array.activity_000_classes)); }

	/**
	 * Request codes passed to requestPermissions and echoed back to onRequestPermissionsResult,
	 * one for each kind of sound. REQUEST_WRITE_SETTINGS instead tags the system settings screen
	 * started for a result.
	 */
	private static final int RUNTIME_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int RUNTIME_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int RUNTIME_PERMISSION_REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Track which ringtone request and which row are waiting on a permission answer. A value of -1
	 * in either means nothing is pending, and the permission flow resets both on each path that
	 * ends it.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Sound kinds passed to the ringtone service and to getRingtoneTypeName. Their values are 1, 2
	 * and 4, unlike the request codes above, so a switch maps each request code to its type.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Read from the preferences in onStart each time the activity becomes visible.
	 */
	private PlayMode playerSetting = PlayMode.STREAM;
	private Toast toast = null;

	private int unsetPositionA = -536870913;
	private int unsetPositionB = -536870913;

	/**
	 * serviceStartRequested is set when bindService is called, and serviceBound when the
	 * connection arrives. onStop unbinds if either is set, so a bind that has not connected yet is
	 * still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * The same pairing for the cache service: cacheBinding marks a pending bind and cacheBound a
	 * completed one, and onStart skips rebinding while either is true.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private static boolean downloadOptionsEnabled = true;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean showShareAction = true;
	private boolean showShareButton = true;
	private boolean timeBlinkVisible = false;

	/**
	 * Created on the main thread, so runnables posted to it run on the UI thread; it is used to
	 * show or remove dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is played once the
	 * service connects or the adapter is set, then reset to -1 so it plays only once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Background pass over the playlist that reconciles the cache service's per-uri records with
	 * the files on storage and with the audio service's current state. doInBackground returns
	 * Boolean true when it touched any record, and onPostExecute then redraws the rows. Each new
	 * start cancels the running task, onStop cancels it too, and both loops check isCancelled
	 * before each track.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Both the playlist and the cache service must be present; otherwise nothing is
			// checked and the result is false.
			if (playlist != null
					&& audioCacheService != null) {
				boolean changed = false;
		        // Files count as present only when storage is mounted, read-only included. With
		        // storage gone, every downloaded record is reset to NONE below.
		        String extState = Environment.getExternalStorageState();
		        boolean extStorageAvailable =
		                Environment.MEDIA_MOUNTED.equals(extState)
		                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
		        // Read once per pass; queued downloads are resumed only when this is true.
		        boolean connected = ConnectivityUtils.isAvailable();

				if (audioService != null) {
					// Tracks are compared with the current track only when the service plays this
					// same list. Otherwise an empty item is used, so no row matches as current.
					boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack = !playingCurrentList ? AudioItem.empty() : audioService.getCurrentTrack();
					int numTracks = playlist.getTrackCount();
					for (int i = 0; i < numTracks; ++i) {
						if (isCancelled())
							break;

						AudioItem trackItem = playlist.getTrack(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
							if (audioCacheService.containsItem(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								// Temporary records belong to live streams. If the temp file has
								// gone, the record is unpinned and the pass is marked changed.
								if (item.isTemporary) {
									boolean hasTempFile =
				                        extStorageAvailable
	                                    && hasCachedFile(item.fileName);
									if (!hasTempFile) {
										// Live streaming temp file is gone
										// Clear info and set next scheduled
										// appropriately
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
									// For a finished download, an existing file is pinned again,
									// and a missing file drops the record to NONE so the download
									// menu offers it again. Example: a DOWNLOADED item whose file
									// was deleted outside the app becomes NONE, and changed turns
									// true.
									boolean hasFile =
				                        extStorageAvailable
                                        && hasCachedFile(item.fileName);
									if (hasFile) {
										// Reset next scheduled time
										audioCacheService.setPinned(uri, true);
									} else {
										// Allow file to be downloaded again
										audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
									}
									changed = true;
				                }

								// Resume any postponed download request if
								// network is available now
								CacheItem.CacheItemState state = item.state;
								// A QUEUED item whose uri is remote and not a live stream goes to
								// the cache's download call once the network is available. The
								// state read here is the one from before any reset above.
								if (connected
		                                && state == CacheItem.CacheItemState.QUEUED) {
									boolean isFile =
                                        trackItem.isRemote()
                                        && !trackItem.type.isLiveStream();
									if (isFile) {
										audioCacheService.download(trackItem.uri, false);
									}
								} else if (state == CacheItem.CacheItemState.PLAYING
	                                    || state == CacheItem.CacheItemState.STREAMING) {
									// If cache manager thinks something else is
									// playing, it needs to know
									if (!playingCurrentList || !isCurrentTrack) {
										// A record still marked PLAYING or STREAMING for a track
										// the service is not playing is set to STOPPED, so rows
										// stop showing it as active.
										audioCacheService.setState(
	                                        uri, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}

			                // For the track the service is playing from this list, the cache
			                // record is overwritten with STREAMING, PLAYING or PAUSED to match the
			                // service. A stopped service leaves the record as it is.
			                if (playingCurrentList && isCurrentTrack) {
			                    if (audioService.isPlaying()) {
			                        if (audioService.isStreaming()) {
			                            audioCacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
			                        } else {
			                            audioCacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
			                        }
			                        changed = true;
			                    } else if (audioService.isPaused()) {
			                        audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
			                        changed = true;
			                    }
			                }
						}
					}
				} else {
					// No audio service, so only check the cached files
					int numTracks = playlist.getTrackCount();
					// Without the audio service only the file checks run, and playback states are
					// left untouched.
					for (int i = 0; i < numTracks; ++i) {
						if (isCancelled())
							break;

						AudioItem trackItem = playlist.getTrack(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.isTemporary) {
									boolean hasTempFile =
				                        extStorageAvailable
	                                    && hasCachedFile(item.fileName);
									if (!hasTempFile) {
										// Live streaming temp file is gone
										// Clear info and set next scheduled
										// appropriately
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean hasFile =
				                        extStorageAvailable
                                        && hasCachedFile(item.fileName);
									if (hasFile) {
										// Reset next scheduled time
										audioCacheService.setPinned(uri, true);
									} else {
										// Allow file to be downloaded again
										audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
									}

									changed = true;
				                }
							}
						}
					}
				}
				// Boxed so onPostExecute can unbox it; the bare false below autoboxes to the same
				// type.
				return Boolean.valueOf(changed);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread only for a task that was not cancelled. The adapter refresh is
			// skipped when nothing changed or the list view is missing.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed && episodeList != null) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Returns false for a null or empty name or when the cache service is not bound, so callers
	 * treat those records as having no file.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Handles the audio service's local broadcasts, but only while that service plays this
	 * screen's playlist; broadcasts about any other list are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				return;
			}
			// A state change redraws all rows, so the play and pause indicators follow the
			// service.
			if ("com.valtavio.SuzeOrmanFreeApp.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.STATE");
				intent.getIntExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and the time label only once the seek bar has
				// been found; TimeFormatter gets the position exactly as received.
				if (progressSeekBar != null) {
					int position = intent.getIntExtra("com.valtavio.SuzeOrmanFreeApp.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.valtavio.SuzeOrmanFreeApp.broadcast.ERROR".equals(action)) {
				// Error text replaces the title label and is kept in statusText, which
				// onSaveInstanceState stores so the message survives recreation.
				String errorMessage = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * True only when the service is bound, this screen has a playlist, and isSameAs says the
	 * service's playlist is the same list.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null
			    && this.playlist != null
			    && this.playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Caches the title view on first use; onStop and playTrackAt clear the cache so the view is
	 * looked up again.
	 */
	private void setTitleText(String text) {
	    this.statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Handles the cache service's local broadcasts. A status change, or a reload of either cache
	 * file, redraws all rows; a reload also restarts the cache sync so the on-disk state is
	 * checked again.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0
						&& playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion notice shows only when the deleted uri is in this screen's
				// playlist, so deletions of other lists' files stay silent.
				String uri = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI");
				if (uri != null
						&& uri.length() > 0
						&& playlist != null) {
					if (playlist.indexOfUri(uri) != -1) {
						Toast.makeText(
								Podcast39473.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG)
						    .show();
					}
				}
			} else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this activity merges and selects in its connection
				// callback trigger a sync; loads of any other file are ignored.
				String filename = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast39473_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ERROR".equals(action)) {
				// A missing or empty message shows no toast.
				String message = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(
	                    Podcast39473.this,
	                    message,
	                    Toast.LENGTH_LONG)
					        .show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results from the playlist manager service. A loaded or expanded result replaces the
	 * playlist, copies the repeat and shuffle modes onto it, pushes it to the audio service and
	 * rebuilds the adapter. A not-loaded result starts an expansion instead, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingCurrentList = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Decided before the playlist field is replaced, so it compares the service's
					// list with the old one. A service with no playlist counts as playing this
					// list, so the new list is installed.
					playingCurrentList = servicePlaylist == null ? true : servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Reads the static list the manager left behind; a null result leaves the current
				// playlist and adapter unchanged.
				Playlist newPlaylist = Podcast39473_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync runs first so the current index follows the service's playing
					// track. Then the adapter is rebuilt, and then the list is saved back through
					// the manager.
					syncPlaylistToService(playlist);
					setupAdapter();
					savePlaylist();

					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the manager is asked to build one; its
				// PLAYLIST_EXPANDED broadcast then arrives in the next branch.
				expandPlaylist();
			} else if ("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentList = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingCurrentList = servicePlaylist == null ? true : servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast39473_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);
					setupAdapter();

					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stopped whether or not a new playlist was available, so a refresh always ends
				// its spinner.
				stopRefreshAnimation();
			} else if ("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateString = intent.getStringExtra("com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.STATUS");
				if (stateString != null) {
					// valueOf throws IllegalArgumentException for a string that names no
					// PlaylistStatus constant.
					PlaylistStatus state = PlaylistStatus.valueOf(stateString);
					switch (state) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /**
     * Each run flips the current time label between visible and invisible; timeBlinkVisible holds
     * the visibility to apply on the next run.
     */
    private BlinkTimer
            timeBlinker = new BlinkTimer(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(
                                        timeBlinkVisible
                                                ? View.VISIBLE
                                                : View.INVISIBLE);
                                timeBlinkVisible = !timeBlinkVisible;
                            }
                        }
                    });
	/**
	 * Polls the service for the playback position and redraws the seek bar and time label. It
	 * reposts itself one second (1000 ms) later only while the service reports playing, so polling
	 * stops on pause or stop. A position of -1 shows "0:00" and passes -1 to the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						progressSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			}
		}
	};

	/**
	 * Caches the time label on first use, the same way setTitleText caches the title.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Connects to the audio service. On connect it adopts the service's playlist if that is the
	 * same non-empty list; otherwise it installs this screen's list in the service. It then starts
	 * a cache sync and runs any pending auto-play, and it rebuilds the options menu in every case.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// audioService can still be null here, since the block below checks for it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				// Use the service's playlist if it is the same list
				Playlist savedPlaylist = audioService.getPlaylist();
				// When the service holds the same non-empty list, its own instance is kept, since
				// that instance carries the live current index. A different non-empty list is left
				// playing and is not replaced. An empty or missing list is replaced by this
				// screen's list.
				if (savedPlaylist != null && savedPlaylist.getTrackCount() != 0) {
					if (playlist.isSameAs(savedPlaylist)) {
						playlist = savedPlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);

						EpisodeAdapter trackAdapter = (EpisodeAdapter)episodeList.getAdapter();
						if (trackAdapter != null) {
							trackAdapter.setPlaylist(savedPlaylist);
						}
					}
				} else {
					// Put current track list in service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistChanged(true);
				}

				startCacheSync();

				// An explicit index wins over autoPlayPending. Both are cleared so that a later
				// reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending =  false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service, selects this screen's cache file, hands the service to the
	 * adapter so rows can show download state, and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

			// Set file names the first time the service is ready to use
			audioCacheService.mergeCache("audio_cache.dat");
			// The shared file is merged before this screen's own file is selected. A LOADED
			// broadcast for either name also starts a sync.
			audioCacheService.selectCache("Podcast39473_cache.dat");

			// Marks the playlist as changed in the audio service only when the service plays this
			// same list.
			if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setPlaylistChanged(true);
			}

			EpisodeAdapter trackAdapter = (EpisodeAdapter)episodeList.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setCacheManager(audioCacheService);
			}

			startCacheSync();
		}

        @Override
		public void onServiceDisconnected(ComponentName className) {
            // cachedTrack is cleared and the adapter loses the cache service, but
            // audioCacheService itself is cleared only in onStop.
            cacheBound = false;
			cachedTrack = null;
			EpisodeAdapter trackAdapter = (EpisodeAdapter)episodeList.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setCacheManager(null);
			}
		}
	};

	/**
	 * Runs the sync pass as an AsyncTask. cancel(true) may interrupt the old pass and keeps its
	 * onPostExecute from running. It is called from both service connections and from the cache
	 * LOADED broadcast.
	 */
	private void startCacheSync() {
		// Each call cancels the task it replaces, so the one that onStop cancels is the only one
		// left running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Sets up the list view and restores track info and refresh state from the saved bundle. It
	 * then gets a playlist in one of three ways: from the manager service when the list is
	 * expandable, built from resources when it is not, or left to the manager's broadcast when the
	 * manager is busy. Ads and the current display rotation are read last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize receiver registration manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.valtavio.SuzeOrmanFreeApp.R.string.Podcast39473_activity_title);

		// setHasFixedSize tells the RecyclerView that content changes do not change its own size,
		// so it can skip relaying out itself.
		episodeList = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		episodeList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		episodeList.setLayoutManager(layoutManager);

		// Filled in only while the field still holds NO_COLOR, which is its initial value.
		if (themeColor == ThemeUtils.NO_COLOR) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo;
		// Pairs with onSaveInstanceState. A parcelled pending item means an info fetch was under
		// way, so gettingTrackInfo is forced true even if the dialog was not showing.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			// The restored flags bring back the refresh spinner and the refresh menu item after
			// recreation without a new expansion.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// Allow AudioService launch command to start playback automatically
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, which means no auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// Create playlist if it's not being recreated by the playlist manager
		if (!Podcast39473_PlaylistManager.isBusy(this)) {
			// The manager is not loading, saving or expanding, so this instance decides how to
			// build the playlist.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Expandable lists show the refresh action and are loaded through the manager
				// rather than built here.
				needRefreshAction = true;
				// One day (DateUtils.DAY_IN_MILLIS) is sent to the manager as MAX_AGE_MILLISECS.
				// 0 is sent when the track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The expander name and activity class match the ones set in expandPlaylist, so
				// both routes produce the same named list.
				expander.name = "Podcast39473/podcast_playlist_0";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDING;

				String[] fileNames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				Resources res = getResources();

				fileNames = res.getStringArray(R.array.Podcast39473_track_files);
				titles = res.getStringArray(R.array.Podcast39473_track_titles);
				descriptions = res.getStringArray(R.array.Podcast39473_track_descriptions);
				trackTypes = res.getStringArray(R.array.Podcast39473_track_types);

				expander.items = null;
				expander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDING;
				expansion:
				{
					// The four arrays must be the same length. On any mismatch, items stays null
					// while the expander is still marked DONE with a timestamp. Example: 10 files
					// but 9 titles gives a built playlist with null items.
					if (fileNames != null && titles != null && descriptions != null && trackTypes != null
							&& fileNames.length == titles.length
							&& fileNames.length == descriptions.length
							&& fileNames.length == trackTypes.length) {
						expander.items = new ArrayList<AudioItem>(fileNames.length);
						for (int i = 0, length = fileNames.length; i < length; ++i) {
							// A cancelled expander leaves the labelled block, which skips the
							// timestamp and the DONE state.
							if (expander.expandState == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
								break expansion;
							}

							String fileName = fileNames[i];
							// valueOf throws IllegalArgumentException when a type string names no
							// AudioItem.Type constant.
							AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
			                AudioItem.Builder
			                        builder = new AudioItem.Builder();
			                builder.uri = fileName;
			                builder.title = titles[i];
			                builder.description = descriptions[i];
			                builder.type = trackType;
							AudioItem item = builder.build();
							expander.items.add(item);
						}
					}

					expander.timestamp = System.currentTimeMillis();
					expander.expandState = Playlist.PlaylistExpander.ExpandState.DONE;
				}
				expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.valtavio.SuzeOrmanFreeApp.Podcast39473_Episode";
				// If no audio service is bound yet, setupAdapter only builds the adapter and
				// restores the scroll position; auto-play waits for onServiceConnected.
				playlist = expander.build();

				setupAdapter();
			}
		} else {
			// While the manager is busy, the playlist arrives through PlaylistManagerReceiver. On
			// a fresh start, the expandable flags are computed here because nothing was restored.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// An expansion already running shows the spinner now, or once the menu item exists.
			if (Podcast39473_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow volume controls to set proper volume type
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load any ads
		LinearLayout layout = null;
        layout =
                (LinearLayout)findViewById(
                    R.id.contentAdLayout);
		// Ads load into contentAdLayout; onDelayedAdLoad repeats this with the same container.
		ActivityLifecycleHelper.loadAds(this, layout);

        // lastRotation keeps the display rotation at creation, and stays -1 if no display is
        // returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * On the first call it creates the adapter with this activity as the click, open and
	 * context-menu listener; later calls give the existing adapter the new playlist. It then
	 * restores the saved scroll row and, when both the playlist and the service exist, handles
	 * pending auto-play. Auto-play starts only if the service is stopped, or paused on a different
	 * list, so this list's paused playback is not interrupted.
	 */
	private void setupAdapter() {
		if (episodeList == null)
			return;

		// Get or create adapter and pass it to list view
		if (episodeList.getAdapter() == null) {
			episodeList.setAdapter(
                    new EpisodeAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService));
		} else {
			EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// The cache service is passed only when it is bound; otherwise the cache
				// connection's onServiceConnected hands it over later.
				if (audioCacheService != null) {
					adapter.setCacheManager(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// Example: if the service is paused on another playlist, this list's track starts;
				// if it is paused on this list, nothing starts, but the pending index is still
				// cleared.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentList)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingCurrentList)) {
					playTrackAt(0);
				}
			} else {
				// Nothing was pending, so autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Returns SEQUENTIAL, which the playlist receivers and both expander builds store as the
	 * shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the row saved by saveScrollPosition from this activity's private preferences, or 0 if
	 * none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstListIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstListIndex);
			}
		}
	}

	// Save top row of playlist and player settings to preferences
	private void saveScrollPosition() {

		// Stores the first fully visible row; when no row is fully visible, NO_POSITION (-1) is
		// stored as 0. The player state name and the current index are saved with it when a
		// playlist exists.
		if (layoutManager != null) {
			int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstRow == RecyclerView.NO_POSITION) {
				firstRow = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstRow);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the row is stored before onPause returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		// Reset here; onRetainCustomNonConfigurationInstance sets it true when the system keeps
		// state across a configuration change.
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the audio service, and starts and binds the cache service, unless a bind is already
	 * pending or done. It reapplies the cache file selection to a cache service that is still
	 * bound, and registers each receiver not already registered. All registrations go through the
	 * local broadcast manager, so only broadcasts sent within this app's process arrive.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerSetting = PodcastPreferences.getDefaultPlayMode(this);

		// The start intent carries PLAYER_TYPE 2, the same value this class writes to
		// audioService.playerType elsewhere.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.audio.action.START");
			startIntent.setClass(this, AudioService.class);
			startIntent.putExtra(
					"com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 2);

			// BIND_AUTO_CREATE creates the service if needed; here the service is only bound, not
			// started.
			this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to cache service
		if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
			Intent startIntent = new Intent("com.valtavio.SuzeOrmanFreeApp.AudioCache.action.START");
			startIntent.setClass(getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises its priority while it is bound.
			startService(startIntent);
			bindService(
                    startIntent,
                    cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// A cache service still bound from before gets the same merge and select as on first
			// connect.
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.selectCache("Podcast39473_cache.dat");
	    }

		// Register if not already registered
		if (cacheReceiver == null) {
			// Registered once per onStart/onStop cycle; onStop nulls the field so the next onStart
			// registers again.
			IntentFilter filter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DOWNLOADED");
		    filter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.STATUS_CHANGE");
		    filter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.DELETED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.LOADED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new
			IntentFilter("com.valtavio.SuzeOrmanFreeApp.broadcast.STATE_CHANGED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.POSITION_CHANGED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.TRACK_CHANGED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// NO_COLOR means no swatch color, and the previous toolbar color is kept.
		if (swatchColor != ThemeUtils.NO_COLOR) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Undoes onStart. It saves an expandable playlist, cancels the sync task, unbinds both
     * services and detaches the cache service from the adapter. It then unregisters all four
     * receivers and drops cached views. requestSave runs before the cache unbind, while
     * audioCacheService still holds the service reference.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist unless a save is already in progress
        if (playlistExpandable && !Podcast39473_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so two saves are not queued.
            savePlaylist();
        }

        // Terminate cache sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service, also when its bind has not connected yet
        if (serviceBound || serviceStartRequested) {
            // Both flags are reset so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // The adapter drops its cache reference before the service is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }

        // Save cache and unbind from service
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next use looks them up again in the current layout.
        titleView = null;
        progressSeekBar = null;

        // Ends the spinner and clears refreshInProgress, so recreation does not restart it.
        stopRefreshAnimation();
    }

	/**
	 * Called by the metadata tasks' listener and on error paths. It clears the task and the
	 * pending item at once. Then, on the UI thread, it removes the progress dialog, fills the
	 * track info fields from the item and any stream info, and shows dialog 2. Artist, album and
	 * year are set to empty strings here, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						String shoutcast = "";
						// Null info, or the instance TrackInfo.empty() returns, shows only the
						// item title and no server status.
						if (info != null && info != TrackInfo.empty()) {
						    String lineSeparator = System.getProperty("line.separator");
							// With a stream title, the dialog title is the item title, a blank
							// line, and then the stream title, joined with the platform line
							// separator. Without a stream title, it is the item title alone.
							trackInfoTitle = info.getStreamTitle().length() > 0
					                ? item.title + lineSeparator
			                + lineSeparator + info.getStreamTitle()
	                                : item.title;
							// Builds the server status block: online or offline from a non-zero
							// status, then lines for listeners, peak, maximum and bitrate, each
							// from a string resource filled with the info's numbers.
							shoutcast =
                                (info.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                + lineSeparator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                            + getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						// The scroll position is reset because this is a new dialog; only a
						// restore brings back a saved position.
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						isDifferentFromLastBad(item.uri);
					}
				});
		}
	}

	/**
	 * Returns false for a null uri, so a null uri is never queried.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Hands a new playlist to the audio service without losing track of what is playing. The
	 * service may already hold a list that differs from this.playlist in a compared field yet is
	 * the same list by isSameAs. In that case the service's playing track is found in the new list
	 * and made current. If the two are not the same list, the method returns without touching the
	 * service.
	 */
	private void syncPlaylistToService(Playlist playlist) {
		if (audioService != null && playlist != null) {

			// Note the playlist currently running in the service
			Playlist current = audioService.getPlaylist();

			if (current != null) {
				Playlist.checkState();
				Playlist own = this.playlist;
				// Compares field values rather than identity; the same instance counts as
				// unchanged without any checks.
				boolean isSameList = true;
				if (own != current) {
					if (own != null) {
						if (!EqualsUtils.areEqual(current.title, own.title)
								|| !EqualsUtils.areEqual(current.id, own.id)
				                || !EqualsUtils.areEqual(current.expandTrigger, own.expandTrigger)
				                || !EqualsUtils.areEqual(current.folder, own.folder)
				                || !EqualsUtils.areEqual(current.shuffleMode, own.shuffleMode)
				                || !EqualsUtils.areEqual(current.expandState, own.expandState)
				                || !EqualsUtils.areEqual(current.repeatMode, own.repeatMode)
				                || !EqualsUtils.areEqual(current.lastModified, own.lastModified)
				                || !EqualsUtils.areEqual(current.items, own.items)
				                || !EqualsUtils.areEqual(current.name, own.name)) {
							isSameList = false;
						}
					} else {
						isSameList = false;
					}
				}

				if (!isSameList) {
					// Diverged lists leave the service with its own list and skip the setPlaylist
					// call below.
					if (!current.isSameAs(playlist)) {
						// Lists have diverged and can't be reconciled
						return;
					}

					// Get playing index in current list
					int index = current.getCurrentIndex();
					// The service's current index is kept when the new list has the service's
					// current track at that index; otherwise the track is searched for.
					if (index == -1 ||
						!AudioItem.areSame(playlist.getTrack(index), audioService.getCurrentTrack())) {
						AudioItem playingItem = audioService.getCurrentTrack();
						if (playingItem != null) {
							int indexToSelect = -1;
							List<AudioItem> items = playlist.items;
							if (items != null
									&& playingItem != null) {
								int length = items.size();
								// Tries a match by equals first, then by uri. Example: the playing
								// item is at index 3 in the new list with changed metadata, so
								// equals fails everywhere and indexOfUri gives 3.
								for (int j = 0; j < length; j++) {
									if (playingItem.equals(items.get(j))) {
										indexToSelect = j;
										break;
									}
								}
							}
							if (indexToSelect == -1) {
								indexToSelect = playlist.indexOfUri(playingItem.uri);
							}
							index = indexToSelect;
						} else {
							index = -1;
						}
					}

					// If track was found, select it
					if (playlist.isValidIndex(index)) {
						// An index of -1, or one outside the list, leaves the current index alone.
						playlist.setCurrentIndex(index);
					}
				}

				// Make sure current playback state is preserved
				playlist.playerState = audioService.getPlayerState();
			}

			// Tell service the playlist is available
			audioService.setPlaylist(playlist);
			// playerType 2 matches the PLAYER_TYPE extra sent in the start and play intents.
			audioService.playerType = 2;
		}
	}

	/**
	 * Saves what onCreate restores. The scroll offset is read from the live dialog only while it
	 * is showing; otherwise no scroll key is written, and onCreate's getInt default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		bundle.putString("LastBad7Html", lastBadUri);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

		// The key name differs from the field: refreshInProgress is stored as
		// "StartProgressWhenActionReady".
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * For expandable lists, reads the manager's status again on return. An EXPANDED status asks
	 * for a new expansion, a SAVED status reloads with a one-day max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityLifecycleHelper.reset();
			PlaylistStatus status = Podcast39473_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Cancels any running metadata task, and drops the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		// Release track info data task
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Dialog 2 is the track info dialog, and dialog 3 is the progress dialog shown while metadata
	 * is fetched. Each is created once and reused by showDialog until removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Inflated with no parent. trackInfoView is kept so that onPrepareDialog and
			// onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
			return new AlertDialog.Builder(this)
					.setTitle(
	                    R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
	                    android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
	                            // restored after recreation.
	                            showingTrackInfo = false;
	                        }
	                    })
					.setOnCancelListener(
	                    new DialogInterface.OnCancelListener() {
	                        @Override
	                        public void onCancel(DialogInterface dialog) {
	                            showingTrackInfo = false;
	                        }
	                    })
					.create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
							// Cancelling the progress dialog cancels the fetch, forgets the item
							// and removes the dialog, so the next showDialog(3) builds a new one.
							// With no task running, nothing happens.
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Runs on each showDialog. For dialog 2 it fills in the title and shows or hides each section
	 * depending on whether its text is non-empty. For dialog 3 it starts the right metadata fetch
	 * for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					titleView.setText(
							(trackInfoTitle == null || trackInfoTitle.length() == 0)
									? getString(R.string.track_has_no_title)
									: trackInfoTitle);
				}

				// Artist info
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text are shown or hidden together; GONE removes them from
				// the layout so no blank space is left. The next four blocks repeat this for
				// album, year, server status and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Album info
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year info
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description info
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the views just made visible have
							// been laid out.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Picks the fetch by item kind: StreamInfoTask for live streams, AssetMetadataTask on
			// an opened file descriptor for assets, and UriMetadataTask for anything else. Each
			// task reports through showTrackInfo, which removes this dialog.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri equals lastBadUri is not queried again, and the dialog
					// shows the item's own title and description only.
					if (isDifferentFromLastBad(item.uri)) {
						// Get stream info now
						pendingTrackItem = item;
						TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(TrackInfo info) {
										showTrackInfo(item, info);
									}
								};
						StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;
						task.execute(item.uri);
					} else {
						// A stream whose uri matches lastBadUri is not queried; the dialog is
						// shown at once with empty info.
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					// Get metadata from the file instead
					pendingTrackItem = item;
					TrackInfoTask.Listener callback =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo info) {
									showTrackInfo(item, info);
								}
							};

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						currentTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							String filename = uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
							// null or empty folder opens "ep1.mp3".
							if (folder != null
									&& !"".equals(folder)) {
								filename = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							// An asset that cannot be opened still gets a dialog showing only the
							// item's own title and description, posted so it runs after this
							// prepare call returns.
							e.printStackTrace();

							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public void run() {
												showTrackInfo(item, TrackInfo.empty());
											}
										});
							}
						}
					} else {
						UriMetadataTask task = new UriMetadataTask(callback);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is removed on a later pass of the main
				// loop.
				if (handler != null) {
					handler.post(
							new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39473_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = null;
        layout =
                (LinearLayout)findViewById(
                    R.id.contentAdLayout);
		ActivityLifecycleHelper.loadAds(this, layout);
	}

	/**
	 * Inflates the list menu. It shows share as an always-visible action or removes it, and keeps
	 * or removes the refresh item according to needRefreshAction. A spinner requested before the
	 * menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
				R.menu.podcast_list_options_menu,
				menu);

		if (showShareButton) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Find refresh menu item and initialize busy state
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and the menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The go-to-current-track item is visible only when the service plays this list and the
		// list has a current index.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackId = playlist.getCurrentIndex();
				if (playingCurrentList && currentTrackId != -1) {
					visible = true;
				}
			}
			gotoCurrentTrackItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled ids. Any other id, and the two shuffle ids, go to the superclass
	 * because success stays false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent =
					new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			success = true;
			break;
		}
		case R.id.shuffle_mode_on: {
			break;
		}
		case R.id.shuffle_mode_off: {
			break;
		}
		// The repeat items take effect only when there is a playlist. setRepeatMode gets no
		// message here, so no toast shows.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		}
		// Opens the episode screen at the current track, clearing any copy of it above in the back
		// stack, and publishes the playlist through the manager's static slot for that screen.
		// Without a current track in this list, a toast says so.
		case R.id.goto_current_track: {
			boolean gotoSuccessful = false;
			if (playlist != null
					&& audioService != null) {
				boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackId = playlist.getCurrentIndex();
				if (playingCurrentList
						&& currentTrackId != -1) {
					Intent intent = new Intent(this, Podcast39473_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(
							"TRACK_INDEX",
							currentTrackId);
				    Podcast39473_PlaylistManager.setCurrentPlaylist(playlist);

				    startActivity(intent);

					gotoSuccessful = true;
				}
			}

			if (!gotoSuccessful) {
				Toast
						.makeText(
	                        this,
	                        R.string.no_current_track,
	                        Toast.LENGTH_LONG)
						.show();
			}
			success = true;
			break;
		}
		case R.id.refresh:
			// The scroll row is saved before the expansion result replaces the list.
			saveScrollPosition();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			success = true;
			break;
		case R.id.share:
			String share = "";
			// While the service is active, the share text is the localized "listening to" phrase
			// with the now-playing text, followed by the track uri. Example: now playing "Ep 5"
			// with uri u gives the phrase for "Ep 5", a space, then u.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					share = getString(
							R.string.listening_to,
							title);
				}
				AudioItem trackItem = audioService.getCurrentTrack();
				if (trackItem != null) {
					if (share.length() > 0) {
						share += " ";
					}
					share += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without an active service, the playlist's current track is summarised instead.
				AudioItem trackItem = playlist.getCurrentTrack();
				share = buildTrackSummary(trackItem);
			}

			// Use app name if no text
			if (share.length() == 0) {
				// Empty text falls back to the app name in the same phrase.
				CharSequence appName =
                        AppInfo.getAppName(this, themeColor);
				share = getString(
						R.string.listening_to,
						appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, share);
		    startActivity(sendIntent);
			success = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Stop is sent as a start command with the service's own stop action. With no
				// service bound, nothing is sent, but the item still counts as handled.
				Intent intent =
						new Intent(
								audioService.getStopAction(),
	                            null,
	                            this,
	                            audioService.getClass());
				startService(intent);
			}
			success = true;
			break;
		default:
			break;
		}
		return success
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (artist, album, date) uri" from only the parts that are present, wrapped in
	 * the listening_to string. Example: title "Ep 1", no artist, album "Talks" and a date give "Ep
	 * 1 (Talks, short date) " followed by the uri. With no title only the uri is used, and a null
	 * item gives empty inner text.
	 */
	private String buildTrackSummary(AudioItem trackItem) {
		String trackInfo = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null
					&& trackTitle.length() > 0) {
				String trackArtist = trackItem.artist;
				String trackAlbum = trackItem.album;
				String trackDate = trackItem.pubDate;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasDate = trackDate != null && trackDate.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasDate) {
							trackTitle += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(trackDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasAlbum) {
							trackTitle += trackAlbum;
							if (hasDate) {
								trackTitle += ", " + DateUtils.formatDateTime(
										this,
										DateParser.parse(trackDate).getTime(),
										DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDate) {
								trackTitle += DateUtils.formatDateTime(
										this,
										DateParser.parse(trackDate).getTime(),
										DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					trackTitle += ")";
				}
				// trackTitle is non-empty at this point, since this branch requires a title.
				trackInfo = trackTitle.length() > 0
						? trackTitle + " " + trackItem.uri
		                : trackItem.uri;
			} else {
				trackInfo =
                        trackItem.uri != null
                        && trackItem.uri.length() > 0
                            ? trackItem.uri
	                        : "";
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its name under REPEAT_MODE
	 * in a separate named preferences file. It shows a toast only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update AudioActivity settings
		SharedPreferences settings =
				getSharedPreferences(
                        "com.valtavio.SuzeOrmanFreeApp.SoundBoardActivity",
						Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor pref_editor = settings.edit();
			if (pref_editor != null) {
				pref_editor.putString(
	                    "REPEAT_MODE",
	                    repeatMode.name());
				pref_editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// A single toast is reused, so a new message replaces the one on screen instead of
				// queueing behind it.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Starts the refresh progress indicator, or remembers to start it once
	 * the refresh menu item exists
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// Once the item is expanded, the pending flag is cleared so onCreateOptionsMenu does
			// not start it again.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Stops the refresh progress indicator
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist file. Results come back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, and validAge is sent as
	 * MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long validAge) {
        Intent
                serviceIntent =
                    new Intent(
                            "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.action.LOAD",
			null,
                            this,
                            Podcast39473_PlaylistManager.class);
		serviceIntent.putExtra(
                "com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.FILENAME",
                "Podcast39473_playlist.json");
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				validAge);
		startService(serviceIntent);
	}

	/**
	 * The list is published through the manager's static slot before the intent is sent, so the
	 * service saves that snapshot.
	 */
	private void savePlaylist() {
        Intent
                serviceIntent =
                    new Intent(
                            "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.action.SAVE",
			null,
                            this,
                            Podcast39473_PlaylistManager.class);
		serviceIntent.putExtra(
                "com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.FILENAME",
                "Podcast39473_playlist.json");
		// Put playlist into static reference for snapshot save
        Podcast39473_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Publishes a list built from an expander with only name, trigger and modes set, matching
	 * those used in onCreate. It then asks the manager to fill the list from the four track
	 * resource arrays and save it afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and both handlers stop the spinner started at the end.
	 */
	private void expandPlaylist() {
        Intent
                serviceIntent =
                    new Intent(
                            "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.action.EXPAND",
			null,
                            getApplicationContext(),
                            Podcast39473_PlaylistManager.class);
        Playlist.PlaylistExpander
                expander =
                    new Playlist.PlaylistExpander(this);
		expander.name = "Podcast39473/podcast_playlist_0";
		expander.expandTrigger = Playlist.ExpandTrigger.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.valtavio.SuzeOrmanFreeApp.Podcast39473_Episode";
        Podcast39473_PlaylistManager.setCurrentPlaylist(
				expander.build());
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.FILES_RES_ID",
	            R.array.Podcast39473_track_files);
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.TITLES_RES_ID",
	            R.array.Podcast39473_track_titles);
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	            R.array.Podcast39473_track_descriptions);
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	            R.array.Podcast39473_track_types);
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.FILENAME",
                "Podcast39473_playlist.json");
		serviceIntent.putExtra(
				"com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	            true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Records the request and the row, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the
	 * sound is set right away. If not, the system permission request runs, after a rationale
	 * dialog when the platform says one is needed, and onRequestPermissionsResult finishes the
	 * job.
	 */
	private void setRingtoneAfterPermission(int requestCode, int position) {
	    pendingRequestCode = requestCode;
	    pendingTrackPosition = position;
		// Check permissions as needed
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// Show additional explanation only if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show explanation with buttons that initiate the request
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
						        switch (which) {
						        case DialogInterface.BUTTON_POSITIVE:
						        	// OK in the rationale dialog sends the request with
						        	// pendingRequestCode; cancel or back clears both pending
						        	// values.
						        	ActivityCompat.requestPermissions(
					                    Podcast39473.this,
					                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                    pendingRequestCode);
						        	break;
						        case DialogInterface.BUTTON_NEGATIVE:
						        default:
						        	pendingRequestCode = -1;
						        	pendingTrackPosition = -1;
						        }
		                    }
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
						        pendingRequestCode = -1;
						        pendingTrackPosition = -1;
							}
						});
            } else {
	            // Result is handled in onRequestPermissionsResult()
	            ActivityCompat.requestPermissions(
	                this,
	                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                requestCode
	            );
            }
        } else {
	    	// Request codes map to sound types here: 1 gives RINGTONE_TYPE_RINGTONE (1), 2 gives
	    	// NOTIFICATION (2), and 3 gives ALARM (4).
	    	switch (requestCode) {
	    	case RUNTIME_PERMISSION_REQUEST_RINGTONE:
		        setRingtoneFromItem(position, RINGTONE_TYPE_RINGTONE);
	    		break;
	    	case RUNTIME_PERMISSION_REQUEST_NOTIFICATION:
		        setRingtoneFromItem(position, RINGTONE_TYPE_NOTIFICATION);
	    		break;
	    	case RUNTIME_PERMISSION_REQUEST_ALARM:
		        setRingtoneFromItem(position, RINGTONE_TYPE_ALARM);
	    		break;
	    	default:
	    		break;
	    	}
	        pendingRequestCode = -1;
	        pendingTrackPosition = -1;
        }
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener runs when the dialog is cancelled, as with the back key.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder
			builder =
				new AlertDialog.Builder(Podcast39473.this);

		builder
			.setMessage(
					message)
			.setPositiveButton(
	                android.R.string.ok, listener)
			.setNegativeButton(
	                android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Explains the request, then on OK opens the system screen that grants this app write access
	 * to system settings. Its result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
	    pendingRequestCode = requestCode;
	    pendingTrackPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse(
                                    "package:com.valtavio.SuzeOrmanFreeApp"));
                            startActivityForResult(
                                    intent,
                                    REQUEST_WRITE_SETTINGS);

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
	}

	/**
	 * Before Android 6.0 (API 23) there is no separate grant, so this returns true; from that
	 * version on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
    	return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        		|| Settings.System.canWrite(this);
	}

	/**
	 * On return from the settings screen, reruns the storage step if access is now allowed and
	 * both pending values are set; otherwise it clears them. The current permission decides this,
	 * not the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
		    if (canWriteSettings()) {
		        // Finish the pending action with this settings permission now enabled
		        if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
		        	setRingtoneAfterPermission(pendingRequestCode, pendingTrackPosition);
		        }
		    } else {
		    	// Permission wasn't granted
		    	pendingRequestCode = -1;
		    	pendingTrackPosition = -1;
		    }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps each request code to its sound type and sets the sound when the first result is
	 * granted. The pending values are cleared for every code, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
	    case RUNTIME_PERMISSION_REQUEST_RINGTONE: {
	        // If request is cancelled, the result arrays are empty
	        if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackPosition, RINGTONE_TYPE_RINGTONE);
	        }
	        break;
	    }
	    case RUNTIME_PERMISSION_REQUEST_NOTIFICATION: {
	        if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackPosition, RINGTONE_TYPE_NOTIFICATION);
	        }
	        break;
	    }
	    case RUNTIME_PERMISSION_REQUEST_ALARM: {
	        if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackPosition, RINGTONE_TYPE_ALARM);
	        }
	        break;
	    }
	    default: {
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
	    }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

	/**
	 * Checks, in order, for mounted storage, a playlist, a valid row, a track that is not a live
	 * stream, and phone hardware when the type is ringtone. It shows a toast with the reason at
	 * the first failure. Otherwise it sends the item, the playlist folder and the type to the
	 * ringtone service.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getTrack(position);
				}

				if (item != null) {
					// Live streams can't be set as ringtone
					if (item.type.isLiveStream()) {
						Toast.makeText(
						        this,
		                        getString(
		                            R.string.unable_to_set_live_stream,
		                            getRingtoneTypeName(ringtoneType)),
		                        Toast.LENGTH_LONG)
							.show();
					} else if (!hasPhoneHardware() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed without it.
						Toast.makeText(
						        this,
		                        R.string.unable_to_set_ringtone_on_wifi,
		                        Toast.LENGTH_LONG)
							.show();
		    		} else {
			            Intent serviceIntent =
                                new Intent(
                                        this,
                                        SetRingtoneService.class);
			            serviceIntent.putExtra(
                                "com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.AUDIO_ITEM",
								item);
			            serviceIntent.putExtra(
                                "com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
			            serviceIntent.putExtra(
                                "com.valtavio.SuzeOrmanFreeApp.SetRingtoneService.RINGTONE_TYPE",
			                        ringtoneType);
			    		startService(serviceIntent);
		    		}
				} else {
					Toast.makeText(
					        this,
	                        R.string.error_could_not_get_selected_item,
	                        Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(
				        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
					.show();
			}

        } else {
			Toast.makeText(
			        this,
                    this.getString(
                        R.string.unable_to_set_no_external_storage,
                        this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
				.show();
        }
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id = -1;
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
		}
		return this.getString(id);
	}

	/**
	 * A missing telephony service counts as having a phone, so only a reported PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasPhoneHardware() {
        TelephonyManager tm =
        		(TelephonyManager)getSystemService(
        		        Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Unlike the sync task's check, read-only storage does not count here.
	 */
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()));
	}

	/**
	 * Wraps the play intent for the cache service to fire after a download. Flags are 0, and
	 * PendingIntent matching ignores extras, so callers pass a new requestCode each time to keep
	 * separate downloads from sharing one pending intent.
	 */
	static PendingIntent createPlayPendingIntent(
			Context context,
			Playlist playlist,
			int position,
            String trackTitle,
            int requestCode) {
		Intent intent =
				buildPlayIntent(
	                    context,
	                    playlist,
	                    position,
                        trackTitle);
		return PendingIntent.getService(
				context,
				requestCode,
				intent,
                0);
	}

    /**
     * Builds a PLAY command for the audio service with the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, and an optional title. It
     * also embeds a pending load intent for the playlist manager pointing at the saved playlist
     * file.
     */
    private static Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            int position,
            String trackTitle) {
        Intent intent = new Intent(
                "com.valtavio.SuzeOrmanFreeApp.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX", position);
        intent.putExtra(
                "com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE",
                2);
        if (playlist !=  null) {
            intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.valtavio.SuzeOrmanFreeApp.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39473_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra(
                    "com.valtavio.SuzeOrmanFreeApp.extra.TITLE",
                    trackTitle);
        }

        // Add playlist manager intent in case playlist needs to be recreated
        Intent managerIntent =
                Podcast39473_PlaylistManager
                        .createLoadIntent(
                            context,
                            "Podcast39473_playlist.json");
        // Each call takes a new request code from RequestCodes.next().
        PendingIntent managerPendingIntent =
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        managerIntent,
                        0);
        intent.putExtra(
                "com.valtavio.SuzeOrmanFreeApp.extra.PLAYLIST_LOAD_INTENT",
                managerPendingIntent);

        return intent;
    }

    /**
     * Makes the row current in the playlist, gives the list to the service and sends a play
     * command for that row. The cache's saved position goes along as the seek target when there is
     * one. If the service is not bound yet, the play intent is also bound so the connection
     * callback arrives.
     */
    private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			// Nothing plays when the adapter gives no item for the row or no service is bound; the
			// playlist index is still set first.
			trackItem = adapter.getItem(position);
		}

		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);

			Intent intent =
					new Intent(
	                        audioService.getPlayAction(),
	                        null,
	                        this,
	                        audioService.getClass());
			intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX", position);

			// Pass seek target from cache service in case it's needed
			if (audioCacheService != null) {
				// Only values of 0 or more are passed as SEEK_TO.
				int seekTarget = audioCacheService.getCacheIndex(trackItem.uri);
				if (seekTarget >= 0) {
					intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.SEEK_TO", seekTarget);
				}
			}

			startService(intent);

			// Clears the cached title view so it is looked up again on next use.
			titleView = null;

			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(
						intent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
    }

	/**
	 * Handles the player buttons. Play, pause and stop need a bound service and otherwise do
	 * nothing. Previous and next go through the service when it plays this list; otherwise they
	 * move this list's own index and redraw, or show a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent =
							new Intent(
									audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
					// Plays from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra(
							"com.valtavio.SuzeOrmanFreeApp.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valtavio.SuzeOrmanFreeApp.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isCurrentPlaylistActive()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isCurrentPlaylistActive()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						getString(R.string.audio_shuffle_is_on);
						return;
					}
					getString(R.string.audio_shuffle_is_off);
					return;
				}
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each new mode; no playlist counts as OFF.
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Opens the episode screen for a row and ignores negative positions. The playlist goes through
	 * the manager's static slot, and the base class helper launches the intent.
	 */
	@Override
	public void openEpisode(int position) {
		if (position >= 0) {
			Intent newIntent = new Intent(this, Podcast39473_Episode.class);

			newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			newIntent.putExtra("TRACK_INDEX", position);
            Podcast39473_PlaylistManager.setCurrentPlaylist(playlist);

			// Start new activity
			ActivityLifecycleHelper.launch(
					this,
	                new IntentLauncher(this, newIntent));
		}
	}

	/**
	 * Fills a row's long-press menu from the track and from the cache and player state. Remote
	 * tracks with no local copy and no cache record get download, cancel, stream, pause, stop and
	 * rewind items depending on state; other tracks get play, pause, stop, rewind and delete
	 * items. Without a bound cache service, only share is offered, if enabled. Each item's id is
	 * the row position.
	 */
	@Override
	public void populateContextMenu(ContextMenu contextMenu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getTrack(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				if (item != null
						&& item.isRemote()
						&& !item.hasLocalCopy()
						&& !audioCacheService.hasItem(item.uri)) {
					String uri = item.uri;
					if (downloadOptionsEnabled) {
						boolean allowDownloading = false;
						if (audioCacheService != null) {
							CacheItem.CacheItemState state = audioCacheService.getState(uri);
							// Downloads are offered unless the record is queued, downloading,
							// downloaded or playing. A streaming record still allows a plain
							// download, but not download-and-play.
							allowDownloading = state != CacheItem.CacheItemState.QUEUED
                                    && state != CacheItem.CacheItemState.DOWNLOADING
                                    && state != CacheItem.CacheItemState.DOWNLOADED
                                    && state != CacheItem.CacheItemState.PLAYING;
						}
						if (allowDownloading) {
							if (audioCacheService.getState(item.uri)
			                            != CacheItem.CacheItemState.STREAMING) {
								contextMenu.add(
										DOWNLOAD_AND_PLAY_MENU_GROUP,
										position,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(
									DOWNLOAD_MENU_GROUP,
									position,
									0,
									R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null
                            && audioCacheService.getState(uri)
							== CacheItem.CacheItemState.DOWNLOADING) {
						contextMenu.add(
								CANCEL_DOWNLOAD_MENU_GROUP,
								position,
								0,
								R.string.audio_context_menu_cancel_download);
					}
					boolean allowStreaming = false;
					if (audioCacheService != null) {
						CacheItem.CacheItemState state = audioCacheService.getState(uri);
						// Streaming is offered unless the record is already streaming,
						// downloading, downloaded or playing.
						allowStreaming = state != CacheItem.CacheItemState.STREAMING
								&& state != CacheItem.CacheItemState.DOWNLOADING
								&& state != CacheItem.CacheItemState.DOWNLOADED
								&& state != CacheItem.CacheItemState.PLAYING;
					}
					if (allowStreaming) {
						contextMenu.add(
								STREAM_MENU_GROUP,
								position,
								0,
								R.string.audio_context_menu_stream);
					}

					// The row counts as the playing track only if the service holds this list and
					// this row is its current index.
					boolean playingTrack =
							audioService != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (playingTrack && audioService.isPlaying()) {
						contextMenu.add(
								PAUSE_MENU_GROUP,
								position,
								0,
								R.string.audio_context_menu_pause);
					}
					if (playingTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(
                                STOP_MENU_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
						// For the playing track, rewind shows once the service position is past 0;
						// for other rows, it shows when the cache has a saved position above 0.
						if (audioService != null
								&& audioService.getPosition() > 0) {
							contextMenu.add(
	                                REWIND_MENU_GROUP,
	                                position,
	                                0,
	                                R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(item.uri) > 0) {
						contextMenu.add(
                                REWIND_MENU_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
					}
				} else {
					// For local or cached tracks, the state comes from the playlist's stored
					// player state, not from the service.
					boolean playingTrack =
							audioService != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					AudioService.PlaybackState state =
                            playlist.playerState;
					// Play is offered unless this row is the current track and the state is
					// Playing. Pause is offered for Playing or Preparing, and stop for any state
					// but Stopped.
					if (!playingTrack
							|| state != AudioService.PlaybackState.Playing) {
						contextMenu.add(
                                PLAY_MENU_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_play);
					}

					if (playingTrack) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							contextMenu.add(
                                    PAUSE_MENU_GROUP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
						}
						if (state
								!= AudioService.PlaybackState.Stopped) {
							contextMenu.add(
                                STOP_MENU_GROUP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							contextMenu.add(
	                                REWIND_MENU_GROUP,
	                                position,
	                                0,
	                                R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getCacheIndex(item.uri) > 0) {
							contextMenu.add(
	                            REWIND_MENU_GROUP,
	                            position,
	                            0,
	                            R.string.audio_context_menu_rewind);
						}
					}

					// Allow user to delete the downloaded file
					if (item != null
							&& audioCacheService.hasItem(item.uri)) {
						// Delete appears only when the cache service holds a record for the uri.
						contextMenu.add(
	                            DELETE_FILE_MENU_GROUP,
	                            position,
	                            0,
	                            R.string.audio_context_menu_delete);
					}
				}
			}

			// Allow sharing of any track
			if (showShareAction) {
				contextMenu.add(
						SHARE_MENU_GROUP,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The item id is the row position set by populateContextMenu, and the group picks the action.
	 * Actions that need the cache service fall back to start intents sent to it when it is not
	 * bound. Handled groups return true; unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case DELETE_FILE_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getTrack(position);
					if (trackItem != null) {
						// With no bound cache service, the deletion is sent as a DELETE command
						// carrying the uri.
						if (audioCacheService == null) {
							Intent intent =
								new Intent(
                                    "com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DELETE",
	                                null,
	                                getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
	                            "com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI",
								trackItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(trackItem.uri);
						}
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getTrack(position);
					if (trackItem != null
							&& trackItem.isRemote()
							&& !trackItem.type.isLiveStream()) {
						// A new request code for each download keeps each pending play intent
						// separate.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent =
								createPlayPendingIntent(
										this,
										playlist,
										position,
										trackItem.title,
			                            requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								// A bound cache service gets the uri together with playIntent; the
								// unbound path sends the same intent through a DOWNLOAD command
								// with AUTOPLAY true.
								audioCacheService.startDownload(trackItem.uri, false, true, playIntent);
							} else {
								Intent intent =
									new Intent(
	                                    "com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DOWNLOAD",
		                                null,
		                                getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
	                                "com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI",
									trackItem.uri);
								intent.putExtra(
	                                "com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY",
				                    true);
								intent.putExtra(
										"com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY_INTENT",
										playIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast
									.makeText(
                                        Podcast39473.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;
			case DOWNLOAD_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getTrack(position);
					if (trackItem != null
							&& trackItem.isRemote()
							&& !trackItem.type.isLiveStream()) {
						// Plain downloads send AUTOPLAY false when the service is unbound, or call
						// download directly when it is bound.
						if (audioCacheService == null) {
							Intent intent =
								new Intent(
                                    "com.valtavio.SuzeOrmanFreeApp.AudioCache.action.DOWNLOAD",
	                                null,
	                                getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
                                "com.valtavio.SuzeOrmanFreeApp.extra.FROM_URI",
								trackItem.uri);
							intent.putExtra(
                                "com.valtavio.SuzeOrmanFreeApp.extra.AUTOPLAY",
			                    false);
							startService(intent);
						} else {
							audioCacheService.download(trackItem.uri, false);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_MENU_GROUP:
				if (playlist != null
						&& (audioCacheService != null)) {
					AudioItem trackItem = playlist.getTrack(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case STREAM_MENU_GROUP:
			case PLAY_MENU_GROUP:
				// Stream and play take the same path through playTrackAt.
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			    break;
			case PAUSE_MENU_GROUP:
				// Pause and stop act only on the row the service is playing from this list.
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
			        audioService.setPlaylistChanged(true);

					Intent intent =
							new Intent(
	                            audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_MENU_GROUP:
				if (audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
			        audioService.setPlaylistChanged(true);

					Intent intent =
							new Intent(
	                            audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
					startService(intent);
				}
				break;
			case REWIND_MENU_GROUP:
				// For the current row, the service seeks to 0 and the cache position resets; for
				// other rows, only the saved cache position resets to 0. Rows redraw only when
				// something changed.
				boolean rewindChanged = false;
				if (audioService != null
						&& playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setPlaylistChanged(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setCacheIndex(
		                            playlist.getTrackUri(position), 0);
						}

						rewindChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setCacheIndex(
	                        playlist.getTrackUri(position), 0);
						rewindChanged = true;
					}

					if (rewindChanged) {
						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case TRACK_INFO_MENU_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getTrack(position);
					if (trackItem != null) {
						// The item is stored before showDialog(3), whose prepare step starts the
						// fetch for it.
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Each sound group acts only when its flag is set. Write access to settings is
				// checked first; without it, the user is sent to grant it, and the storage step
				// follows in onActivityResult.
				if (this.canSetRingtone) {
			    	if (canWriteSettings()) {
			    		setRingtoneAfterPermission(RUNTIME_PERMISSION_REQUEST_RINGTONE, position);
			    	} else {
			    		requestWriteSettingsPermission(RUNTIME_PERMISSION_REQUEST_RINGTONE, position);
			    	}
				}
				break;
			case 2:
				if (this.canSetNotification) {
			    	if (canWriteSettings()) {
			    		setRingtoneAfterPermission(RUNTIME_PERMISSION_REQUEST_NOTIFICATION, position);
			    	} else {
			    		requestWriteSettingsPermission(RUNTIME_PERMISSION_REQUEST_NOTIFICATION, position);
			    	}
				}
				break;
			case 3:
				if (this.canSetAlarm) {
			    	if (canWriteSettings()) {
			    		setRingtoneAfterPermission(RUNTIME_PERMISSION_REQUEST_ALARM, position);
			    	} else {
			    		requestWriteSettingsPermission(RUNTIME_PERMISSION_REQUEST_ALARM, position);
			    	}
				}
				break;
			case SHARE_MENU_GROUP:
				// Shares the row's summary as plain text through ACTION_SEND; a missing playlist
				// or track shows a toast instead.
				if (this.showShareAction) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getTrack(position);
						if (trackItem != null) {
							String share = buildTrackSummary(trackItem);

							// Use app name if no text
							if (share.length() == 0) {
								CharSequence appName =
	                                    AppInfo.getAppName(this, themeColor);
								share = getString(
										R.string.listening_to,
										appName);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
				            sendIntent.setType("text/plain");
				            sendIntent.putExtra(
				                    Intent.EXTRA_TEXT,
				                    share);
						} else {
							Toast.makeText(
							        Podcast39473.this,
			                        R.string.error_could_not_get_selected_item,
			                        Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(
						        Podcast39473.this,
		                        R.string.error_no_playlist,
		                        Toast.LENGTH_LONG)
							.show();
					}

					if (sendIntent != null) {
			            startActivity(sendIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}
}
