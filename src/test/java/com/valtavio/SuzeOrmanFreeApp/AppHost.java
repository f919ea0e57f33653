/*
 * Makes the app's services behave under Robolectric as if the system ran them. The constructor
 * resets local broadcasts, mounts storage, and creates the cache service and then the audio
 * service, registering their binders so that binds resolve. service() keeps one controller per
 * class name. pump() turns each recorded startService intent into onStartCommand on that same
 * instance, then idles the main looper. Tests wait on the app's worker threads with pumpUntil and
 * end with shutdown, which destroys every service created here.
 */
package com.valtavio.SuzeOrmanFreeApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for the Android system's part under Robolectric, which records service intents and
 * creates no service: it creates the app's services from the intents the app sends, hands the
 * bound ones to the screens that bind them, runs the main looper while the app's worker threads
 * work, mounts external storage, and registers media info for audio sources in place of the
 * device's decoder.
 */
public class AppHost {

    private static final String PREFIX = "com.valtavio.SuzeOrmanFreeApp.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so pump, which only has the intent's class name, reaches the same
     * instance that service(Class) returns.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Creates the bound services up front, so that every bind the screens make is answered. */
    public AppHost() {
        resetLocalBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowApplication shadowApp = shadowOf(app);
        // The cache service first: the audio service binds it when it is created.
        AudioCacheService cacheService = service(AudioCacheService.class);
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        // The registered intent holds the action and component that a bind is matched against.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PREFIX + "AudioCache.action.START").setClass(app, AudioCacheService.class),
                cacheName, cacheService.onBind(null));
        AudioService audioService = service(AudioService.class);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The audio service is registered under two actions, so a bind using either one gets the
        // same binder.
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PREFIX + action).setClass(app, AudioService.class),
                    audioName, audioService.onBind(null));
        }
    }

    /**
     * A new process starts with no local broadcast receivers: the support library keeps them in a
     * static instance, which outlives a test in Robolectric's sandbox.
     */
    private static void resetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static field makes the next getInstance create a new manager with no
            // receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers the started services' intents and runs the main looper until the app is idle. */
    public void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class));
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each intent lets the work a service posts run before the next start is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This final idle runs posted work even when no service was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, failing after the timeout. */
    public void pumpUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        pump();
        // The condition is checked only after a pump. The 20 ms sleep gives background threads
        // time to post results for the next pump.
        while (!condition.call()) {
            // The deadline is checked only after a failed check, so the last attempt can run
            // slightly past the timeout.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
            pump();
        }
    }

    /** Registers a playable source of the given length, as the device's decoder would find. */
    public static void addMedia(String source, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    /** Stops the services the host created. */
    public void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Destroying runs each service's onDestroy, so the work a service owns stops before a
            // test's servers go away.
            controller.destroy();
        }
        services.clear();
        // Clearing the recorded starts keeps a later host from delivering this test's intents.
        shadowOf(app).clearStartedServices();
    }

    static File feedDir() {
        // Resolved against the working directory, so tests have to run from the directory that
        // holds stubs/feed.
        return new File(System.getProperty("user.dir"), "stubs/feed");
    }
}
