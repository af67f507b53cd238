/*
 * Stand-in for the tracking server, which cannot be had here: a small TCP server speaking the line
 * protocol of ru.rallerel.gelios.tracker.core.network.Protocol, on this machine.
 *
 *   java stubs/servers/TrackingServer.java [port [units file [photo folder]]]
 *
 * Defaults: port 21001, stubs/servers/units.txt, target/received-photos. It prints each packet and
 * answer; a line typed on its input goes to every connected unit as a message (#M#).
 */
package stubs.servers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TrackingServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final Set<String> units = new HashSet<>();
    private final File photoFolder;
    private final List<OutputStream> clients = Collections.synchronizedList(new ArrayList<OutputStream>());
    private final List<String> packets = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException, InterruptedException {
        TrackingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 21001,
                args.length > 1 ? args[1] : "stubs/servers/units.txt",
                args.length > 2 ? args[2] : "target/received-photos");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            server.sendMessage(line);
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Listens on the port (0: any free one) of 127.0.0.1 and serves each client on a thread of its own. */
    public static TrackingServer start(int port, String unitsFile, String photoFolder) throws IOException {
        final TrackingServer server = new TrackingServer(port, unitsFile, new File(photoFolder));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    final Socket socket = server.serverSocket.accept();
                    new Thread(() -> server.serve(socket), "unit " + socket.getPort()).start();
                }
            } catch (IOException closed) {
                // the server was closed
            }
        }, "tracking server");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Tracking server on 127.0.0.1:" + server.getPort() + ", units " + server.units);
        return server;
    }

    private TrackingServer(int port, String unitsFile, File photoFolder) throws IOException {
        for (String line : Files.readAllLines(Paths.get(unitsFile))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                units.add(line.split(";")[0].trim());
            }
        }
        this.photoFolder = photoFolder;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Every packet received so far, photo headers included, without their bytes. */
    public List<String> getPackets() {
        synchronized (packets) {
            return new ArrayList<>(packets);
        }
    }

    /** Sends #M#time#text to every connected unit. */
    public void sendMessage(String text) {
        String packet = String.format(Locale.ENGLISH, "#M#%d#%s", System.currentTimeMillis() / 1000, text);
        synchronized (clients) {
            for (OutputStream client : clients) {
                write(client, packet);
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (OutputStream client : clients) {
                client.close();
            }
        }
    }

    private void serve(Socket socket) {
        String unit = "?";
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        OutputStream client = null;
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            client = out;
            clients.add(out);
            for (String packet; (packet = readLine(in)) != null; ) {
                System.out.println("<- " + unit + " " + packet);
                packets.add(packet);
                String[] parts = packet.split("#", 4);
                if (parts.length < 4) {
                    continue;
                }
                String time = parts[2];
                String data = parts[3];
                switch (parts[1]) {
                    case "L":
                        unit = data.split(";")[0];
                        boolean known = units.contains(unit);
                        write(out, "#AL#" + time + "#" + (known ? 1 : 0));
                        if (!known) {
                            return;
                        }
                        break;
                    case "D":
                        write(out, "#AD#" + time + "#" + (decode(data) ? 1 : 0));
                        break;
                    case "B":
                        int count = 0;
                        for (String record : data.split("\\|")) {
                            count += decode(record) ? 1 : 0;
                        }
                        write(out, "#AB#" + time + "#" + count);
                        break;
                    case "M":
                        System.out.println("   message: " + data);
                        write(out, "#AM#" + time + "#1");
                        break;
                    case "AM":
                        System.out.println("   the unit has the message of " + time + ": " + data);
                        break;
                    case "P":
                        break;
                    case "I":
                        // size;part;lastPart;date;time;name, then size bytes
                        String[] header = data.split(";", 6);
                        byte[] bytes = new byte[Integer.parseInt(header[0])];
                        in.readFully(bytes);
                        photo.write(bytes);
                        int part = Integer.parseInt(header[1]);
                        if (part < Integer.parseInt(header[2])) {
                            write(out, "#AI#" + time + "#" + part + ";1");
                        } else {
                            File file = new File(photoFolder, unit + "_" + time + "_" + header[5].replaceAll("[^\\w.-]", "_") + ".jpg");
                            photoFolder.mkdirs();
                            try (FileOutputStream fileOut = new FileOutputStream(file)) {
                                photo.writeTo(fileOut);
                            }
                            System.out.println("   photo of " + photo.size() + " bytes saved as " + file);
                            photo.reset();
                            write(out, "#AI#" + time + "#1");
                        }
                        break;
                    default:
                        System.out.println("   unknown packet");
                }
            }
        } catch (IOException e) {
            System.out.println("   " + unit + ": " + e.getMessage());
        } finally {
            clients.remove(client);
            System.out.println("-- " + unit + " disconnected");
        }
    }

    /** Prints a record's fields: ddMMyy;HHmmss;lat;N|S;lon;E|W;speed km/h;course;altitude;... */
    private static boolean decode(String record) {
        try {
            String[] f = record.split(";");
            double lat = degrees(f[2], f[3].equals("S"));
            double lon = degrees(f[4], f[5].equals("W"));
            System.out.printf(Locale.ENGLISH, "   %s.%s.20%s %s:%s:%s UTC  lat %.6f  lon %.6f  speed %d km/h  course %d  altitude %d m%n",
                    f[0].substring(0, 2), f[0].substring(2, 4), f[0].substring(4, 6),
                    f[1].substring(0, 2), f[1].substring(2, 4), f[1].substring(4, 6),
                    lat, lon, Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]));
            return true;
        } catch (RuntimeException e) {
            System.out.println("   bad record: " + record);
            return false;
        }
    }

    /** (D)DDMM.MMMMM: whole degrees, then minutes. */
    private static double degrees(String value, boolean negative) {
        int point = value.indexOf('.');
        double degrees = Integer.parseInt(value.substring(0, point - 2)) + Double.parseDouble(value.substring(point - 2)) / 60;
        return negative ? -degrees : degrees;
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return null;
    }

    private static void write(OutputStream out, String packet) {
        try {
            synchronized (out) {
                out.write((packet + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            System.out.println("-> " + packet);
        } catch (IOException e) {
            System.out.println("   not sent: " + e.getMessage());
        }
    }
}
