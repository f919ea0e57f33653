/*
 * End-to-end tests of downloading, playing from the cache, cancelling and deleting, driven through
 * the list and episode screens. setUp clears registered caches and the current playlist, and
 * copies one WAV file under three names served by a FeedServer. It also starts a second HttpServer
 * that trickles a slow file and saves a five-item playlist whose fourth URL is never served. Each
 * test starts the list, uses the real context and options menus, and waits with host.pumpUntil on
 * the text the screens show. Row positions index uris, so MISSING and SLOW depend on the order
 * built in setUp.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.FeedServer;

/** Downloads and the audio cache, run through the list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The list's cache is saved under the first name. The second is the shared name an older app
     * used. setUp clears both registrations.
     */
    private static final String CACHE_FILE = "Podcast39473_cache.dat";
    private static final String OLD_CACHE_FILE = "audio_cache.dat";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHost host;
    private FeedServer server;
    private byte[] audio;
    private HttpServer slowServer;
    /**
     * Runs each trickle exchange on its own thread, so a slow download does not block other
     * requests to slowServer.
     */
    private final ExecutorService slowThreads = Executors.newCachedThreadPool();
    /**
     * Volatile because trickle threads read it while tearDown clears it on the test thread.
     */
    private volatile boolean trickling = true;
    /**
     * Filled in setUp in row order: one, two, three, missing, slow.
     */
    private final List<String> uris = new ArrayList<>();
    private ActivityController<Podcast39473> listController;
    private Podcast39473 list;
    private ActivityController<Podcast39473_Episode> episodeController;

    /**
     * Positions in uris: the feed server answers missing.wav with a 404, and slow.wav comes from
     * slowServer.
     */
    private static final int MISSING = 3;
    private static final int SLOW = 4;

    @Before
    public void setUp() throws Exception {
        // Registered caches and the current playlist are static and survive between tests, so they
        // are cleared here.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService.putCache(OLD_CACHE_FILE, null);
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        File dir = temp.newFolder("feed");
        // Every served episode has these same bytes, so assertServed can compare any download with
        // this one array.
        audio = Files.readAllBytes(new File(AppHost.feedDir(), "episode1.wav").toPath());
        for (String name : new String[] {"one.wav", "two.wav", "three.wav"}) {
            Files.write(new File(dir, name).toPath(), audio);
        }
        server = FeedServer.start(dir, 0);
        slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowServer.createContext("/slow.wav", this::trickle);
        slowServer.setExecutor(slowThreads);
        slowServer.start();
        for (String name : new String[] {"one.wav", "two.wav", "three.wav", "missing.wav"}) {
            uris.add("http://localhost:" + server.getPort() + "/" + name);
        }
        uris.add("http://localhost:" + slowServer.getAddress().getPort() + "/slow.wav");
        // The playlist is saved before the host and the screens start, so the list finds it on its
        // first load.
        savePlaylist();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The services stop first: a download still running is cancelled while bytes still come.
        host.shutdown();
        // Clearing trickling afterwards ends any trickle loop that is still writing.
        trickling = false;
        server.stop();
        slowServer.stop(0);
        slowThreads.shutdownNow();
    }

    @Test
    public void downloadFromTheRowMenuTheEpisodeMenuAndPlayInDownloadMode() throws Exception {
        startList();
        // The first episode is downloaded from the row's long-press menu, the second from the
        // episode screen's toolbar, and the third by Play once DEFAULT_PLAY_MODE is DOWNLOAD.
        list.onContextItemSelected(rowMenuItem(0, "Download"));
        host.pumpUntil(() -> "Downloaded".equals(rowStatus(0)), 5000);
        assertServed(0);

        Podcast39473_Episode episode = openEpisode(1);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.download));
        host.pumpUntil(() -> "Downloaded".equals(statusLine(episode)), 5000);
        assertServed(1);
        backToList();

        // commit writes synchronously, so the preference is set before the episode screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast39473_Episode third = openEpisode(2);
        third.findViewById(R.id.play).performClick();
        host.pumpUntil(() -> "Downloaded".equals(statusLine(third)), 5000);
        assertServed(2);
        backToList();
        // Back on the list, the episodes downloaded from the episode screens show Downloaded in
        // their rows too.
        assertEquals("Downloaded", rowStatus(1));
        assertEquals("Downloaded", rowStatus(2));
    }

    @Test
    public void downloadAndPlayFromTheRowAndEpisodeMenus() throws Exception {
        startList();
        AudioService player = host.service(AudioService.class);
        list.onContextItemSelected(rowMenuItem(0, "Download and play"));
        // Media info is registered for the path the cache gives the episode, because the player
        // opens that local file and not the URL.
        AppHost.addMedia(cache().getPath(uri(0)), 5000);
        host.pumpUntil(() -> player.isPlaying() && uri(0).equals(player.getCurrentTrack().uri), 5000);
        // isPlayingFromCache tells this apart from playing the remote URL, which would also match
        // the track's uri.
        assertTrue(player.isPlayingFromCache());

        Podcast39473_Episode episode = openEpisode(1);
        episode.onContextItemSelected(episodeMenuItem(episode, "Download and play"));
        AppHost.addMedia(cache().getPath(uri(1)), 5000);
        host.pumpUntil(() -> player.isPlaying() && uri(1).equals(player.getCurrentTrack().uri), 5000);
        assertTrue(player.isPlayingFromCache());
    }

    @Test
    public void cancelFromTheRowAndEpisodeMenus() throws Exception {
        startList();
        list.onContextItemSelected(rowMenuItem(SLOW, "Download"));
        // The slow server sends 1 KB every 20 ms, so the download is still running when the cancel
        // arrives.
        host.pumpUntil(() -> "Downloading".equals(rowStatus(SLOW)), 5000);
        // The partial file's path is read while the download runs, so its removal can be checked
        // after the cancel.
        String partial = cache().getPath(uri(SLOW));
        list.onContextItemSelected(rowMenuItem(SLOW, "Cancel download"));
        host.pumpUntil(() -> "Cancelled".equals(rowStatus(SLOW)), 5000);
        // After a cancel the row menu offers Download again.
        assertNotNull(rowMenuItem(SLOW, "Download"));
        assertFalse(new File(partial).exists());

        Podcast39473_Episode episode = openEpisode(SLOW);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.download));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // Matches the progress text with its two sizes, and requires the progress bar to be
        // visible while the transfer runs.
        host.pumpUntil(() -> statusLine(episode).matches("Downloading .+ of .+")
                && progress.getVisibility() == View.VISIBLE, 5000);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.cancel_download));
        host.pumpUntil(() -> "Cancelled".equals(statusLine(episode)), 5000);
        assertTrue(optionsItem(episode, R.id.download).isVisible());
        // GONE and not INVISIBLE is required, so the bar takes no space once cancelled.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void deleteFromTheRowAndEpisodeMenus() throws Exception {
        startList();
        list.onContextItemSelected(rowMenuItem(0, "Download"));
        list.onContextItemSelected(rowMenuItem(1, "Download"));
        host.pumpUntil(() -> "Downloaded".equals(rowStatus(0)) && "Downloaded".equals(rowStatus(1)), 5000);
        File first = new File(cache().getPath(uri(0)));
        File second = new File(cache().getPath(uri(1)));

        list.onContextItemSelected(rowMenuItem(0, "Delete"));
        // Only the toast confirms the deletion, so the test waits for it before checking the file.
        host.pumpUntil(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(first.exists());
        // The row does not have to read Not downloaded. It only has to stop reading Downloaded.
        assertNotEquals("Downloaded", rowStatus(0));
        assertNotNull(rowMenuItem(0, "Download"));

        // Resetting the toast record makes the second wait see only the episode screen's toast.
        ShadowToast.reset();
        Podcast39473_Episode episode = openEpisode(1);
        // Delete is shown in the episode's toolbar for a downloaded episode, and the checks after
        // the deletion expect it hidden again.
        assertTrue(optionsItem(episode, R.id.delete).isVisible());
        episode.onOptionsItemSelected(optionsItem(episode, R.id.delete));
        host.pumpUntil(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Deleted", statusLine(episode));
        assertFalse(second.exists());
        assertTrue(optionsItem(episode, R.id.download).isVisible());
        assertFalse(optionsItem(episode, R.id.delete).isVisible());
    }

    @Test
    public void cacheIsKeptAcrossRestarts() throws Exception {
        // An older version of the app left its shared cache file, holding the third episode.
        Application app = RuntimeEnvironment.getApplication();
        // The old file sits in the app's files directory, outside the cache directory that
        // assertServed expects.
        File oldDownload = new File(app.getFilesDir(), "three.wav");
        Files.write(oldDownload.toPath(), audio);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(uri(2), oldDownload.getPath());
        old.setPinned(uri(2), true);
        old.setState(uri(2), CacheItem.CacheItemState.DOWNLOADED);
        // getFileStreamPath puts the old map under OLD_CACHE_FILE in the app's files directory.
        old.write(app.getFileStreamPath(OLD_CACHE_FILE));

        startList();
        list.onContextItemSelected(rowMenuItem(0, "Download"));
        list.onContextItemSelected(rowMenuItem(1, "Download"));
        host.pumpUntil(() -> "Downloaded".equals(rowStatus(0)) && "Downloaded".equals(rowStatus(1)), 5000);
        String first = cache().getPath(uri(0));
        String second = cache().getPath(uri(1));
        // The list's lifecycle is ended first. The test then waits until the saved file lists all
        // three keys, which shows the third episode was taken over from the old file.
        listController.pause().stop().destroy();
        host.pumpUntil(() -> savedCacheHolds(uri(0), uri(1), uri(2)), 5000);
        host.shutdown();
        // The old shared file is removed once its items have been taken over.
        assertFalse(app.getFileStreamPath(OLD_CACHE_FILE).exists());

        // A new process: no registered caches, new services and a new list screen.
        AudioCacheService.putCache(CACHE_FILE, null);
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        startList();
        // All three rows, including the one from the old file, read Downloaded from the saved map
        // alone.
        host.pumpUntil(() -> "Downloaded".equals(rowStatus(0)) && "Downloaded".equals(rowStatus(1))
                && "Downloaded".equals(rowStatus(2)), 5000);
        AudioService player = host.service(AudioService.class);
        AppHost.addMedia(first, 5000);
        list.onContextItemSelected(rowMenuItem(0, "Play"));
        host.pumpUntil(() -> player.isPlaying(), 5000);
        assertTrue(player.isPlayingFromCache());

        // Away from the list, a downloaded file is removed behind the app's back.
        listController.pause().stop();
        assertTrue(new File(second).delete());
        // Restarting and resuming make the list check the cache again, and the missing file turns
        // the row back to Not downloaded.
        listController.restart().resume();
        host.pumpUntil(() -> "Not downloaded".equals(rowStatus(1)), 5000);
        list.onContextItemSelected(rowMenuItem(1, "Download"));
        host.pumpUntil(() -> "Downloaded".equals(rowStatus(1)), 5000);
        // Downloading again after the file vanished puts the full bytes back in the cache
        // directory.
        assertServed(1);
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        startList();
        list.onContextItemSelected(rowMenuItem(MISSING, "Download"));
        host.pumpUntil(() -> "Error".equals(rowStatus(MISSING)), 5000);
        // The list reports the failure in a toast. The episode screen below shows the same message
        // in its status line, prefixed with "Error: ".
        assertEquals("Download failed: the server answered 404", ShadowToast.getTextOfLatestToast());

        Podcast39473_Episode episode = openEpisode(MISSING);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.download));
        host.pumpUntil(() -> "Error: Download failed: the server answered 404".equals(statusLine(episode)), 5000);
    }

    /** With no network no download starts, and the cache service leaves no notification behind. */
    @Test
    public void downloadWithNoNetworkLeavesNoNotification() throws Exception {
        startList();
        // With no active network, the connectivity check fails before any download starts.
        shadowOf(list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.onContextItemSelected(rowMenuItem(0, "Download"));
        // One pump is enough here because no transfer should start, so there is nothing on another
        // thread to wait for.
        host.pump();
        assertEquals("Not downloaded", rowStatus(0));
        NotificationManager manager = list.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** Stopping the list, here after it was returned to, ends every cache sync it started. */
    @Test
    public void stoppingTheListCancelsEveryCacheSync() throws Exception {
        List<Runnable> syncs = new ArrayList<>();
        // Replacing the AsyncTask executor records each sync task without running it, so the test
        // can check later whether each one was cancelled.
        ShadowPausedAsyncTask.overrideExecutor(syncs::add);
        startList();
        listController.pause().stop();
        listController.restart().resume();
        // The wait requires exactly three syncs from the first start and the restart. Any other
        // number makes it time out.
        host.pumpUntil(() -> syncs.size() == 3, 5000);
        listController.pause().stop();
        for (Runnable sync : syncs) {
            // The recorded runnables are the tasks' futures, so isCancelled shows whether stopping
            // the list cancelled each one, including tasks that never ran.
            assertTrue(((Future<?>) sync).isCancelled());
        }
    }

    // ---- helpers ----

    /** A slow enclosure: 1 KB every 20 ms of a megabyte, until the client goes away. */
    private void trickle(HttpExchange exchange) throws IOException {
        // The declared length is 1 MiB, and the loop writes 1024 chunks of 1 KB with 20 ms between
        // them, so the body is complete only after about 20 s.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 1 << 20);
        try (OutputStream out = exchange.getResponseBody()) {
            // The loop also ends when tearDown clears trickling.
            for (int i = 0; trickling && i < 1024; i++) {
                out.write(new byte[1024]);
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // The download was cancelled.
        } finally {
            exchange.close();
        }
    }

    /** Saves the podcast's playlist where the list screen loads it from. */
    private void savePlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Podcast39473/podcast_playlist_0";
        // Names the episode screen, which a row tap opens.
        expander.activityClassName = Podcast39473_Episode.class.getName();
        expander.timestamp = System.currentTimeMillis();
        expander.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            // Each item is titled by the last segment of its URL, for example "one.wav".
            item.title = uri.substring(uri.lastIndexOf('/') + 1);
            item.type = AudioItem.Type.REMOTE_FILE;
            expander.items.add(item.build());
        }
        new Playlist.PlaylistLoader(expander.build())
                .save(RuntimeEnvironment.getApplication(), "Podcast39473_playlist.json");
    }

    private String uri(int position) {
        return uris.get(position);
    }

    /** The episode's file is in the cache directory and holds what the server served. */
    private void assertServed(int position) throws IOException {
        File file = new File(cache().getPath(uri(position)));
        // The parent has to be exactly the cache directory, so a file left anywhere else fails
        // this check.
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    private boolean savedCacheHolds(String... keys) {
        try {
            // The saved map is read with bound 10. Any read failure, such as the file not existing
            // yet, counts as not yet saved.
            AudioCacheMap saved = AudioCacheMap.read(list.getFileStreamPath(CACHE_FILE), 10);
            for (String key : keys) {
                if (!saved.hasItem(key)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void startList() throws Exception {
        listController = Robolectric.buildActivity(Podcast39473.class).setup();
        list = listController.get();
        final RecyclerView recycler = recycler();
        // The list counts as ready only once every playlist item has a row.
        host.pumpUntil(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == uris.size(), 5000);
    }

    /** Taps the row, which starts the episode screen over the list. */
    private Podcast39473_Episode openEpisode(int position) throws Exception {
        row(position).performClick();
        // Robolectric records the started activity without creating it. The test therefore builds
        // the episode screen from that intent and stops the list, as the system would.
        Intent intent = shadowOf(list).getNextStartedActivity();
        listController.pause().stop();
        episodeController = Robolectric.buildActivity(Podcast39473_Episode.class, intent).setup();
        host.pump();
        return episodeController.get();
    }

    private void backToList() throws Exception {
        // Destroying the episode screen and restarting the list together mirror pressing Back.
        episodeController.pause().stop().destroy();
        listController.restart().resume();
        host.pump();
    }

    private MenuItem optionsItem(Podcast39473_Episode episode, int id) {
        // Pumping first lets posted work update the toolbar menu before the item is read.
        host.pump();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The item of the episode's context menu (a long press on Play) with the title, or null. */
    private MenuItem episodeMenuItem(Podcast39473_Episode episode, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // View.createContextMenu fills the menu through the listener registered on Play, just as a
        // long press would.
        episode.findViewById(R.id.play).createContextMenu(menu);
        return find(menu, title);
    }

    private static String statusLine(Podcast39473_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private RecyclerView recycler() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /** The cache status the list shows in a row. */
    @SuppressWarnings("unchecked")
    private String rowStatus(int position) {
        RecyclerView recycler = recycler();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        // Binding a new holder gives the row's current text without a layout pass.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.episode_status)).getText().toString();
    }

    /** The item of the row's context menu (a long press) with the title, or null. */
    private MenuItem rowMenuItem(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        return find(menu, title);
    }

    /** The row's view, scrolled into the list's layout. */
    private View row(int position) {
        host.pump();
        RecyclerView recycler = recycler();
        // Scrolling alone does not create the row's view. The explicit measure and layout at the
        // current size do, so findViewHolderForAdapterPosition can then find it.
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
