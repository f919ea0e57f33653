/*
 * Runs the episode list screen end to end under Robolectric. Each test copies the feed fixtures
 * into a temporary folder, serves them with FeedServer, starts the launcher activity and pumps the
 * host until the list shows the expected rows. A local-broadcast probe records every
 * playlist-manager broadcast, so tests can assert both the outcome and the indicator state at each
 * step. Tests rewrite the served podcast.xml, or save a playlist file before opening, to steer
 * whether the screen loads from disk or fetches. setUp and tearDown pair up: the probe is
 * registered then unregistered, and the screen is closed before the host shuts down and the server
 * stops.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.FeedServer;

/**
 * The list screen as a user runs it, from the launcher screen with the manager's intents handed
 * to the real service and the feed served at the app's feed URL from a copy of stubs/feed.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    /**
     * Common prefix of the manager's broadcast actions; the probe strips it, so entries read like
     * "PLAYLIST_LOADED".
     */
    static final String BROADCAST = "com.valtavio.SuzeOrmanFreeApp.Podcast39473.PlaylistManager.broadcast.";
    static final String STATUS = "com.valtavio.SuzeOrmanFreeApp.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_FILE = "Podcast39473_playlist.json";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86,400,000). The L suffix makes the
     * arithmetic long, so multiples such as 2 * DAY stay in range when subtracted from the current
     * time.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File feed;
    private FeedServer server;
    private AppHost host;
    private ActivityController<Podcast39473> screen;
    /** What the manager broadcast, with the indicator's state at that moment. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each entry is the action suffix, then the status extra if present, then " running" if the
     * refresh indicator was expanded on arrival. For example, an ERROR broadcast with status
     * ERROR_EXPANDING during a refresh gives "ERROR ERROR_EXPANDING running".
     */
    private final BroadcastReceiver probe = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(STATUS);
            // Cutting BROADCAST.length() characters is valid only because the filter admits
            // nothing but actions that start with BROADCAST.
            heard.add(intent.getAction().substring(BROADCAST.length())
                    + (status != null ? " " + status : "")
                    + (refreshRunning() ? " running" : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the manager's static current playlist, so a playlist from an earlier test cannot
        // satisfy this one.
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        File dir = temp.newFolder("feed");
        // Copies the fixtures so tests can rewrite podcast.xml without touching the shared feed
        // directory.
        for (File file : AppHost.feedDir().listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        feed = new File(dir, "podcast.xml");
        // Uses the fixed default port rather than a free one, so the app's own feed URL reaches
        // this server. feedErrorKeepsTheList restarts the server on the same port for the same
        // reason.
        server = FeedServer.start(dir, FeedServer.DEFAULT_PORT);
        host = new AppHost();
        // Registered before the screen's receiver, so it hears each broadcast before the screen.
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST + "ERROR");
        // An intent matches a filter only if every category it carries is listed there, so adding
        // the default category lets broadcasts sent with it reach the probe.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(probe, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(probe);
        // Closes the screen first, so its pause, stop and destroy run while the host and server
        // are still up.
        close();
        host.shutdown();
        server.stop();
    }

    @Test
    public void opensWithNoSavedPlaylist() throws Exception {
        RecyclerView list = open(3);

        assertEquals(Arrays.asList("Episode 1: Saving basics", "Episode 2: Paying off debt",
                "Episode 3: Planning for retirement"), shownTitles(list));
        // With no saved playlist the screen fetches: exactly one PLAYLIST_EXPANDED arrives, and
        // the indicator is still expanded when it does. The indicator collapses only afterwards.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED running"), heard);
        assertFalse(refreshRunning());
        // The fetch leaves this file behind, which a later open within a day reads instead of
        // fetching.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), PLAYLIST_FILE).isFile());
    }

    @Test
    public void opensAgainWithinADayWithoutFetching() throws Exception {
        List<AudioItem> first = itemsOf(open(3));
        AudioItem episode = first.get(1);
        assertEquals("Which debts to pay first, and how to keep new ones away.", episode.description);
        assertEquals("Mon, 13 Jan 2025 08:00:00 +0000", episode.pubDate);
        assertEquals(15 * 60 + 45, episode.duration);
        assertEquals("http://localhost:8089/episode2.wav", episode.uri);
        close();
        // With the server stopped, the second open can show rows only from the saved file; a fetch
        // would fail and be heard as ERROR.
        server.stop();
        heard.clear();

        List<AudioItem> again = itemsOf(open(3));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard);
        // equals compares item values, while assertNotSame shows the items were rebuilt from the
        // file rather than reused from memory.
        assertEquals(first, again);
        assertNotSame(first.get(0), again.get(0));
    }

    @Test
    public void opensAgainAfterADayRefetches() throws Exception {
        // Saves a playlist two days old, past the one-day limit. The screen must ignore "Old
        // episode" and show the feed's first episode.
        savePlaylist(System.currentTimeMillis() - 2 * DAY, "Old episode");

        RecyclerView list = open(3);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED running"), heard);
        assertEquals("Episode 1: Saving basics", shownTitles(list).get(0));
    }

    @Test
    public void refreshShowsANewEpisode() throws Exception {
        RecyclerView list = open(3);
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Inserting an item before the closing channel tag adds a fourth episode to the served
        // feed.
        Files.write(feed.toPath(), xml.replace("</channel>", "<item><title>Episode 4: Insurance</title>"
                + "<enclosure url=\"http://localhost:8089/episode4.wav\"/></item></channel>")
                .getBytes(StandardCharsets.UTF_8));

        // The handler returns true, and the indicator expands at once, before the fetch finishes.
        assertTrue(screen.get().onOptionsItemSelected(refreshItem()));
        assertTrue(refreshRunning());
        // Waits up to 10000 ms for the fourth row to appear.
        host.pumpUntil(() -> list.getAdapter().getItemCount() == 4, 10000);

        assertEquals("Episode 4: Insurance", shownTitles(list).get(3));
        assertFalse(refreshRunning());
    }

    @Test
    public void feedErrorKeepsTheList() throws Exception {
        // Stops the server before opening, so the first fetch fails. open() is used instead of
        // open(3) because no rows would ever arrive.
        server.stop();
        RecyclerView list = open();
        host.pumpUntil(() -> !heard.isEmpty(), 10000);
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING running"), heard);
        assertFalse(refreshRunning());
        // Restarts on the same port and folder, so a manual refresh can fill the list with three
        // rows.
        server = FeedServer.start(feed.getParentFile(), FeedServer.DEFAULT_PORT);
        assertTrue(screen.get().onOptionsItemSelected(refreshItem()));
        waitForRows(list, 3);
        heard.clear();

        // Serves HTML instead of a feed. The fetch succeeds, but expanding fails with
        // ERROR_EXPANDING, and the three rows already shown must stay.
        Files.write(feed.toPath(), "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8));
        assertTrue(screen.get().onOptionsItemSelected(refreshItem()));
        host.pumpUntil(() -> !heard.isEmpty(), 10000);

        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING running"), heard);
        // The failure status is also persisted, where readStatus reads it back.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast39473_PlaylistManager.readStatus(screen.get()));
        assertFalse(refreshRunning());
        assertEquals(3, shownTitles(list).size());
    }

    @Test
    public void scrollPositionSurvivesLeavingAndReturning() throws Exception {
        // Thirty rows make the list longer than the screen, so position 12 can sit at the top.
        String[] titles = new String[30];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Episode " + i;
        }
        savePlaylist(System.currentTimeMillis(), titles);
        RecyclerView list = open(30);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(12, 0);
        host.pump();
        close();

        list = open(30);

        // The reopened screen must restore the scroll, so row 12 is again the first fully visible
        // row.
        assertEquals(12, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    private RecyclerView open(int rows) throws Exception {
        return waitForRows(open(), rows);
    }

    /** Starts the screen the launcher starts, with the launcher's intent. */
    private RecyclerView open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms the launcher intent targets Podcast39473, so tests exercise the same entry
        // point a user does.
        assertEquals(Podcast39473.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(Podcast39473.class, launch).setup();
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private RecyclerView waitForRows(RecyclerView list, int rows) throws Exception {
        // Also requires laid-out children, not just an item count, so shownTitles and the scroll
        // test see a drawn list. The wait gives up after 10000 ms.
        host.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.getChildCount() > 0, 10000);
        return list;
    }

    /** Leaves the screen with Back. */
    private void close() {
        // The null check lets tearDown call close after a test has already closed the screen.
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private MenuItem refreshItem() {
        return Shadows.shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
    }

    private boolean refreshRunning() {
        // Returns false when no screen is open. Otherwise the indicator counts as running while
        // the refresh item's action view is expanded.
        return screen != null && refreshItem().isActionViewExpanded();
    }

    /** Saves the app's playlist file with the timestamp and tracks of the titles. */
    private static void savePlaylist(long timestamp, String... titles) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // Same playlist name that EpisodeScreenTest.savePlaylist writes.
        expander.name = "Podcast39473/podcast_playlist_0";
        expander.items = new ArrayList<>();
        for (String title : titles) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.title = title;
            builder.uri = "http://localhost:8089/" + title.replace(' ', '_') + ".wav";
            builder.type = AudioItem.Type.REMOTE_FILE;
            expander.items.add(builder.build());
        }
        expander.timestamp = timestamp;
        // Written under PLAYLIST_FILE, the file the screen loads on opening.
        new Playlist.PlaylistLoader(expander.build()).save(context, PLAYLIST_FILE);
    }

    /** The titles the list's rows show, top to bottom. */
    @SuppressWarnings("unchecked")
    private static List<String> shownTitles(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binds a fresh holder for every position instead of reading on-screen children, so
            // rows scrolled out of view are included too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.episode_title)).getText().toString());
        }
        return titles;
    }

    private static List<AudioItem> itemsOf(RecyclerView list) {
        // Casts to EpisodeAdapter to read the AudioItem objects behind the rows rather than their
        // text.
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }
}
