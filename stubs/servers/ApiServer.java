/*
 * Stand-in for the REST API (unit token, search_units, create_unit_prop), which cannot be had here:
 * a small HTTP server on this machine.
 *
 *   java stubs/servers/ApiServer.java [port [units file]]
 *
 * Defaults: port 21080, stubs/servers/units.txt. The auth base is http://127.0.0.1:PORT/ and the
 * API base http://127.0.0.1:PORT/api/. It prints each request and answer.
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements AutoCloseable {
    /** imei, id, hw_type of each unit. */
    private final List<String[]> units = new ArrayList<>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** "unit id/property name" to value. */
    private final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 21080, args.length > 1 ? args[1] : "stubs/servers/units.txt");
    }

    /** Listens on the port (0: any free one) of 127.0.0.1. */
    public static ApiServer start(int port, String unitsFile) throws IOException {
        ApiServer api = new ApiServer(port, unitsFile);
        api.server.start();
        System.out.println("API on http://127.0.0.1:" + api.getPort() + "/ (auth) and http://127.0.0.1:" + api.getPort() + "/api/");
        return api;
    }

    private ApiServer(int port, String unitsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(unitsFile))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                units.add(line.trim().split(";"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value stored for a unit's property by create_unit_prop, or null. */
    public String getProperty(String unitId, String name) {
        return properties.get(unitId + "/" + name);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        System.out.println("<- " + exchange.getRequestMethod() + " " + path + " " + query);
        String answer;
        if (path.equals("/grulozotToken/index.php")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            answer = "{\"token\":\"" + token + "\"}";
        } else if (!path.equals("/api/")) {
            answer = error(404, "No such page: " + path);
        } else if (!tokens.contains(query.get("token"))) {
            answer = error(1, "Invalid token");
        } else if ("search_units".equals(query.get("svc"))) {
            String imei = param(query, "imei");
            StringBuilder found = new StringBuilder();
            for (String[] unit : units) {
                if (unit[0].equals(imei)) {
                    found.append(found.length() == 0 ? "" : ",")
                            .append("{\"id\":").append(unit[1]).append(",\"imei\":\"").append(unit[0])
                            .append("\",\"hw_type\":\"").append(unit[2]).append("\"}");
                }
            }
            answer = "[" + found + "]";
        } else if ("create_unit_prop".equals(query.get("svc"))) {
            String unitId = param(query, "id_unit");
            String name = param(query, "prop_name");
            String value = param(query, "prop_value");
            boolean known = false;
            for (String[] unit : units) {
                known |= unit[1].equals(unitId);
            }
            if (known && name != null && value != null) {
                properties.put(unitId + "/" + name, value);
                System.out.println("   unit " + unitId + ": " + name + " = " + value);
                answer = "{\"id_unit\":" + unitId + ",\"prop_name\":\"" + name + "\",\"prop_value\":\"" + value + "\"}";
            } else {
                answer = error(7, "No such unit or property: " + query.get("params"));
            }
        } else {
            answer = error(2, "Unknown service: " + query.get("svc"));
        }
        System.out.println("-> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A field of the JSON params, a string or a number: {"imei":"123"} or {"prop_value":1}. */
    private static String param(Map<String, String> query, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?[0-9.]+))").matcher(String.valueOf(query.get("params")));
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    private static String error(int code, String text) {
        return "{\"error\":" + code + ",\"data_error\":\"" + text.replace("\"", "'") + "\"}";
    }
}
