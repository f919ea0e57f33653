/*
 * Tests the episode detail screen as the list opens it, sharing from three places, the
 * go-to-current-track action and the play-mode preference. setUp copies three wav fixtures into a
 * temporary folder and serves them on a free port, so episode URIs are built from base. Each test
 * saves a playlist the list loads without fetching, starts the list and waits for its rows.
 * Screens are then driven by started-intent handoff: the list or episode screen starts an intent,
 * the test builds the next activity from it, and it pumps the host so services and the main looper
 * settle. The static helpers are shared with EpisodeRulesTest.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import stubs.FeedServer;

/** The episode screen as the list opens it, sharing, going to the current track, preferences. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FeedServer server;
    private AppHost host;
    private String base;

    @Before
    public void setUp() throws Exception {
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        // Clears both audio caches so every episode starts out "Not downloaded".
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast39473_cache.dat", null);
        for (int i = 1; i <= 3; i++) {
            File wav = new File(AppHost.feedDir(), "episode" + i + ".wav");
            Files.copy(wav.toPath(), new File(folder.getRoot(), wav.getName()).toPath());
        }
        // Port 0 lets the server take any free port; base is then built from the port it actually
        // got.
        server = FeedServer.start(folder.getRoot(), 0);
        base = "http://localhost:" + server.getPort() + "/";
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.stop();
    }

    /** Saves the playlist the app holds after reading a feed of these episodes, where the list loads it. */
    static void savePlaylist(AudioItem... items) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Podcast39473/podcast_playlist_0";
        // The screen class the playlist's items open in.
        expander.activityClassName = Podcast39473_Episode.class.getName();
        expander.items = Arrays.asList(items);
        // A current timestamp keeps the list from refetching; a playlist older than a day is
        // replaced from the feed.
        expander.timestamp = System.currentTimeMillis();
        // Marks expansion finished, as after a completed feed read.
        expander.expandState = Playlist.PlaylistExpander.ExpandState.DONE;
        Playlist playlist = expander.build();
        playlist.activityClassFilter = Podcast39473.class.getName();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Podcast39473_playlist.json");
    }

    /** Starts the list screen and waits until it shows the saved playlist's rows. */
    static Podcast39473 startList(AppHost host, int rows) throws Exception {
        // Built without the launcher intent, unlike EpisodeListTest, since these tests start from
        // the list itself.
        Podcast39473 list = Robolectric.buildActivity(Podcast39473.class).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Waits only for the row count; row() does its own layout before looking up a row.
        host.pumpUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows, 10000);
        return list;
    }

    /** A feed episode as the expander reads it, published at noon of a day in the default time zone. */
    static AudioItem episode(String uri, String title, int year, int month, int day) {
        // GregorianCalendar months are zero-based, so (2020, 0, 6) is 6 January 2020, at 12:00 in
        // the default time zone.
        return episode(uri, title, new GregorianCalendar(year, month, day, 12, 0).getTime());
    }

    static AudioItem episode(String uri, String title, Date date) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = title;
        // Locale.US keeps day and month names in English whatever the default locale is, matching
        // the pattern's RFC 822 style.
        item.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
        item.type = AudioItem.Type.REMOTE_FILE;
        return item;
    }

    private Podcast39473 startList() throws Exception {
        AudioItem one = episode(base + "episode1.wav", "Episode one", 2020, 0, 6);
        one.description = "The first";
        // Durations are in seconds: 65 shows as "1:05" and 3725 (3600 + 120 + 5) shows as
        // "1:02:05".
        one.duration = 750;
        // Published five minutes before now, so the screen shows a relative date ("5 min. ago")
        // instead of a day.
        AudioItem two = episode(base + "episode2.wav", "Episode two", new Date(System.currentTimeMillis() - 5 * 60 * 1000L));
        two.author = "Host";
        two.duration = 65;
        AudioItem three = episode(base + "episode3.wav", "Episode three", 2020, 0, 20);
        three.description = "The third";
        three.author = "Host";
        three.duration = 3725;
        savePlaylist(one, two, three);
        return startList(host, 3);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnRowOpensEpisodeAndUpReturnsToList() throws Exception {
        Podcast39473 list = startList();
        row(list, 1).performClick();

        // A row tap starts the episode screen with the row's position as TRACK_INDEX; the test
        // builds that activity itself from the intent.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast39473_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        Podcast39473_Episode episode = Robolectric.buildActivity(Podcast39473_Episode.class, opened).setup().get();
        host.pump();

        assertEquals("Episode two", text(episode, R.id.title_text));
        assertEquals("5 min. ago", text(episode, R.id.date_text));
        // Track text is one-based: index 1 of 3 shows "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // Episode two has no description, so the placeholder text shows.
        assertEquals("No description", text(episode, R.id.description_text));
        assertEquals("1:05", text(episode, R.id.time_total));
        assertEquals("Not downloaded", text(episode, R.id.status_text));

        assertNotNull(((Toolbar) episode.findViewById(R.id.toolbar)).getNavigationIcon());
        // Up starts the list screen and finishes the episode screen.
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast39473.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    @Test
    public void newIntentShowsAnotherEpisode() throws Exception {
        Podcast39473 list = startList();
        list.openEpisode(0);
        ActivityController<Podcast39473_Episode> controller = Robolectric.buildActivity(
                Podcast39473_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        host.pump();
        assertEquals("Episode one", text(controller.get(), R.id.title_text));

        // Sends a new intent to the same activity, which must redraw every field for track 2
        // instead of being recreated.
        controller.newIntent(new Intent(list, Podcast39473_Episode.class).putExtra("TRACK_INDEX", 2));
        host.pump();
        Podcast39473_Episode episode = controller.get();
        assertEquals("Episode three", text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals("The third", text(episode, R.id.description_text));
        assertEquals("1:02:05", text(episode, R.id.time_total));
    }

    @Test
    public void shareFromListMenuRowMenuAndEpisodeMenu() throws Exception {
        Podcast39473 list = startList();
        String uri = base + "episode3.wav";

        // With nothing playing, the list's own share names only the podcast.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Podcast", sharedText(list));

        View row = row(list, 2);
        // A long press opens the row's context menu as an AlertDialog; the loop clicks its "Share"
        // entry.
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
            }
        }
        // The row share leaves out the author, while the episode screen's share below includes
        // "Host".
        assertEquals("Listening to Episode three (Jan 20, 2020) " + uri, sharedText(list));

        list.openEpisode(2);
        Podcast39473_Episode episode = Robolectric.buildActivity(Podcast39473_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.pump();
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Episode three (Host, Jan 20, 2020) " + uri, sharedText(episode));

        // Once this episode plays, the list's share names the playing episode without parentheses
        // instead of the podcast.
        AppHost.addMedia(uri, 5000);
        episode.findViewById(R.id.play).performClick();
        host.pumpUntil(host.service(AudioService.class)::isPlaying, 5000);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Episode three " + uri, sharedText(list));
    }

    @Test
    public void goToCurrentTrackWhileThisPlaylistPlays() throws Exception {
        Podcast39473 list = startList();
        // The action is hidden while nothing plays, but selecting it still answers with a toast.
        assertFalse(menuItem(list, R.id.goto_current_track).isVisible());
        list.onOptionsItemSelected(menuItem(list, R.id.goto_current_track));
        assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());

        list.openEpisode(2);
        ActivityController<Podcast39473_Episode> controller = Robolectric.buildActivity(
                Podcast39473_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        Podcast39473_Episode episode = controller.get();
        host.pump();
        assertFalse(menuItem(episode, R.id.goto_current_track).isVisible());
        // Counting toasts proves a new one was shown, not the one left from the list.
        int toasts = ShadowToast.shownToastCount();
        episode.onOptionsItemSelected(menuItem(episode, R.id.goto_current_track));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());
        AppHost.addMedia(base + "episode3.wav", 5000);
        episode.findViewById(R.id.play).performClick();
        AudioService service = host.service(AudioService.class);
        host.pumpUntil(service::isPlaying, 5000);
        // Playback streams because the default play mode is Stream.
        assertTrue(service.isStreaming());
        // Stays hidden on the screen that already shows the playing track.
        assertFalse(menuItem(episode, R.id.goto_current_track).isVisible());

        // Switching this screen to track 0 while track 2 plays makes the action appear.
        controller.newIntent(new Intent(list, Podcast39473_Episode.class).putExtra("TRACK_INDEX", 0));
        assertTrue(menuItem(episode, R.id.goto_current_track).isVisible());
        // Selecting it switches the same screen back to the playing episode.
        episode.onOptionsItemSelected(menuItem(episode, R.id.goto_current_track));
        assertEquals("Episode three", text(episode, R.id.title_text));

        assertTrue(menuItem(list, R.id.goto_current_track).isVisible());
        list.onOptionsItemSelected(menuItem(list, R.id.goto_current_track));
        Intent opened = shadowOf(list).getNextStartedActivity();
        // From the list, the action starts the episode screen at the playing track's index, 2.
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
        Podcast39473_Episode current = Robolectric.buildActivity(Podcast39473_Episode.class, opened).setup().get();
        assertEquals("Episode three", text(current, R.id.title_text));
    }

    @Test
    public void playModePreferenceFromBothScreensAndPlayFollowsIt() throws Exception {
        Podcast39473 list = startList();
        list.onOptionsItemSelected(menuItem(list, R.id.preferences));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
        assertNotNull(((Toolbar) preferences.findViewById(R.id.toolbar)).getNavigationIcon());
        ListPreference playMode = playModePreference(preferences);
        assertEquals("Stream", playMode.getSummary());

        RecyclerView rows = ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        // Measures and lays the preference rows out at 480x800 so a child view exists to click.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        // Runs the main looper so the click's dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The list's dialog: a tap on "Download" chooses it and closes the dialog.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
        preferences.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preferences.isFinishing());

        list.openEpisode(1);
        Podcast39473_Episode episode = Robolectric.buildActivity(Podcast39473_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        host.pump();
        episode.onOptionsItemSelected(menuItem(episode, R.id.preferences));
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup().get();
        assertEquals("Download", playModePreference(again).getSummary());

        // In Download mode, play queues the file in the cache service instead of starting
        // playback.
        episode.findViewById(R.id.play).performClick();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "episode2.wav";
        // The state is QUEUED right after the click, before the pump lets the download finish.
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getState(uri));
        host.pumpUntil(() -> cache.hasItem(uri), 5000);
        // The audio service never becomes active while the file is only downloaded.
        assertFalse(host.service(AudioService.class).isActive());
    }

    private static ListPreference playModePreference(PodcastPreferences preferences) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The play-mode preference is stored under the DEFAULT_PLAY_MODE key.
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    /** The item of the screen's options menu, prepared again as it is before it is shown. */
    private static MenuItem menuItem(AppCompatActivity activity, int id) {
        // Invalidating and idling the looper reruns menu preparation, so visibility reflects the
        // current playback state.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The text of the ACTION_SEND intent the screen started last. */
    private static String sharedText(Activity activity) {
        // Reads from the activity's shadow, so each call consumes that screen's most recently
        // started intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The list's row at the position, laid out as the screen shows it. */
    private static View row(Podcast39473 list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Without measuring and layout, findViewHolderForAdapterPosition finds no holder for the
        // position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
