/*
 * Checks how share text is composed from an episode's author, artist, album and date in two
 * places: the list's row menu and the episode screen's menu. The share test saves a five-episode
 * playlist through EpisodeScreenTest's helpers, starts the list, shares each row through the
 * context handler, then opens the episode screen once and switches it through every track with new
 * intents. It reads each ACTION_SEND the app starts. A separate test checks which play mode is
 * used when no preference is stored.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static com.valtavio.SuzeOrmanFreeApp.EpisodeScreenTest.episode;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The share text as the list and the episode screen build it, and the default play mode. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeRulesTest {

    /**
     * Every item shares this URI, so each expected text ends with it.
     */
    private static final String URI = "http://localhost/episode.wav";

    private AppHost host;

    @Before
    public void setUp() {
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        // Clears both audio caches so no item counts as downloaded from an earlier test.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast39473_cache.dat", null);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * The episode screen puts author, artist and date in parentheses after the title; the list's
     * row menu puts artist, album and date. A date is shown as a day.
     */
    @Test
    public void shareTextWithAndWithoutAuthorArtistAndDate() throws Exception {
        // Five items cover every combination the two formats treat differently; the last flag
        // decides whether a date is kept.
        AudioItem all = item("All", "Ann", "Bob", "Cuts", true);
        AudioItem artist = item("Artist", null, "Bob", null, true);
        AudioItem album = item("Album", null, null, "Cuts", true);
        AudioItem author = item("Author", "Ann", null, null, false);
        AudioItem none = item("None", null, null, null, false);
        EpisodeScreenTest.savePlaylist(all, artist, album, author, none);
        Podcast39473 list = EpisodeScreenTest.startList(host, 5);

        // The row menu omits the author, so "Author" gets no parentheses. Month 0 with day 6 in
        // 2020 is formatted as "Jan 6, 2020".
        String[] fromRow = {
                "All (Bob, Cuts, Jan 6, 2020) ", "Artist (Bob, Jan 6, 2020) ",
                "Album (Cuts, Jan 6, 2020) ", "Author ", "None "};
        for (int position = 0; position < fromRow.length; position++) {
            // The menu item's id carries the row position, and SHARE_MENU_GROUP routes it to
            // sharing.
            RoboMenuItem share = new RoboMenuItem(position);
            share.setGroupId(Podcast39473.SHARE_MENU_GROUP);
            list.onContextItemSelected(share);
            assertEquals("Listening to " + fromRow[position] + URI, sharedText());
        }

        // The episode screen omits the album, so "Album" shows only its date and "Author" shows
        // "(Ann)".
        String[] fromEpisode = {
                "All (Ann, Bob, Jan 6, 2020) ", "Artist (Bob, Jan 6, 2020) ",
                "Album (Jan 6, 2020) ", "Author (Ann) ", "None "};
        // Opens track 0 only to obtain the episode activity; each newIntent then switches it to
        // another track in place.
        list.openEpisode(0);
        ActivityController<Podcast39473_Episode> episode = Robolectric.buildActivity(
                Podcast39473_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        for (int position = 0; position < fromEpisode.length; position++) {
            episode.newIntent(new Intent(list, Podcast39473_Episode.class).putExtra("TRACK_INDEX", position));
            episode.get().onOptionsItemSelected(new RoboMenuItem(R.id.share));
            assertEquals("Listening to " + fromEpisode[position] + URI, sharedText());
        }
    }

    @Test
    public void defaultPlayModeWithNoStoredValueIsStream() {
        // Removes every stored preference, so the default value decides.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }

    private static AudioItem item(String title, String author, String artist, String album, boolean dated) {
        AudioItem item = episode(URI, title, 2020, 0, 6);
        item.author = author;
        item.artist = artist;
        item.album = album;
        // Undated items lose the pubDate set by episode(), so no date appears in either format.
        item.pubDate = dated ? item.pubDate : null;
        return item;
    }

    private static String sharedText() {
        // Each call consumes one started intent, so every share has to be read right after it is
        // triggered.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
