package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.content.Intent;
import android.location.Location;

import com.ixdetra.gruzolot.Host;
import com.ixdetra.gruzolot.MainPref;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rallerel.gelios.tracker.core.model.Position;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest extends Host {
    private final long now = System.currentTimeMillis();
    private LocationProvider provider;
    private List<Intent> positions;

    @Before
    public void grantLocation() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        positions = localBroadcasts(MainService.POSITION_PROVIDER);
    }

    private void startProvider() {
        provider = new LocationProvider(app);
        provider.onStart();
    }

    @After
    public void stopProvider() {
        provider.onStop();
    }

    private Position sent(int index) {
        return positions.get(index).getParcelableExtra("position");
    }

    private Location moving(double latitude, float speed, float bearing, long time) {
        Location location = fix(latitude, 37.0, speed, 10, time);
        location.setBearing(bearing);
        return location;
    }

    @Test
    public void inaccurateFixesAreDroppedAndSwitchBadSignalMode() {
        startProvider();
        feed(fix(55.0, 37.0, 10, 80, now));
        assertEquals(0, positions.size());
        assertEquals(30000, provider.getCurrentInterval());

        feed(fix(55.0, 37.0, 10, 50, now + 1000));
        assertEquals(1, positions.size());
        assertEquals(3000, provider.getCurrentInterval());

        feed(fix(55.1, 37.0, 10, 51, now + 2000));
        assertEquals(1, positions.size());
        assertEquals(3000, provider.getCurrentInterval());
    }

    @Test
    public void aStopOfTwoMinutesParksOnTheBestFixUntilTheUnitMoves() throws Exception {
        startProvider();
        feed(fix(55.0, 37.0, 0, 5, now - 117000));
        Thread.sleep(4000);
        feed(fix(55.0001, 37.0, 0, 30, now + 1000));
        assertEquals(20000, provider.getCurrentInterval());
        assertEquals(2, positions.size());
        assertEquals(55.0, sent(1).getLatitude(), 0);
        assertEquals((now + 1000) / 1000, sent(1).getTime());

        feed(fix(55.0002, 37.0, 0, 5, now + 2000));
        assertEquals(2, positions.size());

        feed(fix(55.001, 37.0, 0, 5, now + 3000));
        assertEquals(3, positions.size());
        assertEquals(3000, provider.getCurrentInterval());
    }

    @Test
    public void theAutomaticFilterSendsOnlyChanges() {
        startProvider();
        feed(moving(55.0, 10, 0, now));
        feed(moving(55.0005, 10.5f, 10, now + 5000));
        assertEquals("small changes are dropped", 1, positions.size());
        feed(moving(55.0006, 12, 10, now + 10000));
        assertEquals("speed change", 2, positions.size());
        feed(moving(55.0007, 12, 30, now + 15000));
        assertEquals("turn", 3, positions.size());
        feed(moving(55.0021, 12, 30, now + 20000));
        assertEquals("distance", 4, positions.size());
        feed(moving(55.0022, 12, 30, now + 170000));
        assertEquals("time", 5, positions.size());
        feed(moving(55.0025, 0.5f, 30, now + 175000));
        assertEquals("slow and near", 5, positions.size());
        feed(moving(55.003, 0.5f, 30, now + 180000));
        assertEquals("slow and over 50 m away", 6, positions.size());
    }

    @Test
    public void aFixedIntervalTurnsTheAutomaticRulesOff() {
        MainPref.INSTANCE.setInterval(5);
        startProvider();
        assertEquals(5000, provider.getCurrentInterval());
        assertFalse(provider.isAutoIntervalSettings());
        feed(moving(55.0, 10, 0, now));
        feed(moving(55.0, 10, 0, now + 5000));
        assertEquals(2, positions.size());
    }
}
