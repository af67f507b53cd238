/*
 * Runs the tracking core end to end: MainActivity's switch starts MainService, fixes are fed to
 * it, and a TrackingServer stub on a loopback port records the packets it gets. Tests count those
 * packets by prefix, such as #L#, #D#, #B#, #M#, #I# and #P#. Realm contents and the activity's
 * views are checked after each step. waitFor polls for asynchronous effects, and run advances
 * scheduled work. Most tests start the server first so its port is known; the black-box test
 * starts it later on a reserved port.
 */
package ru.rallerel.gelios.tracker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdetra.gruzolot.Host;
import com.ixdetra.gruzolot.MainActivity;
import com.ixdetra.gruzolot.MainPref;
import com.ixdetra.gruzolot.R;

import io.realm.Realm;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import ru.rallerel.gelios.tracker.core.model.Position;
import ru.rallerel.gelios.tracker.core.model.TextMessage;

import stubs.servers.TrackingServer;

/** The tracking core as the app runs it: MainService started by MainActivity's tracking switch. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends Host {
    private static final String UNIT = "356938035643809";
    private final long now = System.currentTimeMillis();
    /**
     * One folder per run, keyed by the millisecond start time, where the server saves the photos
     * it receives.
     */
    private final File photos = new File("target/test-photos/" + now);
    private TrackingServer server;
    private MainActivity activity;

    @After
    public void stopServer() throws Exception {
        // Null in tests that never start a server.
        if (server != null) {
            server.close();
        }
    }

    private void startServer(int port) throws Exception {
        // Port 0 lets the system choose a free port, which server.getPort() reads back.
        server = TrackingServer.start(port, "stubs/servers/units.txt", photos.getPath());
    }

    private void startTracking(int port, boolean blackBox) {
        activity = startTracking(UNIT, port, blackBox);
    }

    /** The first fix makes the service connect; waits for the login. */
    private void connect() throws Exception {
        feed(fix(55.0, 37.0, 10, 10, now));
        // Exactly one login must arrive within 10 s of the first fix.
        waitFor(10000, () -> count("#L#") == 1);
    }

    private int count(String prefix) {
        int count = 0;
        for (String packet : server.getPackets()) {
            // Counts over every packet the server has received so far.
            count += packet.startsWith(prefix) ? 1 : 0;
        }
        return count;
    }

    private List<String> packets(String prefix) {
        List<String> packets = new ArrayList<>();
        for (String packet : server.getPackets()) {
            if (packet.startsWith(prefix)) {
                packets.add(packet);
            }
        }
        return packets;
    }

    private static Realm realm() {
        return Realm.getDefaultInstance();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean online() {
        // The status check box shows whether the client is online.
        return ((CheckBox) activity.findViewById(R.id.cb_status)).isChecked();
    }

    @Test
    public void positionsGoToTheServerAndItsAnswersMarkThemSent() throws Exception {
        startServer(0);
        startTracking(server.getPort(), true);
        connect();
        // Login format: a number, then the unit id and NA.
        assertTrue(packets("#L#").get(0).matches("#L#\\d+#" + UNIT + ";NA"));
        waitFor(5000, this::online);

        // the next fix comes after the 3 s interval: the throttle lets none through sooner
        Thread.sleep(3000);
        feed(fix(55.01, 37.0, 12, 10, now + 5000));
        // Positions are stored and sent with times in seconds.
        final long time = (now + 5000) / 1000;
        waitFor(10000, () -> count("#D#" + time + "#") == 1);
        // The record is marked sent only after the server's answer comes back.
        waitFor(10000, () -> realm().where(Position.class).equalTo("time", time).findFirst().isSend());
        assertEquals("55.01", text(R.id.text_latitude));
    }

    @Test
    public void theBlackBoxKeepsPositionsUntilTheServerTakesThemInBatchesOf20() throws Exception {
        final long seconds = now / 1000;
        // Seeds 25 positions a minute apart, starting 3000 s ago, plus one 25 hours old.
        realm().executeTransaction(realm -> {
            for (int i = 0; i < 25; i++) {
                Position position = new Position();
                position.setTime(seconds - 3000 + i * 60);
                realm.copyToRealmOrUpdate(position);
            }
            Position old = new Position();
            old.setTime(seconds - 25 * 3600);
            realm.copyToRealmOrUpdate(old);
        });
        int port;
        // Reserves a free port and closes it at once, so tracking starts against a port with no
        // server behind it.
        try (ServerSocket reserved = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = reserved.getLocalPort();
        }
        startTracking(port, true);
        feed(fix(55.0, 37.0, 10, 10, now));
        run(10000);
        // 25 seeded positions plus the fed fix, with the 25-hour-old one gone.
        assertEquals("26", text(R.id.text_blackbox_counter));
        // Nothing older than 24 hours is kept.
        assertEquals(0, realm().where(Position.class).lessThan("time", seconds - 24 * 3600).count());

        // a batch went out while the server was down; the next failed connection ends it
        Thread.sleep(1500);
        run(100);
        startServer(port);
        waitFor(10000, () -> count("#L#") == 1);
        run(70000);
        waitFor(15000, () -> count("#B#") == 2);
        // 20 |-separated entries in the first batch and 6 in the second, giving all 26 positions.
        assertEquals(20, packets("#B#").get(0).split("\\|").length);
        assertEquals(6, packets("#B#").get(1).split("\\|").length);
        waitFor(10000, () -> realm().where(Position.class).equalTo("isSend", false).count() == 0);
        run(10000);
        assertEquals("0", text(R.id.text_blackbox_counter));
        assertEquals("26", text(R.id.text_messages_counter));
    }

    @Test
    public void messagesGoBothWays() throws Exception {
        startServer(0);
        startTracking(server.getPort(), false);
        connect();
        // A message time 100 s in the past, in seconds.
        final long time = now / 1000 - 100;
        TextMessage message = new TextMessage();
        message.setTime(time);
        message.setText("Loaded");
        sendLocal(new Intent().setFlags(MainService.BROADCAST_PROVIDER).putExtra("message", message));
        // Sent to the server with its time and text.
        waitFor(10000, () -> count("#M#" + time + "#Loaded") == 1);
        waitFor(10000, () -> realm().where(TextMessage.class).equalTo("time", time).findFirst().isDelivered());

        server.sendMessage("Unload at gate 3");
        // The server's message is answered and stored next to the outgoing one, giving two
        // records.
        waitFor(10000, () -> count("#AM#") == 1 && realm().where(TextMessage.class).count() == 2);
        TextMessage received = realm().where(TextMessage.class).equalTo("delivered", true).findAll().last();
        assertEquals("Unload at gate 3", received.getText());
        assertEquals("server", received.getType());
    }

    @Test
    public void photosGoInPartsEachAfterTheServersAnswer() throws Exception {
        // the phone's media store reads the picture as a bitmap of its size
        File jpeg = File.createTempFile("cargo", ".jpg");
        // Makes the picture decode as 1600 by 1200 pixels, big enough to need several parts.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(jpeg), 1600, 1200);
        startServer(0);
        startTracking(server.getPort(), false);
        connect();

        final long time = now / 1000 - 200;
        TextMessage photo = new TextMessage();
        photo.setTime(time);
        photo.setText("cargo");
        photo.setPath(jpeg.getPath());
        sendLocal(new Intent().setFlags(MainService.BROADCAST_PROVIDER).putExtra("photo", photo));
        waitFor(30000, () -> realm().where(TextMessage.class).equalTo("time", time).findFirst().isDelivered());
        List<String> headers = packets("#I#" + time + "#");
        assertTrue(headers.size() > 1);
        for (String header : headers) {
            // The first ;-separated value of each header's fourth #-field is never above 4095.
            assertTrue(Integer.parseInt(header.split("#")[3].split(";")[0]) <= 4095);
        }
        byte[] saved = Files.readAllBytes(photos.listFiles()[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker: the server reassembled a JPEG.
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
    }

    @Test
    public void aQuietConnectionPingsAndNetworkLossStopsTheClientAndTheTimers() throws Exception {
        startServer(0);
        startTracking(server.getPort(), false);
        connect();
        // Up to 100 s for one ping on a connection that sends nothing else.
        waitFor(100000, () -> count("#P#") == 1);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(connectivity);
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // Iterates over a copy, so a callback that unregisters during the loop does not disturb
        // it.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            callback.onLost(null);
        }
        waitFor(15000, () -> !online());

        TextMessage message = new TextMessage();
        message.setTime(now / 1000 - 300);
        message.setText("Waiting");
        // Stored straight into Realm while offline, as a message waiting to go out.
        realm().executeTransaction(realm -> realm.copyToRealmOrUpdate(message));
        List<Intent> outgoing = localBroadcasts(MainService.STORAGE_PROVIDER);
        run(61000);
        // For 61 s, no STORAGE_PROVIDER broadcast may hand a message over while the network is
        // down.
        for (Intent intent : outgoing) {
            assertTrue(!intent.hasExtra("message"));
        }

        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            callback.onAvailable(null);
        }
        // A second login shows the client reconnected after the network returned.
        waitFor(15000, () -> count("#L#") == 2 && online());
        // The message stored while offline goes out once the client is back online.
        waitFor(15000, () -> count("#M#" + (now / 1000 - 300) + "#Waiting") == 1);
    }

    private long requestedInterval() {
        List<LocationRequest> requests = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER);
        for (LocationRequest request : requests) {
            // Skips requests limited to one update and returns the interval of the first repeating
            // GPS request; -1 when there is none.
            if (request.getMaxUpdates() > 1) {
                return request.getIntervalMillis();
            }
        }
        return -1;
    }

    @Test
    public void intervalChangesRestartTheLocationProvider() throws Exception {
        // No server is started: only the requested GPS interval is checked.
        startTracking(1, false);
        assertEquals(3000, requestedInterval());
        MainPref.INSTANCE.setInterval(5);
        // This flag makes MainService request updates at the new 5 s interval.
        sendLocal(new Intent().setFlags(MainService.UPDATE_INTERVAL_CHANGED));
        assertEquals(5000, requestedInterval());

        MainPref.INSTANCE.setInterval(7);
        // A providers-changed broadcast also makes MainService pick up the new preference, here 7
        // s; run(100) lets it be handled.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        run(100);
        assertEquals(7000, requestedInterval());
    }

    @Test
    public void theWakeLockIsFreedAfterTwoStartCommands() {
        Intent start = new Intent(app, MainService.class).putExtra("uid", UNIT).putExtra("host", "127.0.0.1").putExtra("port", 1);
        // Two start commands and a destroy must leave the newest wake lock released.
        Robolectric.buildService(MainService.class, start).create().startCommand(0, 1).startCommand(0, 2).destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
