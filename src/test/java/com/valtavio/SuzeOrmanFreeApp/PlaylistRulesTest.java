/*
 * Robolectric tests that pin down what the episode list relies on: parseFeed on good and broken
 * feeds, a save and load round trip through PlaylistLoader, the manager's max-age check on a saved
 * file, and cancelling while the feed is being fetched. setUp clears the manager's static current
 * playlist, creates an AppHost and registers probe for the manager's result broadcasts, and
 * tearDown undoes both so nothing carries over into the next test. Tests that go through the
 * service start it with an intent, wait with host.pumpUntil until heard holds what they expect,
 * and then compare the recorded strings.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static com.valtavio.SuzeOrmanFreeApp.EpisodeListTest.BROADCAST;
import static com.valtavio.SuzeOrmanFreeApp.EpisodeListTest.DAY;
import static com.valtavio.SuzeOrmanFreeApp.EpisodeListTest.PLAYLIST_FILE;
import static com.valtavio.SuzeOrmanFreeApp.EpisodeListTest.STATUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.FeedServer;

/** The rules the episode list rests on: the feed parser, the JSON file, max age and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Extra name under which the LOAD intent carries the max age in milliseconds; load() always
     * sets it, and one case removes it to see how a LOAD with no max age is answered.
     */
    private static final String MAX_AGE = "com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh host is made for each test and shut down in tearDown; tests call its pumpUntil to
     * run until a condition holds or a time limit in milliseconds passes.
     */
    private AppHost host;
    /**
     * Every broadcast probe receives, in arrival order; loadSaved clears it before each LOAD so
     * that its first entry is the answer to that LOAD.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver probe = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(STATUS);
            // The BROADCAST prefix is cut off and any status is appended, so PLAYLIST_NOT_LOADED
            // with status STALE is recorded as "PLAYLIST_NOT_LOADED STALE", and a broadcast with
            // no status as just "PLAYLIST_LOADED"; the filter only admits actions that start with
            // BROADCAST.
            heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static, so a playlist left by an earlier test would otherwise
        // change what the cancel test counts.
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        for (String action : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An IntentFilter matches only if every category of the intent is in the filter, so
        // broadcasts carrying CATEGORY_DEFAULT need it added here to reach probe.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(probe, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(probe);
        host.shutdown();
    }

    @Test
    public void parsesItemsMissingOptionalFields() throws Exception {
        // Three items: one with only an enclosure, one with no enclosure, and one complete item
        // whose duration is given in minutes and seconds.
        List<AudioItem> episodes = Playlist.PlaylistExpander.parseFeed(stream(
                "<rss version='2.0' xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel>"
                + "<title>Channel</title>"
                + "<item><enclosure url='http://host/a.mp3'/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>B</title><itunes:duration>2:05</itunes:duration>"
                + "<enclosure url='http://host/b.mp3' type='audio/mpeg'/></item>"
                + "</channel></rss>"));

        // The item titled "No audio" has no enclosure, so the test expects it to be dropped and
        // only two of the three items to come back.
        assertEquals(2, episodes.size());
        AudioItem bare = episodes.get(0);
        assertEquals("http://host/a.mp3", bare.uri);
        assertEquals(AudioItem.Type.REMOTE_FILE, bare.type);
        assertNull(bare.title);
        assertNull(bare.description);
        assertNull(bare.pubDate);
        assertNull(bare.author);
        // A missing itunes:duration is expected to give 0, not an error.
        assertEquals(0, bare.duration);
        assertEquals("B", episodes.get(1).title);
        // "2:05" is read as 2 * 60 + 5 = 125 seconds.
        assertEquals(125, episodes.get(1).duration);
    }

    @Test
    public void rejectsAMalformedOrNonFeedDocument() {
        // The inputs are a truncated document, mismatched tags, well-formed HTML that is not RSS,
        // and plain text; each must throw rather than yield an empty list.
        for (String document : new String[] {
                "<rss><channel><item><title>Cut off</title>",
                "<rss><channel><item></channel></rss>",
                "<html><body>Not a feed</body></html>",
                "Not XML at all"}) {
            // The document is passed as the assertion message, so a failure names the input that
            // got through.
            assertThrows(document, XmlPullParserException.class,
                    () -> Playlist.PlaylistExpander.parseFeed(stream(document)));
        }
    }

    @Test
    public void jsonRoundTripKeepsThePlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Podcast39473/podcast_playlist_0";
        expander.title = "Podcast";
        expander.activityClassName = "com.valtavio.SuzeOrmanFreeApp.Podcast39473_Episode";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        AudioItem full = new AudioItem();
        full.uri = "http://host/a.mp3";
        // The quotes, the newline and the accented letter check that the saved JSON escapes text
        // and keeps it as UTF-8.
        full.title = "A \"quoted\" title\nwith \u00e9";
        full.description = "<p>Some text</p>";
        full.artist = "Artist";
        full.album = "Album";
        full.author = "Author";
        full.pubDate = "Mon, 06 Jan 2025 08:00:00 +0000";
        full.duration = 750;
        full.type = AudioItem.Type.REMOTE_FILE;
        AudioItem bare = new AudioItem();
        bare.uri = "http://host/b.mp3";
        expander.items = Arrays.asList(full, bare);
        // The 123 ms part checks that lastModified keeps full millisecond precision.
        expander.timestamp = 1736150400123L;
        Playlist playlist = expander.build();
        // A non-zero index, so the assertion below shows that the current index is saved too.
        playlist.setCurrentIndex(1);

        new Playlist.PlaylistLoader(playlist).save(app, PLAYLIST_FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, PLAYLIST_FILE);
        Playlist loaded = new Playlist(loader, app);

        assertEquals(Playlist.PlaylistLoader.LoadState.LOADED, loader.loadState);
        assertEquals(playlist.items, loaded.items);
        assertNull(loaded.getTrack(1).title);
        // imageUrl is never set on the expander, so null is expected. Comparing two lists shows
        // every mismatched field in one failure message.
        assertEquals(Arrays.asList(playlist.id, playlist.name, playlist.title, null, playlist.activityClassName,
                        playlist.activityClassFilter, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
                        playlist.expandState, 1, 1736150400123L),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.imageUrl, loaded.activityClassName,
                        loaded.activityClassFilter, loaded.shuffleMode, loaded.repeatMode,
                        loaded.expandState, loaded.getCurrentIndex(), loaded.lastModified));
    }

    @Test
    public void loadAcceptsASavedPlaylistUpToItsMaxAge() throws Exception {
        // now is taken once, and every saved timestamp below is an offset from it.
        long now = System.currentTimeMillis();
        Intent withinADay = load(DAY);

        // Half a DAY old is within the max age of DAY, so the saved playlist is loaded; the next
        // line checks that it is the one just saved.
        assertEquals("PLAYLIST_LOADED", loadSaved(now - DAY / 2, withinADay));
        assertEquals("Saved", Podcast39473_PlaylistManager.getCurrentPlaylist().getTrack(0).title);
        // Two DAYs old is past the max age, so the answer is STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", loadSaved(now - 2 * DAY, withinADay));
        // A timestamp half a DAY in the future also counts as STALE, so a clock set ahead cannot
        // make an old file look fresh.
        assertEquals("PLAYLIST_NOT_LOADED STALE", loadSaved(now + DAY / 2, withinADay));
        // A max age of 0 accepts the two-DAY-old file, so 0 means no limit.
        assertEquals("PLAYLIST_LOADED", loadSaved(now - 2 * DAY, load(0)));
        Intent noMaxAge = load(0);
        noMaxAge.removeExtra(MAX_AGE);
        // With the extra removed, the same file is STALE, so a missing max age is not treated like
        // 0.
        assertEquals("PLAYLIST_NOT_LOADED STALE", loadSaved(now - 2 * DAY, noMaxAge));
    }

    @Test
    public void cancelDuringExpansionBreaksOffTheFetch() throws Exception {
        // A feed server that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(FeedServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            // Set by the accept thread once the app connects; the main thread waits on it and
            // closes the socket at the end.
            AtomicReference<Socket> request = new AtomicReference<>();
            // accept blocks, so it runs on its own thread; closing the ServerSocket at the end of
            // the try-with-resources makes accept throw, which ends the thread.
            new Thread(() -> {
                try {
                    request.set(silent.accept());
                } catch (IOException e) {
                    // Closed before a request came.
                }
            }).start();
            // With no saved file, the test expects starting the screen to report NOT_FOUND and
            // then fetch the feed from this port.
            ActivityController<Podcast39473> screen = Robolectric.buildActivity(Podcast39473.class).setup();
            try {
                // The cancel is sent only after the request arrives, so it lands while the fetch
                // is still in progress.
                host.pumpUntil(() -> request.get() != null, 10000);
                app.startService(new Intent(Podcast39473_PlaylistManager.getActionPrefix() + "action.CANCEL",
                        null, app, Podcast39473_PlaylistManager.class));
                host.pumpUntil(() -> heard.contains("ERROR CANCELLED_EXPANDING"), 10000);

                // The exact list makes sure there is no PLAYLIST_EXPANDED and no second answer
                // after the cancel.
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), heard);
                assertEquals(0, Podcast39473_PlaylistManager.getCurrentPlaylist().getTrackCount());
                // A cancelled expansion must leave the current playlist empty and write no
                // playlist file.
                assertFalse(new File(app.getFilesDir(), PLAYLIST_FILE).exists());
            } finally {
                // The activity is torn down before the accepted socket is closed.
                screen.pause().stop().destroy();
                if (request.get() != null) {
                    request.get().close();
                }
            }
        }
    }

    /** A LOAD of the app's playlist file as the manager builds it, with the max age given. */
    private Intent load(long maxAgeMillis) {
        return Podcast39473_PlaylistManager.createLoadIntent(app, PLAYLIST_FILE)
                .putExtra(MAX_AGE, maxAgeMillis);
    }

    /** Saves a playlist with the timestamp, hands the LOAD to the manager and returns its answer. */
    private String loadSaved(long timestamp, Intent load) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        AudioItem item = new AudioItem();
        item.uri = "http://host/saved.mp3";
        item.title = "Saved";
        expander.items = Arrays.asList(item);
        expander.timestamp = timestamp;
        new Playlist.PlaylistLoader(expander.build()).save(app, PLAYLIST_FILE);
        // Cleared before the service starts, so an answer from an earlier call cannot be taken for
        // this one.
        heard.clear();
        app.startService(load);
        host.pumpUntil(() -> !heard.isEmpty(), 5000);
        // Only the first broadcast is returned, which is the manager's answer to this LOAD.
        return heard.get(0);
    }

    private static InputStream stream(String text) {
        // The parser reads bytes, so the text is encoded as UTF-8.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
