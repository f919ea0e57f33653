/*
 * Runs playback end to end as a user would, across the list screen, the episode screen and the
 * audio service: streaming from a row's menu, playing a cached file, pause and resume, stop,
 * seeking, track changes, reloading, repeat all, position keeping, starting from a PendingIntent
 * with no screen, and a failing source. Each test works on a fresh fixture whose playlist is
 * already saved, then checks the service's state, the recorded broadcasts, the views, the
 * notification and the cache service. Waits use pumpUntil with time limits, and positions are
 * compared through assertAt because the screens' frames use up a few milliseconds.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valtavio.SuzeOrmanFreeApp.PlaybackFixture.assertAt;
import static com.valtavio.SuzeOrmanFreeApp.PlaybackFixture.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Playback as a user runs it: the list screen, the episode screen and the audio service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = PlaybackFixture.PREFIX;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlaybackFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new PlaybackFixture(tmp);
        fx.savePlaylist();
    }

    @After
    public void tearDown() {
        fx.shutdown();
    }

    /** A row's Stream plays it in the foreground; the notification reopens its episode. */
    @Test
    public void streamFromRowMenuPlaysInForeground() throws Exception {
        Podcast39473 list = fx.startList();
        // Row 1 is Episode 2, so the current item must carry url(2).
        list.onContextItemSelected(fx.rowMenuItem(list, 1, Podcast39473.STREAM_MENU_GROUP));
        AudioService service = fx.audio();
        fx.host.pumpUntil(service::isPlaying, 5000);

        assertEquals(Arrays.asList("Preparing", "Playing"), fx.states());
        AudioItem current = fx.last("STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
        assertEquals(fx.url(2), current.uri);
        assertTrue(service.isStreaming());
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // A row reads as the title and the status joined by " | ".
        assertEquals("Episode 2 | Streaming", AppStart.rowText(rows, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Episode 2", notification.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent returns the intent the notification would fire. Starting the episode
        // screen with it should show Episode 2 already playing, with Pause visible and Play gone.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Podcast39473_Episode episode = fx.startEpisode(open);
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(episode.getString(R.string.cache_state_streaming), text(episode, R.id.status_text));
    }

    /** The episode screen's Play plays a downloaded episode from its cached file. */
    @Test
    public void episodePlayButtonPlaysCachedFile() throws Exception {
        File file = new File(fx.dir, "episode1.wav");
        // Marks url(1) as downloaded and pinned at the local copy. The map is stored under the
        // cache name the fixture clears, before any screen starts.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.setPath(fx.url(1), file.getPath());
        cache.setState(fx.url(1), CacheItem.CacheItemState.DOWNLOADED);
        cache.setPinned(fx.url(1), true);
        AudioCacheService.putCache("Podcast39473_cache.dat", cache);
        // The local path is registered too, so the player can prepare the cached file as well as
        // the URL.
        AppHost.addMedia(file.getPath(), PlaybackFixture.DURATION);
        Podcast39473_Episode episode = fx.openEpisode(fx.startList(), 0);

        episode.findViewById(R.id.play).performClick();
        AudioService service = fx.audio();
        fx.host.pumpUntil(service::isPlaying, 5000);

        assertTrue(service.isPlayingFromCache());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(episode.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
        // The seek bar counts milliseconds, so its maximum is 3000, and the total time shows as
        // 0:03.
        assertEquals(PlaybackFixture.DURATION, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(episode, R.id.time_total));
    }

    /** Pause holds the position and the current time blinks; Play resumes there. */
    @Test
    public void pauseBlinksAndPlayResumes() throws Exception {
        Podcast39473_Episode episode = fx.openEpisode(fx.startList(), 0);
        AudioService service = fx.audio();
        episode.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        // After 1200 ms of play, the paused position must fall between 1200 and 1299.
        fx.play(1200);

        episode.findViewById(R.id.pause).performClick();
        fx.host.pump();
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        assertAt(1200, paused);
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        View time = episode.findViewById(R.id.time_current);
        // Checked 500 ms and then 1000 ms after the pause, the current-time view is first hidden
        // and then shown again.
        fx.play(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        fx.play(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        episode.findViewById(R.id.play).performClick();
        fx.host.pump();
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position, within the 100 ms that assertAt allows.
        assertAt(paused, service.getPosition());
    }

    /** The list's Stop (here after its Pause) resets the position and removes the notification. */
    @Test
    public void stopResetsAndRemovesNotification() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        list.onContextItemSelected(fx.rowMenuItem(list, 0, Podcast39473.STREAM_MENU_GROUP));
        fx.host.pumpUntil(service::isPlaying, 5000);
        fx.play(1200);
        list.findViewById(R.id.pause).performClick();
        fx.host.pump();
        assertTrue(service.isPaused());

        list.findViewById(R.id.stop).performClick();
        fx.host.pump();
        assertTrue(service.isStopped());
        // The default of -1 makes a missing SEEK_POSITION fail, so the Stop must have broadcast
        // position 0.
        assertEquals(0, fx.last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
        NotificationManager manager = fx.app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Play after Stop starts again at track 0 from the start.
        list.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        assertEquals(0, service.trackIndex);
        assertAt(0, service.getPosition());
    }

    /** Dragging the episode screen's seek bar moves playback and saves the position. */
    @Test
    public void seekBarMovesPlaybackAndSavesPosition() throws Exception {
        Podcast39473_Episode episode = fx.openEpisode(fx.startList(), 0);
        AudioService service = fx.audio();
        episode.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 2000 ms moves the
        // service to 2000 to 2099, puts exactly 2000 in the cache, and shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        fx.host.pump();
        assertAt(2000, service.getPosition());
        assertEquals(2000, fx.cache().getCacheIndex(fx.url(1)));
        assertEquals("0:02", text(episode, R.id.time_current));
    }

    /** The list's Next and Previous move the service to the next and previous episode. */
    @Test
    public void nextAndPreviousChangeTrack() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        list.onContextItemSelected(fx.rowMenuItem(list, 0, Podcast39473.STREAM_MENU_GROUP));
        fx.host.pumpUntil(service::isPlaying, 5000);

        list.findViewById(R.id.next).performClick();
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 1, 5000);
        assertEquals(1, fx.last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertEquals(fx.url(2), service.getCurrentTrack().uri);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        assertEquals("Episode 1 | Stopped", AppStart.rowText(rows, 0));

        list.findViewById(R.id.prev).performClick();
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 0, 5000);
        assertEquals(0, fx.last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }

    /**
     * A reload of the playing list, saved before playback began, keeps the playing episode
     * selected: the list's Next plays the one after it.
     */
    @Test
    public void reloadedListKeepsPlayingEpisodeForNext() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        // Waits until the list has saved its playlist, so the reload below reads a file written
        // before playback began.
        fx.host.pumpUntil(() -> Podcast39473_PlaylistManager.readStatus(list)
                == PlaylistStatus.SAVED, 5000);
        list.onContextItemSelected(fx.rowMenuItem(list, 0, Podcast39473.STREAM_MENU_GROUP));
        fx.host.pumpUntil(service::isPlaying, 5000);
        Playlist playing = service.getPlaylist();

        // Sends a load intent to the playlist manager, then waits until the service holds a
        // different Playlist object. The comparison is by reference.
        fx.app.startService(Podcast39473_PlaylistManager.createLoadIntent(
                fx.app, "Podcast39473_playlist.json"));
        fx.host.pumpUntil(() -> service.getPlaylist() != playing, 5000);
        // The reload keeps the playing episode (index 0) selected, so Next plays url(2).
        list.findViewById(R.id.next).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        assertEquals(fx.url(2), service.getCurrentTrack().uri);
    }

    /** The repeat menu is stored under REPEAT_MODE; repeat all wraps after the last episode. */
    @Test
    public void repeatAllFromMenuWrapsAtEnd() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        // Choosing repeat all from the options menu must write ALL_TRACKS straight away.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", fx.app.getSharedPreferences(
                "com.valtavio.SuzeOrmanFreeApp.SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        // Starts at the last row (index 2). One DURATION later, repeat all wraps to index 0,
        // url(1).
        list.onContextItemSelected(fx.rowMenuItem(list, 2, Podcast39473.STREAM_MENU_GROUP));
        fx.host.pumpUntil(service::isPlaying, 5000);
        fx.play(PlaybackFixture.DURATION);
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 0, 5000);
        assertEquals(fx.url(1), service.getCurrentTrack().uri);
    }

    /**
     * The position is kept in the cache service, shown when the episode is opened again
     * and played from; Rewind sets it and playback to 0.
     */
    @Test
    public void positionIsKeptRestoredAndRewound() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        fx.openEpisode(list, 0).findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        fx.play(1500);
        // Moving on to the next track saves url(1)'s position. After 1500 ms played, the kept
        // value is expected between 1000 and 1099.
        list.findViewById(R.id.next).performClick();
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 1, 5000);
        int kept = fx.cache().getCacheIndex(fx.url(1));
        assertAt(1000, kept);

        Podcast39473_Episode episode = fx.openEpisode(list, 0);
        // Reopening episode 1 shows the kept position on the seek bar, and 0:01 as the current
        // time.
        assertEquals(kept, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:01", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 0, 5000);
        assertAt(kept, service.getPosition());

        // Rewind sets the service's position, the cache entry and the time text all back to 0.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        fx.host.pump();
        assertAt(0, service.getPosition());
        assertEquals(0, fx.cache().getCacheIndex(fx.url(1)));
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    /** A PLAY with no screen open makes the manager reload the playlist, then plays. */
    @Test
    public void playWithNoScreenReloadsPlaylist() throws Exception {
        // Loads the saved JSON into its own Playlist, whose id the service's playlist must match
        // after the reload.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(fx.app, "Podcast39473_playlist.json");
        Playlist saved = new Playlist(loader, fx.app);
        // A PLAY for index 1 (Episode 2) with a fresh request code, sent while no screen is
        // started.
        PendingIntent play = Podcast39473.createPlayPendingIntent(
                fx.app, saved, 1, "Episode 2", RequestCodes.next());
        AudioService service = fx.audio();
        assertNull(service.getPlaylist());

        play.send();
        // Allows 10000 ms, because the manager first reloads the playlist before playback can
        // begin.
        fx.host.pumpUntil(service::isPlaying, 10000);
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.trackIndex);
        assertEquals(fx.url(2), service.getCurrentTrack().uri);
    }

    /** A source that fails stops the service; the list shows the error in its title line. */
    @Test
    public void failingSourceStopsAndShowsError() throws Exception {
        // Registers an IOException for episode 3's URL, so preparing row 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fx.url(3)), new IOException("unreadable"));
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        list.onContextItemSelected(fx.rowMenuItem(list, 2, Podcast39473.STREAM_MENU_GROUP));
        // A single pump is enough, since no playing state is awaited.
        fx.host.pump();

        assertTrue(service.isStopped());
        // The same formatted message must arrive in the ERROR broadcast and appear in the list's
        // title line.
        String message = list.getString(R.string.unable_to_play, "Episode 3");
        assertEquals(message, fx.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(message, text(list, R.id.track_title));
    }

}
