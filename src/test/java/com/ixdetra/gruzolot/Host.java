package com.ixdetra.gruzolot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.rallerel.gelios.tracker.core.MainService;

/**
 * The host's part in the tests, as Android plays it for the app: runs the main looper, starts the
 * services the app asks for, grants permissions and feeds GPS fixes.
 */
public abstract class Host {
    protected Context app;
    private final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private long elapsedNanos;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is a process-wide singleton: drop the one of the previous test
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServices() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        run(100);
    }

    /** Runs the main looper, its clock and real time alike, for about ms. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ms of real time. */
    public static void waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Starts the next service of that class that the app asked to start, as Android does. */
    protected <T extends Service> T startService(Class<T> serviceClass) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                ServiceController<T> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                services.put(intent.getComponent().getClassName(), service);
                return service.get();
            }
        }
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    /** The tracking switch turned on (with black box or not) on a registered phone, and MainService started. */
    protected MainActivity startTracking(String uniqueId, int port, boolean blackBox) {
        MainPref.INSTANCE.setToken("token");
        MainPref.INSTANCE.setUniqueId(uniqueId);
        MainPref.INSTANCE.setHost("127.0.0.1");
        MainPref.INSTANCE.setPort(port);
        MainPref.INSTANCE.setSwitchService(true);
        MainPref.INSTANCE.setSwitchBlackBox(blackBox);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(100);
        startService(MainService.class);
        run(100);
        return activity;
    }

    /** Destroys the services that the app asked to stop, as Android does. */
    protected void stopServicesAskedFor() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** A GPS fix as the phone's location service delivers it, each a minute after the last one. */
    protected Location fix(double latitude, double longitude, float speed, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(time);
        elapsedNanos += 60_000_000_000L;
        location.setElapsedRealtimeNanos(elapsedNanos);
        return location;
    }

    protected void feed(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        run(100);
    }

    /** Collects the local broadcasts of the app's action with those flags. */
    protected List<Intent> localBroadcasts(final int flags) {
        final List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getFlags() == flags) {
                    intents.add(intent);
                }
            }
        }, new IntentFilter(app.getPackageName()));
        return intents;
    }

    protected void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.setAction(app.getPackageName()));
        run(100);
    }
}
