/*
 * Builds the shared setup for the playback tests: it copies three WAV episodes into a per-test
 * folder, serves them through FeedServer, and records every local broadcast the audio service
 * sends with the four watched actions. A test builds it and calls savePlaylist before startList,
 * because startList waits for the three saved rows. It then drives screens with openEpisode or
 * startEpisode and moves time with play. Each started screen's controller is kept so that shutdown
 * can tear the screens down before it stops the host and the server. states and last read what the
 * receiver collected in heard.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.FeedServer;

/**
 * What the playback tests share: the episodes served on an ephemeral port, the saved playlist the
 * list screen loads, the host, the screens started and the audio service's broadcasts heard.
 */
class PlaybackFixture {
    /**
     * Joined with "broadcast." for action names and with "extra." for extra keys, as the tests
     * read them.
     */
    static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";
    /**
     * Each episode is registered with AppHost.addMedia at 3000 ms, and its AudioItem.duration is
     * 3000 / 1000 = 3 seconds.
     */
    static final int DURATION = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final File dir;
    final FeedServer server;
    final AppHost host;
    /**
     * Filled by recorder in the order broadcasts arrive, and never cleared, so a test sees
     * everything sent since the constructor.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * Holds every controller that start built, in order, so shutdown can pause, stop and destroy
     * each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    /** Serves copies of the stand-in's episodes and clears what earlier tests left in statics. */
    PlaybackFixture(TemporaryFolder tmp) throws Exception {
        dir = tmp.newFolder("feed");
        for (int i = 1; i <= 3; i++) {
            // Copies episode1.wav to episode3.wav, which url(1) to url(3) later name.
            Files.copy(new File(AppHost.feedDir(), "episode" + i + ".wav").toPath(),
                    new File(dir, "episode" + i + ".wav").toPath());
        }
        // Port 0 lets the server pick a free port, and url reads it back through getPort.
        server = FeedServer.start(dir, 0);
        Podcast39473_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("Podcast39473_cache.dat", null);
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An IntentFilter matches only if it holds every category the intent carries, so adding
        // the default category also admits intents sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    String url(int episode) {
        // For example, url(2) names episode2.wav on the port the server took.
        return "http://localhost:" + server.getPort() + "/episode" + episode + ".wav";
    }

    /**
     * Saves the podcast's playlist as the list screen holds it after a refresh, its episodes
     * playable for DURATION ms each.
     */
    void savePlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Podcast39473/podcast_playlist_0";
        expander.title = "Podcast";
        expander.activityClassName = Podcast39473_Episode.class.getName();
        expander.items = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            AudioItem item = new AudioItem();
            // Items 1 to 3 point at the three served copies, and addMedia below registers the same
            // URI so the player can prepare it.
            item.uri = url(i);
            item.title = "Episode " + i;
            item.type = AudioItem.Type.REMOTE_FILE;
            item.duration = DURATION / 1000;
            expander.items.add(item);
            AppHost.addMedia(item.uri, DURATION);
        }
        expander.timestamp = System.currentTimeMillis();
        expander.expandState = Playlist.PlaylistExpander.ExpandState.DONE;
        // This is the same file name that the reload and no-screen tests load again.
        new Playlist.PlaylistLoader(expander.build()).save(app, "Podcast39473_playlist.json");
    }

    /** Starts the list screen and waits until it shows the saved playlist. */
    Podcast39473 startList() throws Exception {
        final Podcast39473 list = start(Robolectric.buildActivity(Podcast39473.class));
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The wait needs all three rows and a playlist on the service, and it gives up after 10000
        // ms.
        host.pumpUntil(() -> recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == 3 && audio().getPlaylist() != null, 10000);
        return list;
    }

    /** Opens a row's episode as a tap does, and starts the screen the list asked for. */
    Podcast39473_Episode openEpisode(Podcast39473 list, int position) throws Exception {
        list.openEpisode(position);
        // Pops the intent the list passed to startActivity; the episode screen is then built from
        // it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return startEpisode(intent);
    }

    Podcast39473_Episode startEpisode(Intent intent) throws Exception {
        Podcast39473_Episode episode = start(Robolectric.buildActivity(Podcast39473_Episode.class, intent));
        // One pump lets the work the new screen posted run before the test reads it.
        host.pump();
        return episode;
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        screens.add(controller);
        // setup takes the screen through create, start, and resume so that it is visible.
        return controller.setup().get();
    }

    /** The item in the group of a row's context menu as its long press builds it; null if absent. */
    MenuItem rowMenuItem(Podcast39473 list, int position, int group) {
        final RoboMenu menu = new RoboMenu(list);
        // ContextMenu's setHeader methods return the menu, so the proxy answers them with itself
        // and passes every other call to the RoboMenu that collects the items.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader")
                        ? proxy : method.invoke(menu, args));
        list.populateContextMenu(contextMenu, position);
        // Returns the first item whose group matches, for example the row's STREAM_MENU_GROUP
        // entry.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Lets the main looper's clock run, as the player plays. */
    void play(long millis) {
        // idleFor moves the clock forward and runs the tasks that fall due. The pump afterwards
        // runs what those tasks set off.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        host.pump();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts heard so far, in order. */
    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    /** The last broadcast heard with the action, or null. */
    Intent last(String action) {
        // Scans from the end so the newest match wins.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(PREFIX + "broadcast." + action)) {
                return heard.get(i);
            }
        }
        return null;
    }

    void shutdown() {
        // Unregisters first, so broadcasts sent while the screens shut down are not recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        host.shutdown();
        server.stop();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Positions are read after the looper ran the screens' frames, which take a few ms. */
    static void assertAt(int expected, int position) {
        // Passes for positions from expected up to expected + 99; for example, assertAt(1200, p)
        // accepts any p from 1200 to 1299.
        assertTrue(position + " is not at " + expected, position >= expected && position < expected + 100);
    }
}
