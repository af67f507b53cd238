/*
 * Tests ClientController directly over a loopback ServerSocket on which the test plays the server,
 * reading the client's bytes and writing answers by hand. The listener records only session opens
 * and closes, in a synchronized list because they may arrive on the client's threads. Each test
 * starts the client, accepts its connection, checks one behaviour, then stops the client.
 */
package ru.rallerel.gelios.tracker.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.ixdetra.gruzolot.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ClientControllerTest extends Host {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final ClientController.OnEventListener listener = new ClientController.OnEventListener() {
        public void onOpenSession() { events.add("opened"); }
        public void onCloseSession() { events.add("closed"); }
        public void onAnswerPosition(long utc, int status) { }
        public void onAnswerBBox(long utc, int status) { }
        public void onAnswerMessage(long utc, int status) { }
        public void onAnswerPhoto(long utc, int status) { }
        public void onRecvMessage(long utc, String text) { }
    };

    private void answer(OutputStream out, String packet) throws Exception {
        // Each answer is one line ended by CR LF.
        out.write((packet + "\r\n").getBytes());
        out.flush();
        // Gives the client 1.5 s to handle the answer before the next assertion.
        Thread.sleep(1500);
    }

    /** Reads what the client sends until it holds the text. */
    private void receive(Socket socket, String text) throws Exception {
        // A 10 s read timeout makes a missing packet fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // ISO-8859-1 maps each byte to one character, so binary photo data does not break the text
        // search.
        while (!received.toString("ISO-8859-1").contains(text)) {
            received.write(buffer, 0, in.read(buffer));
        }
    }

    @Test
    public void aRefusedLoginClosesTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientController client = new ClientController(app, listener, "127.0.0.1", server.getLocalPort(), "unit-1", null);
            client.start();
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                assertTrue(in.readLine().matches("#L#\\d+#unit-1;NA"));
                assertTrue(client.isConnected());
                // Status 0 in the login answer: the refused login must drop the connection, end
                // the stream seen by the server and end with a "closed" event.
                answer(out, "#AL#100#0");
                assertFalse(client.isConnected());
                assertEquals(-1, in.read());
                assertEquals("closed", events.get(events.size() - 1));
            }
            client.stop();
        }
    }

    @Test
    public void aServerThatClosesTheConnectionIsConnectedToAgain() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ClientController client = new ClientController(app, listener, "127.0.0.1", server.getLocalPort(), "unit-1", null);
            client.start();
            try (Socket socket = server.accept()) {
                receive(socket, "#L#");
            }
            // Bounds the wait for the reconnection, which must come after the first socket is
            // closed.
            server.setSoTimeout(10000);
            try (Socket socket = server.accept()) {
                receive(socket, "#L#");
            }
            client.stop();
        }
    }

    @Test
    public void aPhotoPartThatIsNeverAnsweredEndsTheSendAndFreesTheNextPhoto() throws Exception {
        final File jpeg = File.createTempFile("cargo", ".jpg");
        // A 10 by 10 picture, so each photo fits in a single part.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(jpeg), 10, 10);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final ClientController client = new ClientController(app, listener, "127.0.0.1", server.getLocalPort(), "unit-1", null);
            client.start();
            try (Socket socket = server.accept()) {
                receive(socket, "#L#");
                client.sendPhoto(jpeg.getPath(), "first", 1);
                // waits for the answer to the first photo's only part, which never comes
                CompletableFuture.runAsync(() -> client.sendPhoto(jpeg.getPath(), "second", 2)).get(40, TimeUnit.SECONDS);
                client.sendPhoto(jpeg.getPath(), "third", 3);
                // The third photo's header reaching the server shows the send queue was freed.
                receive(socket, ";third");
            }
            client.stop();
        }
    }
}
