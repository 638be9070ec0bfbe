// Stand-in for the forwarder app's own backend (Constants.API_PATH), which can't be had here: a
// small local HTTP server keeping per-user daily counts, the free daily limit and purchase checks.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * GET  messages?user_id=N   today's counts of the user: {"sent_today", "limit", "left"}
 * POST messages  user_id=N  one more message forwarded today; answers the new counts
 * POST purchases user_id, package_name, sku, purchase_token: {"active": paid}
 * Errors answer 4xx with {"message", "code"}; code 312 means the user must sign in again.
 */
public class BackendServer {
    private final HttpServer server;
    private final Map<String, Integer> sent = new HashMap<>();
    private final Set<String> paidTokens = new HashSet<>();
    private volatile int limit;

    public BackendServer(int limit) throws IOException {
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t_forwarder/api/", this::handle);
        server.start();
    }

    /** The API root to put under the app's "api_path" setting. */
    public String apiRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/t_forwarder/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Only a test's own call marks a purchase as paid. */
    public synchronized void markPaid(String purchaseToken) {
        paidTokens.add(purchaseToken);
    }

    public synchronized int sentToday(long userId) {
        return sent.getOrDefault(LocalDate.now() + "/" + userId, 0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/t_forwarder/api/".length());
        String query = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String userId = params.getOrDefault("user_id", "0");
        if (userId.isEmpty() || "0".equals(userId)) {
            answer(exchange, 401, "{\"message\":\"Please sign in again\",\"code\":312}");
            return;
        }
        String key = LocalDate.now() + "/" + userId;
        if ("messages".equals(path)) {
            if ("POST".equals(exchange.getRequestMethod())) {
                sent.merge(key, 1, Integer::sum);
            }
            int count = sent.getOrDefault(key, 0);
            answer(exchange, 200, "{\"sent_today\":" + count + ",\"limit\":" + limit
                    + ",\"left\":" + Math.max(0, limit - count) + "}");
        } else if ("purchases".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            boolean paid = paidTokens.contains(params.get("purchase_token"));
            answer(exchange, 200, "{\"active\":" + paid + "}");
        } else {
            answer(exchange, 404, "{\"message\":\"Unknown method " + path + "\",\"code\":404}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
