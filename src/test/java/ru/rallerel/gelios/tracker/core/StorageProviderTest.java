/*
 * Tests StorageProvider against the default Realm. It sends local broadcasts shaped like those of
 * the position, network and broadcast providers, then queries Realm for the resulting records.
 * Each test gets a fresh provider, started with a short run after onStart and stopped in teardown.
 * Assertions follow each broadcast directly, with no waiting.
 */
package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixdetra.gruzolot.Host;

import io.realm.Realm;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

@RunWith(RobolectricTestRunner.class)
public class StorageProviderTest extends Host {
    /**
     * In seconds, the unit the stored Position and TextMessage times use in these tests.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private StorageProvider storage;
    private Realm realm;

    @Before
    public void startStorage() {
        realm = Realm.getDefaultInstance();
        storage = new StorageProvider(app, true);
        storage.onStart();
        run(100);
    }

    @After
    public void stopStorage() {
        storage.onStop();
    }

    private void storePositions(long... times) {
        for (long time : times) {
            Position position = new Position();
            position.setTime(time);
            // Sent exactly as LocationProvider sends a fix: POSITION_PROVIDER flag and the
            // Position under "position".
            sendLocal(new Intent().setFlags(MainService.POSITION_PROVIDER).putExtra("position", position));
        }
    }

    private Position stored(long time) {
        return realm.where(Position.class).equalTo("time", time).findFirst();
    }

    private TextMessage message(long time) {
        return realm.where(TextMessage.class).equalTo("time", time).findFirst();
    }

    private void report(String type, Intent extras) {
        // A network answer: NETWORK_PROVIDER flag, its kind in "type", and its fields in the given
        // extras.
        sendLocal(extras.setFlags(MainService.NETWORK_PROVIDER).putExtra("type", type));
    }

    @Test
    public void aPositionAnswerWithStatus0DeletesIt() {
        storePositions(now - 10);
        // Status 0 in a position answer removes the matching record from Realm.
        report("position", new Intent().putExtra("timePosition", now - 10).putExtra("status", 0));
        assertNull(stored(now - 10));
    }

    @Test
    public void noBatchGoesOutWhileOneIsInFlight() {
        List<Intent> batches = localBroadcasts(MainService.STORAGE_PROVIDER);
        storePositions(now - 40, now - 30, now - 20, now - 10, now - 5);
        // bbxRun true marks a black-box batch as already in flight.
        sendLocal(new Intent().setFlags(MainService.NETWORK_PROVIDER).putExtra("bbxRun", true));
        run(11000);
        // Across 11 s of scheduled work, no STORAGE_PROVIDER broadcast may carry a new batch of
        // positions.
        for (Intent intent : batches) {
            assertFalse(intent.hasExtra("positions"));
        }
    }

    @Test
    public void aRepeatedServerMessageDoesNotEndTheHandlingOfLaterAnswers() {
        TextMessage outgoing = new TextMessage();
        outgoing.setTime(now - 30);
        outgoing.setText("Loaded");
        sendLocal(new Intent().setFlags(MainService.BROADCAST_PROVIDER).putExtra("message", outgoing));
        report("readMessage", new Intent().putExtra("timeMessage", now - 20).putExtra("text", "Gate 3"));
        // A second server message with the same time, which repeats the first.
        report("readMessage", new Intent().putExtra("timeMessage", now - 20).putExtra("text", "Gate 3 again"));
        report("writeMessage", new Intent().putExtra("timeMessage", now - 30).putExtra("status", 1));
        // The write answer that follows the repeat must still mark the outgoing message delivered.
        assertTrue(message(now - 30).isDelivered());
    }
}
