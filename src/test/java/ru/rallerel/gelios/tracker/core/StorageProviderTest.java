package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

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
        sendLocal(extras.setFlags(MainService.NETWORK_PROVIDER).putExtra("type", type));
    }

    @Test
    public void positionAnswersMarkSentOrDelete() {
        storePositions(now - 20, now - 10);
        report("position", new Intent().putExtra("timePosition", now - 20).putExtra("status", 1));
        report("position", new Intent().putExtra("timePosition", now - 10).putExtra("status", 0));
        assertTrue(stored(now - 20).isSend());
        assertNull(stored(now - 10));
    }

    @Test
    public void blackBoxAnswersMarkTheOldestAndSendTheNextBatch() {
        List<Intent> batches = localBroadcasts(MainService.STORAGE_PROVIDER);
        storePositions(now - 40, now - 30, now - 20, now - 10, now - 5);
        sendLocal(new Intent().setFlags(MainService.NETWORK_PROVIDER).putExtra("bbxRun", true));
        run(11000);
        assertTrue("no batch while one is in flight", batchesIn(batches).isEmpty());

        report("blackBox", new Intent().putExtra("timeFirstPosition", now - 40).putExtra("countPositions", 2));
        assertTrue(stored(now - 40).isSend() && stored(now - 30).isSend());
        assertFalse(stored(now - 20).isSend());
        List<Parcelable[]> sent = batchesIn(batches);
        assertEquals(1, sent.size());
        assertEquals(3, sent.get(0).length);
        assertEquals(now - 20, ((Position) sent.get(0)[0]).getTime());

        report("blackBox", new Intent().putExtra("timeFirstPosition", now - 20).putExtra("countPositions", 20));
        assertEquals(5, realm.where(Position.class).equalTo("isSend", true).count());
        assertEquals(1, batchesIn(batches).size());
    }

    private static List<Parcelable[]> batchesIn(List<Intent> intents) {
        List<Parcelable[]> batches = new java.util.ArrayList<>();
        for (Intent intent : intents) {
            if (intent.hasExtra("positions")) {
                batches.add(intent.getParcelableArrayExtra("positions"));
            }
        }
        return batches;
    }

    @Test
    public void messageAnswersAndServerMessagesAreStored() {
        TextMessage outgoing = new TextMessage();
        outgoing.setTime(now - 30);
        outgoing.setText("Loaded");
        sendLocal(new Intent().setFlags(MainService.BROADCAST_PROVIDER).putExtra("message", outgoing));
        assertFalse(message(now - 30).isDelivered());
        report("writeMessage", new Intent().putExtra("timeMessage", now - 30).putExtra("status", 1));
        assertTrue(message(now - 30).isDelivered());

        report("readMessage", new Intent().putExtra("timeMessage", now - 20).putExtra("text", "Gate 3"));
        report("readMessage", new Intent().putExtra("timeMessage", now - 20).putExtra("text", "Gate 3 again"));
        assertEquals("Gate 3", message(now - 20).getText());
        assertEquals("server", message(now - 20).getType());
        assertTrue(message(now - 20).isDelivered());

        // a repeated message does not stop the handling of later answers
        report("writeMessage", new Intent().putExtra("timeMessage", now - 30).putExtra("status", 0));
        assertFalse(message(now - 30).isDelivered());
    }
}
