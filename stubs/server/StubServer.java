// Stand-in for the app's server (ThoughtWire and the app's own API), which can't be had here.
// One small HTTP server on this machine, from the app's callers:
//   GET  /booktest/get?s=SESSION&since=ID&wait=1  "WORD\tid\tword\ttitle\tkey" for the session's
//        newest entry whose id is not since (waits up to 30 s for one), else "NONE"
//   GET  /booktest/put?s=&w=&t=&k=               stores an entry, as a spectator's page does (k is
//        required: the app trims the reply line, which would drop an empty last field)
//   GET  any *.html page path                     a plain spectator form that puts
//   POST /transaction                             purchase verification (BillingManager)
//   POST /user/update                             the user AuthManager syncs
// Run: java stubs/server/StubServer.java [port]   (the app finds it through -Dosmentalist.server)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final long WAIT_MS = 30000;

    private final HttpServer http;
    private final Map<String, List<String[]>> entries = new HashMap<>();   // session -> {id, w, t, k}
    private final Map<String, String> tokenOwners = new HashMap<>();       // purchase token -> user
    private final Map<String, String> users = new HashMap<>();             // email -> user JSON
    private int nextId = 1, transactions;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("StubServer on " + s.url());
    }

    /** What a spectator's page does: stores an entry for the session and gives its id. */
    public synchronized String put(String session, String word, String title, String key) {
        String id = String.valueOf(nextId++);
        entries.computeIfAbsent(session, k -> new ArrayList<>()).add(new String[]{id, word, title, key});
        notifyAll();
        return id;
    }

    private synchronized String get(String session, String since, boolean wait) throws InterruptedException {
        long end = System.currentTimeMillis() + (wait ? WAIT_MS : 0);
        while (true) {
            List<String[]> list = entries.get(session);
            String[] last = list == null || list.isEmpty() ? null : list.get(list.size() - 1);
            if (last != null && !last[0].equals(since))
                return "WORD\t" + String.join("\t", last);
            long left = end - System.currentTimeMillis();
            if (left <= 0) return "NONE";
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/booktest/get")) {
                send(ex, 200, "text/plain", get(q.getOrDefault("s", ""), q.getOrDefault("since", ""),
                        "1".equals(q.get("wait"))));
            } else if (path.equals("/booktest/put")) {
                send(ex, 200, "text/plain", "OK\t" + put(q.getOrDefault("s", ""), q.getOrDefault("w", ""),
                        q.getOrDefault("t", ""), q.getOrDefault("k", "")));
            } else if (path.endsWith(".html")) {
                send(ex, 200, "text/html", page(path, q.getOrDefault("s", "")));
            } else if (path.equals("/transaction") && "POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/json", transaction(body));
            } else if (path.equals("/user/update") && "POST".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/json", userUpdate(body));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (InterruptedException e) {
            send(ex, 503, "text/plain", "stopping");
        }
    }

    // A purchase token belongs to the first user that sent it; the same token from anyone else is
    // refused, and a request missing its token, product or user is invalid.
    private synchronized String transaction(String body) {
        transactions++;
        String token = field(body, "token"), product = field(body, "productId"), user = field(body, "userId");
        String status;
        if (token.isEmpty() || product.isEmpty() || user.isEmpty()) status = "invalid";
        else {
            String owner = tokenOwners.putIfAbsent(token, user);
            status = owner == null || owner.equals(user) ? "succeeded" : "rejected";
        }
        return "{\"success\":true,\"data\":{\"status\":\"" + status + "\",\"productId\":\"" + product + "\"}}";
    }

    private synchronized String userUpdate(String body) {
        String email = field(body, "email");
        if (email.isEmpty()) return "{\"success\":false}";
        users.put(email, body);
        return "{\"success\":true,\"data\":" + body + "}";
    }

    /** How many purchase verifications were asked for. */
    public synchronized int transactions() { return transactions; }

    /** The stored user JSON for an email, or null. */
    public synchronized String user(String email) { return users.get(email); }

    private static String page(String path, String session) {
        String s = session.replace("\"", "");
        return "<!doctype html><html><body><h1>" + path.replaceAll(".*/|\\.html", "") + "</h1>"
                + "<form action=\"/booktest/put\"><input type=\"hidden\" name=\"s\" value=\"" + s + "\">"
                + "<input name=\"w\" placeholder=\"word\"><input name=\"t\" placeholder=\"title\">"
                + "<input name=\"k\" placeholder=\"key\" required><button>Send</button></form></body></html>";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
