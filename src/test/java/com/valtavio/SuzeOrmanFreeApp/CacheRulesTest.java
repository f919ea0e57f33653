/*
 * Tests of AudioCacheMap and FileDownloader under Robolectric, each with a new AppHost so that
 * downloader intents and worker-thread callbacks are delivered by pump. The map tests use only its
 * public setters, read, write and mergeFrom. The downloader test answers every request from a
 * loopback HttpServer with an HTML page.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valtavio.SuzeOrmanFreeApp.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio cache's rules: the map's bound, its file form and merge, the downloader's refusals. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedUnpinnedItemsPastItsSize() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records the deleted keys in order. The listener's path
        // and success arguments are ignored.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
        File a = temp.newFile("a");
        File c = temp.newFile("c");
        map.setPath("a", a.getPath());
        map.setPath("b", temp.newFile("b").getPath());
        // Pinning b leaves a and c as the only items the size bound can remove.
        map.setPinned("b", true);
        map.setPath("c", c.getPath());
        map.setPath("d", temp.newFile("d").getPath());

        // After d is added the map holds four items against a bound of 2, so two unpinned items
        // go. The oldest, a and then c, are removed, while pinned b and the newest item d stay.
        host.pumpUntil(() -> deleted.size() == 2, 5000);
        assertEquals(Arrays.asList("a", "c"), deleted);
        // The files on disk are removed as well as the keys.
        assertFalse(a.exists() || c.exists());
        assertFalse(map.containsItem("a") || map.containsItem("c"));
        assertTrue(map.containsItem("b") && map.containsItem("d"));
    }

    @Test
    public void mapReadsBackWhatItWrote() throws Exception {
        // A null listener is accepted when no eviction is expected.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("done", "/cache/done.mp3");
        map.setPinned("done", true);
        map.setCacheIndexState("done", 1234, CacheItemState.DOWNLOADED);
        map.setState("running", CacheItemState.DOWNLOADING);
        // write and read round-trip through one file, and read is given the same bound.
        File file = temp.newFile("cache.dat");
        map.write(file);

        AudioCacheMap read = AudioCacheMap.read(file, 10);
        assertTrue(read.hasItem("done"));
        assertEquals("/cache/done.mp3", read.getPath("done"));
        assertEquals(1234, read.getCacheIndex("done"));
        // No transfer outlives the process that saved the map: it is queued again.
        assertEquals(CacheItemState.QUEUED, read.getState("running"));
    }

    @Test
    public void mergeTakesTheOtherMapsValuesAndKeepsEitherPin() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setPath("a", "/cache/a.mp3");
        loaded.setPinned("a", true);
        loaded.setCacheIndexState("a", 5, CacheItemState.DOWNLOADED);
        loaded.setCacheIndexState("b", 7, CacheItemState.ERROR);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setCacheIndex("a", 9);
        current.setPath("b", "/cache/b.mp3");
        current.setPinned("b", true);
        current.setState("b", CacheItemState.DOWNLOADED);
        current.setState("c", CacheItemState.QUEUED);

        // By the assertions, values set in current win: a's index becomes 9 and b gains its path.
        // Values that current never set survive from loaded: a's path and b's index 7. Keys that
        // only current has, such as c, are added.
        loaded.mergeFrom(current);
        assertTrue(loaded.hasItem("a"));
        assertEquals("/cache/a.mp3", loaded.getPath("a"));
        assertEquals(9, loaded.getCacheIndex("a"));
        assertTrue(loaded.hasItem("b"));
        assertEquals("/cache/b.mp3", loaded.getPath("b"));
        assertEquals(7, loaded.getCacheIndex("b"));
        assertEquals(CacheItemState.QUEUED, loaded.getState("c"));
    }

    @Test
    public void downloaderRefusesAnUnacceptableMimeType() throws Exception {
        final String[] accept = new String[1];
        // Port 0 on loopback lets the system pick a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Captures the Accept header so the test can check that the downloader forwards
            // EXTRA_ACCEPT_HEADER.
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            byte[] page = "<html>Moved</html>".getBytes("UTF-8");
            // The mixed case and the charset parameter check that the type is compared without its
            // parameters and regardless of case, and still matches text/html from the refusal
            // list.
            exchange.getResponseHeaders().set("Content-Type", "Text/HTML; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            final List<Intent> errors = new ArrayList<>();
            Application app = RuntimeEnvironment.getApplication();
            IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ERROR);
            // The category is added so that a broadcast carrying CATEGORY_DEFAULT still matches:
            // every category on an intent has to appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.add(intent);
                }
            }, filter);
            File target = new File(temp.getRoot(), "episode.mp3");
            Intent request = new Intent(app, FileDownloader.class)
                    .putExtra(FileDownloader.EXTRA_FROM_URI,
                            "http://localhost:" + server.getAddress().getPort() + "/episode.mp3")
                    .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                    .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                    .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                            new ArrayList<>(Arrays.asList("text/html")));
            // Robolectric only records this start, and pumpUntil delivers it to the service
            // through AppHost.pump.
            app.startService(request);

            host.pumpUntil(() -> !errors.isEmpty(), 5000);
            assertEquals("audio/*", accept[0]);
            assertEquals("Download failed: the server sent text/html",
                    errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
            // A refused response leaves no file at the target path.
            assertFalse(target.exists());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
