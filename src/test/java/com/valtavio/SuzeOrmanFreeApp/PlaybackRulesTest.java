/*
 * Checks the service's rules at the edges of playback: what happens when the last track ends under
 * each repeat mode, how the repeat indicator cycles, how Next and Previous wrap, and which extras
 * STATE_CHANGED carries. Every test gets a fresh fixture with the playlist already saved, and
 * tears it down afterwards. The tests start playback from a row's Stream item or from a Play
 * button, cross track ends by playing whole DURATIONs, then read the service's trackIndex and
 * state along with the broadcasts the fixture recorded.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback rules: repeat modes, the ends of the list, the STATE_CHANGED extras. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final String PREFIX = PlaybackFixture.PREFIX;

    /**
     * Gives each test a new folder for the served episodes, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlaybackFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new PlaybackFixture(tmp);
        // Must run before any test calls startList, which waits for the three saved rows.
        fx.savePlaylist();
    }

    @After
    public void tearDown() {
        fx.shutdown();
    }

    /** Repeat off goes on to the last episode and stops after it; repeat one plays it again. */
    @Test
    public void repeatOffAndOneAtEndOfLastTrack() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        // Row 1 is Episode 2. One DURATION ends it and moves on to index 2; a second DURATION ends
        // the last episode, and with repeat off the service stops while trackIndex stays 2.
        list.onContextItemSelected(fx.rowMenuItem(list, 1, Podcast39473.STREAM_MENU_GROUP));
        fx.host.pumpUntil(service::isPlaying, 5000);
        fx.play(PlaybackFixture.DURATION);
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 2, 5000);
        fx.play(PlaybackFixture.DURATION);
        assertTrue(service.isStopped());
        assertEquals(2, service.trackIndex);

        // With repeat one, Play restarts index 2. After a full DURATION it is still playing index
        // 2, at under 100 ms, so it began again.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        list.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        fx.play(PlaybackFixture.DURATION);
        assertTrue(service.isPlaying());
        assertEquals(2, service.trackIndex);
        assertTrue(service.getPosition() < 100);
    }

    /** The repeat indicator goes from off to one track, to all tracks and back to off. */
    @Test
    public void repeatIndicatorCyclesModes() throws Exception {
        Podcast39473 list = fx.startList();
        // The list stores its repeat mode under REPEAT_MODE in this preferences file.
        SharedPreferences settings = fx.app.getSharedPreferences(
                "com.valtavio.SuzeOrmanFreeApp.SoundBoardActivity", 0);
        List<String> modes = new ArrayList<>();
        // Three clicks from a fresh install give ONE_TRACK, ALL_TRACKS and then OFF, so the cycle
        // has three steps and ends where a new install starts.
        for (int i = 0; i < 3; i++) {
            list.findViewById(R.id.indicator_repeat).performClick();
            modes.add(settings.getString("REPEAT_MODE", null));
        }
        assertEquals(Arrays.asList("ONE_TRACK", "ALL_TRACKS", "OFF"), modes);
    }

    /** With the service on this list, Next after the last wraps to the first and Previous back. */
    @Test
    public void nextAndPreviousWrapAtEndsOfList() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        // Starts on the last row (index 2). Next wraps to 0 and Previous wraps back to 2, which
        // the last TRACK_CHANGED reports as its TRACK_INDEX.
        list.onContextItemSelected(fx.rowMenuItem(list, 2, Podcast39473.STREAM_MENU_GROUP));
        fx.host.pumpUntil(service::isPlaying, 5000);

        list.findViewById(R.id.next).performClick();
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 0, 5000);
        list.findViewById(R.id.prev).performClick();
        fx.host.pumpUntil(() -> service.isPlaying() && service.trackIndex == 2, 5000);
        assertEquals(2, fx.last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }

    /** With the service on another list, Next and Previous move only the selection Play plays. */
    @Test
    public void nextAndPreviousWithoutServiceMoveSelection() throws Exception {
        // A one-item playlist named "other" is put on the service before the list starts, so the
        // list and the service hold different lists.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(fx.app);
        other.name = "other";
        other.items = new ArrayList<>(Arrays.asList(AudioItem.empty()));
        fx.audio().setPlaylist(other.build());
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();

        // The two Previous clicks must change nothing in the service. The test expects them to
        // leave the list's selection on index 1, which Play then starts with url(2).
        list.findViewById(R.id.prev).performClick();
        list.findViewById(R.id.prev).performClick();
        fx.host.pump();
        // No broadcast at all means the service was never touched, and its playlist is still
        // "other".
        assertTrue(fx.heard.isEmpty());
        assertEquals("other", service.getPlaylist().id);

        list.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        assertEquals(1, service.trackIndex);
        assertEquals(fx.url(2), service.getCurrentTrack().uri);
    }

    /**
     * Every STATE_CHANGED carries a state name, the episode screens' player type and the current
     * item, so the episode screen showing that item applies it.
     */
    @Test
    public void stateChangedExtrasAsReceiversReadThem() throws Exception {
        Podcast39473 list = fx.startList();
        AudioService service = fx.audio();
        // Row 0 is episode1, whose URL every CURRENT_ITEM below must carry.
        Podcast39473_Episode episode = fx.openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        fx.host.pumpUntil(service::isPlaying, 5000);
        fx.play(1200);
        episode.findViewById(R.id.pause).performClick();
        fx.host.pump();
        assertEquals(episode.getString(R.string.cache_state_paused), PlaybackFixture.text(episode, R.id.status_text));
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() > 0);
        list.findViewById(R.id.stop).performClick();
        fx.host.pump();

        // Pausing from the episode screen and stopping from the list each add one state, after
        // Preparing and Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), fx.states());
        for (Intent intent : fx.heard) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                // valueOf throws if the extra is not the name of a PlaybackState constant, which
                // fails the test.
                AudioService.PlaybackState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE"));
                // The default of 0 means a missing PLAYER_TYPE extra fails the check instead of
                // passing.
                assertEquals(2, intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
                AudioItem item = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
                assertEquals(fx.url(1), item.uri);
            }
        }
        // After the list's Stop the service is no longer active.
        assertFalse(service.isActive());
    }
}
