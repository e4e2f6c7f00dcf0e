/*
 * Test harness that plays the system's part. It keeps one ServiceController per service class,
 * created on first use, and delivers started intents through them. It idles every looper until the
 * app is quiet. Tests bind a service once, then alternate app calls with run(), or await() when
 * work finishes on real threads.
 */
package com.renletix.djrmxttdonate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: one instance of each service, the services that the app
 * starts run, the ones that it binds bound. It also clears the app's static state between tests.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * Counts up so each startCommand gets a new start id, as the system would give.
     */
    private int startId;

    Host() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audioplayer_1586188830_28fdd2588b_PlaylistManager.setCurrentPlaylist(null);
        // Dropping the LocalBroadcastManager singleton gives each test a new instance with no
        // receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The one instance of the service. */
    <T extends Service> T get(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    /** Creates the service and hands its binder to whoever binds it. */
    <T extends Service> T bind(Class<T> type) {
        T service = get(type);
        bound.add(type.getName());
        // Robolectric hands this binder to every bindService for the component, so the app's
        // connection receives the same service instance returned here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
        return service;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        // computeIfAbsent keeps one controller per class name, so the service is created once and
        // shared by get, bind and start.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Starts the intent's service as the system would. */
    void start(Intent intent) {
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs what the app started, and the broadcasts that follow, until nothing is left. */
    void run() {
        Looper main = Looper.getMainLooper();
        // The 1000-round cap ends run() even if the app keeps starting services without end.
        for (int round = 0; round < 1000; round++) {
            shadowOf(main).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric records a bindService call as a started service too.
                boolean bindCall = intent.getAction() == null && intent.getExtras() == null
                        && bound.contains(intent.getComponent().getClassName());
                // A recorded bind is only consumed; bind() has already connected it, and starting
                // it would call onStartCommand for no request.
                if (!bindCall)
                    start(intent);
                continue;
            }
            // Other loopers, such as the app's handler threads, are idled only once no start is
            // waiting.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main)
                    shadowOf(looper).idle();
            }
            // Ends only when the main looper is idle and no further start is queued; otherwise
            // another round follows.
            if (shadowOf(main).isIdle() && shadowOf(app).peekNextStartedService() == null)
                return;
        }
    }

    /** Runs the host's part until the condition holds, for work on the app's own threads. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 10 seconds instead of hanging the test.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Polls every 10 ms and runs the host each time, so results that the app's threads
            // post to loopers are delivered.
            run();
        }
    }
}
