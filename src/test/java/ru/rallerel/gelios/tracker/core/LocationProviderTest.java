/*
 * Drives LocationProvider with fixes fed one at a time. For each case it checks how many positions
 * the provider broadcasts locally under MainService.POSITION_PROVIDER and which update interval it
 * reports. Setup swaps RxJava's computation scheduler for a TestScheduler and teardown restores
 * it, so the provider's throttle runs on virtual time. The feed override moves that clock by
 * spacing before each fix, which makes the gap between fixes explicit. Each test has to call
 * startProvider itself, because the After method calls onStop on provider.
 */
package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ixdetra.gruzolot.Host;
import com.ixdetra.gruzolot.MainPref;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import ru.rallerel.gelios.tracker.core.model.Position;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest extends Host {
    /**
     * Taken once per test so that every fix time is an exact millisecond offset from the same
     * base.
     */
    private final long now = System.currentTimeMillis();
    private LocationProvider provider;
    /**
     * Filled with each local broadcast carrying the POSITION_PROVIDER flag. Tests read its size
     * after each feed to count what the provider sent.
     */
    private List<Intent> positions;
    /** RxJava's computation clock, which the throttle reads, and the time it moves on before each fix. */
    private final TestScheduler clock = new TestScheduler();
    /**
     * Virtual milliseconds added before every fed fix. Tests change it before feeding to land just
     * under or just over a fixed interval.
     */
    private long spacing = 5000;

    @Before
    public void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        positions = localBroadcasts(MainService.POSITION_PROVIDER);
        // Installed before any test builds the provider, so the provider's computation work is
        // scheduled on clock.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
    }

    private void startProvider() {
        provider = new LocationProvider(app);
        provider.onStart();
    }

    @After
    public void stopProvider() {
        provider.onStop();
        // Null restores the default, so later tests get the real computation scheduler again.
        RxJavaHooks.setOnComputationScheduler(null);
    }

    @Override
    protected void feed(Location location) {
        // The clock moves before the fix arrives, so the throttle window is already over or not.
        // For example, with spacing 6000 against a 7000 ms interval, the second fix is dropped.
        clock.advanceTimeBy(spacing, TimeUnit.MILLISECONDS);
        super.feed(location);
    }

    private Position sent(int index) {
        // Reads the Position parcelled under "position" in the index-th broadcast.
        return positions.get(index).getParcelableExtra("position");
    }

    private Location moving(double latitude, float speed, float bearing, long time) {
        // Every moving fix shares longitude 37.0 and a fourth argument of 10, well under the 50
        // that the first test still accepts. Only latitude, speed, bearing and time vary.
        Location location = fix(latitude, 37.0, speed, 10, time);
        location.setBearing(bearing);
        return location;
    }

    @Test
    public void inaccurateFixesAreDroppedAndSwitchBadSignalMode() {
        startProvider();
        // A value of 80 is rejected outright, and the provider falls back to a 30000 ms interval.
        feed(fix(55.0, 37.0, 10, 80, now));
        assertEquals(0, positions.size());
        assertEquals(30000, provider.getCurrentInterval());

        // 50 passes, is sent, and brings the interval back to 3000 ms.
        feed(fix(55.0, 37.0, 10, 50, now + 1000));
        assertEquals(1, positions.size());
        assertEquals(3000, provider.getCurrentInterval());

        // 51 is dropped again, yet the interval stays at 3000: a single rejected fix after a good
        // one does not return to the 30000 mode.
        feed(fix(55.1, 37.0, 10, 51, now + 2000));
        assertEquals(1, positions.size());
        assertEquals(3000, provider.getCurrentInterval());
    }

    @Test
    public void aStopOfTwoMinutesParksOnTheBestFixUntilTheUnitMoves() throws Exception {
        startProvider();
        feed(fix(55.0, 37.0, 0, 5, now - 117000));
        // Real wall-clock time passes here, which the TestScheduler does not cover.
        Thread.sleep(4000);
        feed(fix(55.0001, 37.0, 0, 30, now + 1000));
        assertEquals(20000, provider.getCurrentInterval());
        assertEquals(2, positions.size());
        // The parked position keeps latitude 55.0 from the fix whose fourth argument is 5, not
        // 55.0001 from the one with 30. It takes the newer fix's time in seconds: (now + 1000) /
        // 1000.
        assertEquals(55.0, sent(1).getLatitude(), 0);
        assertEquals((now + 1000) / 1000, sent(1).getTime());

        // A shift of 0.0002 degrees of latitude is not enough to leave the parked state.
        feed(fix(55.0002, 37.0, 0, 5, now + 2000));
        assertEquals(2, positions.size());

        // 0.001 degrees of latitude is about 111 m: the unit counts as moving, and the interval
        // returns to 3000.
        feed(fix(55.001, 37.0, 0, 5, now + 3000));
        assertEquals(3, positions.size());
        assertEquals(3000, provider.getCurrentInterval());
    }

    @Test
    public void theAutomaticFilterSendsOnlyChanges() {
        startProvider();
        feed(moving(55.0, 10, 0, now));
        // Against the first sent fix, latitude moves 0.0005 (about 56 m), speed moves by 0.5 and
        // bearing by 10, and none of these alone is enough to send.
        feed(moving(55.0005, 10.5f, 10, now + 5000));
        assertEquals("small changes are dropped", 1, positions.size());
        // Speed goes from 10 to 12, compared with the last sent fix.
        feed(moving(55.0006, 12, 10, now + 10000));
        assertEquals("speed change", 2, positions.size());
        feed(moving(55.0007, 12, 30, now + 15000));
        assertEquals("turn", 3, positions.size());
        // 0.0014 degrees (about 156 m) from the fix sent at 55.0007, with no change in speed or
        // bearing.
        feed(moving(55.0021, 12, 30, now + 20000));
        assertEquals("distance", 4, positions.size());
        // The fix time jumps 150 s while the scheduler still moves only the usual 5 s.
        feed(moving(55.0022, 12, 30, now + 170000));
        assertEquals("time", 5, positions.size());
        // At speed 0.5 and 0.0003 degrees (about 33 m) from the last sent fix at 55.0022, nothing
        // goes out.
        feed(moving(55.0025, 0.5f, 30, now + 175000));
        assertEquals("slow and near", 5, positions.size());
        // 0.0008 degrees (about 89 m) from 55.0022, the last fix actually sent.
        feed(moving(55.003, 0.5f, 30, now + 180000));
        assertEquals("slow and over 50 m away", 6, positions.size());
    }

    @Test
    public void aFixedIntervalTurnsTheAutomaticRulesOffAndARestartTakesTheNewOne() {
        // The preference is in seconds: 7 becomes the 7000 ms checked below.
        MainPref.INSTANCE.setInterval(7);
        startProvider();
        assertEquals(7000, provider.getCurrentInterval());
        assertFalse(provider.isAutoIntervalSettings());
        // 6000 virtual ms is less than the 7000 ms interval, so the second fix must be held back.
        spacing = 6000;
        feed(moving(55.0, 10, 0, now));
        feed(moving(55.0, 10, 0, now + 6000));
        assertEquals("throttled", 1, positions.size());
        spacing = 7000;
        feed(moving(55.0, 10, 0, now + 13000));
        assertEquals(2, positions.size());

        // a shorter interval, as MainService restarts the provider on a flags-32 broadcast
        MainPref.INSTANCE.setInterval(3);
        provider.onStop();
        provider.onStart();
        // 3100 ms is just over the new 3000 ms interval, so each of the three fixes passes, making
        // 2 + 3 = 5.
        spacing = 3100;
        for (int i = 1; i <= 3; i++) {
            feed(moving(55.0, 10, 0, now + 13000 + i * 3100));
        }
        assertEquals(5, positions.size());
    }

    @Test
    public void fixesAreBroadcastToThisAppAloneAndTakenOnlyFromIt() {
        startProvider();
        feed(moving(55.0, 10, 0, now));
        assertEquals(1, positions.size());
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> broadcasts = host.getBroadcastIntents();
        // The newest broadcast is addressed to this package only.
        assertEquals(app.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
        for (ShadowApplication.Wrapper receiver : host.getRegisteredReceivers()) {
            // Any receiver registered for the action named after the package must require the
            // package's LOCATION permission from senders.
            if (receiver.getIntentFilter().hasAction(app.getPackageName())) {
                assertEquals(app.getPackageName() + ".permission.LOCATION", receiver.broadcastPermission);
            }
        }
    }

    @Test
    public void switchingTheGpsOffAndOnDoesNotEndTheFixes() {
        startProvider();
        feed(moving(55.0, 10, 0, now));
        // An extra virtual interval passes before the GPS provider is toggled.
        clock.advanceTimeBy(spacing, TimeUnit.MILLISECONDS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 0.01 degrees away and 10 s later, so the fix would be sent under the automatic rules if
        // the provider is still listening.
        feed(moving(55.01, 10, 0, now + 10000));
        assertEquals(2, positions.size());
    }
}
