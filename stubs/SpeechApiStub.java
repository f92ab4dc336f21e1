/*
 * Stand-in for the speech web API and the client account sign-in service,
 * which can't be reached from here.
 *
 * Serves:
 *   GET  /api/v1                    first page of speeches (3 per page)
 *   GET  /api/v1?page_next=TOKEN    the page starting at TOKEN
 *   GET  /api/v1?update_gt=SECONDS  every speech published after SECONDS
 *   POST /signin                    form fields name, password, token_type,
 *                                   device_id, device_name -> {"token":...}
 *
 * The data file is JSON Lines (one speech object per line) and is re-read on
 * every request. Dates ("nod_published_date") are read in the JVM's default
 * time zone.
 *
 * Run from the project root:
 *   java stubs/SpeechApiStub.java PORT DATAFILE [name:password ...]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechApiStub {

    private static final int PAGE_SIZE = 3;
    private static final Pattern DATE =
            Pattern.compile("\"nod_published_date\"\\s*:\\s*\"([^\"]+)\"");
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/SpeechApiStub.java PORT DATAFILE [name:password ...]");
            System.exit(2);
        }
        Map<String, String> accounts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon > 0) {
                accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
            }
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], accounts);
        int port = server.getAddress().getPort();
        System.out.println("Speech API stand-in on http://127.0.0.1:" + port + "/api/v1");
    }

    public static HttpServer start(int port, String dataFile, Map<String, String> accounts)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                if (method.equals("GET") && path.equals("/api/v1")) {
                    speeches(exchange, dataFile);
                } else if (method.equals("POST") && path.equals("/signin")) {
                    signIn(exchange, accounts);
                } else {
                    send(exchange, 404, "{\"error\":\"not found\"}");
                }
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"error\":\"stub failure\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void speeches(HttpExchange exchange, String dataFile) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(dataFile), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                lines.add(line.trim());
            }
        }
        List<String> results = new ArrayList<>();
        String next = null;
        if (query.containsKey("update_gt")) {
            long after = Long.parseLong(query.get("update_gt"));
            for (String line : lines) {
                if (publishedSeconds(line) > after) {
                    results.add(line);
                }
            }
        } else {
            int from = Integer.parseInt(query.getOrDefault("page_next", "0"));
            int to = Math.min(from + PAGE_SIZE, lines.size());
            results.addAll(lines.subList(Math.min(from, to), to));
            if (to < lines.size()) {
                next = String.valueOf(to);
            }
        }
        String pageNext = next == null ? "null" : "\"" + next + "\"";
        send(exchange, 200, "[{\"results\":[" + String.join(",", results)
                + "],\"page_next\":" + pageNext + "}]");
    }

    private static long publishedSeconds(String line) {
        Matcher m = DATE.matcher(line);
        return !m.find() ? Long.MIN_VALUE : LocalDateTime.parse(m.group(1), DATE_FORMAT)
                .atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static void signIn(HttpExchange exchange, Map<String, String> accounts) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        boolean complete = form.containsKey("token_type") && form.containsKey("device_id")
                && form.containsKey("device_name") && form.containsKey("name");
        if (complete && accounts.get(form.get("name")) != null
                && accounts.get(form.get("name")).equals(form.get("password"))) {
            send(exchange, 200, "{\"token\":\"" + UUID.randomUUID() + "\"}");
        } else {
            send(exchange, 401, "{\"error\":\"invalid credentials\"}");
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
