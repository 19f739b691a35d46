/*
 * Plays the platform's part in Robolectric tests. It keeps one ServiceController per service class
 * name, created on first use, delivers each recorded startService intent to it with a growing
 * start id, and lets screens bind to the running AudioService. run() and waitFor() pump the main
 * looper and those intents until nothing is pending or a condition holds, and shutDown() destroys
 * every service that was created.
 */
package com.norsatra.gambia.radio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the device's part for the app under Robolectric: MediaPlayer knows the stations' stream addresses, the
 * services that a screen starts run (each intent handed to one instance per class), and a bind to AudioService
 * connects to a running AudioService.
 */
final class Device {

    /** The stand-in stream server as the stations' arrays name it (stubs-api.md). */
    static final String SERVER = "http://localhost:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and incremented before each delivery, so the first start id is 1.
     */
    private int startId;

    /** Registers each listed station's streams on the stand-in server (/NNNNN/stream, /NNNNN/stream2) with MediaPlayer. */
    static void registerStreams(Context context) {
        for (String station : context.getResources().getStringArray(R.array.station_classes)) {
            // Takes the text after the last ".Radio" in each class name, 6 being the length of
            // ".Radio"; a class ending in Radio84425 gives 84425.
            String number = station.substring(station.lastIndexOf(".Radio") + 6);
            for (String stream : new String[] {"/stream", "/stream2"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + number + stream),
                        new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
            }
        }
    }

    /** Starts AudioService; the screens' binds connect to it. */
    AudioService audioService() {
        AudioService service = (AudioService) controller(AudioService.class.getName()).get();
        // The binder from onBind is registered for the AudioService component, so a later
        // bindService for it connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
        return service;
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once, and later intents go through startCommand on this
                // same controller.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                // An unknown class name fails the test rather than being skipped.
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Ends the services, as the device does when it is done with them (static state would outlive the test). */
    void shutDown() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }

    /** Runs the main looper and hands the started services their intents until neither has work left. */
    void run() {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns as soon as the looper is idle and no started service is pending.
            if ((intent = shadowOf(app).getNextStartedService()) == null) return;
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the device until the condition holds (work on other threads included), or fails after 10 s. */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Wall-clock time and short sleeps let work on other threads finish between runs, and the
        // condition is checked after each run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run();
            if (condition.call()) return;
        }
        fail("timed out waiting for " + what);
    }
}
