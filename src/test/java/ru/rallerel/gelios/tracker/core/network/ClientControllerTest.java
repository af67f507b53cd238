package ru.rallerel.gelios.tracker.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ixdetra.gruzolot.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        out.write((packet + "\r\n").getBytes());
        out.flush();
        Thread.sleep(1500);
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
                answer(out, "#AL#100#0");
                assertFalse(client.isConnected());
                assertEquals(-1, in.read());
                assertEquals("closed", events.get(events.size() - 1));
            }
            client.stop();
        }
    }
}
