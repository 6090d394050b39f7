/*
 * Stand-in for the Samsung portal's user key service (sup/user/setkeys.json, sup/user/getkeys.json),
 * where SafeLockKeyManager keeps the safe lock's encrypted master key. It listens on 127.0.0.1 at a
 * free port, takes only requests signed with the user's access token, and keeps the key in memory.
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {
    private static final Pattern USER_KEY = Pattern.compile("<userKey>([^<]*)</userKey>");

    private final HttpServer server;
    private final String token;
    private String userKey;
    private long timestamp;

    public PortalServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sup/user/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        if (auth == null || !auth.contains("oauth_token=" + token)) {
            reply(exchange, 401, "<error><code>SSF-2010</code><message>invalid token</message></error>");
        } else if (path.endsWith("/setkeys.json")) {
            Matcher key = USER_KEY.matcher(body);
            if (!key.find() || key.group(1).isEmpty()) {
                reply(exchange, 400, "<error><code>CMS_1001</code><message>no key</message></error>");
                return;
            }
            userKey = key.group(1);
            timestamp = System.currentTimeMillis();
            replyKey(exchange);
        } else if (path.endsWith("/getkeys.json")) {
            if (userKey == null) {
                reply(exchange, 200, "<error><code>CMS_1003</code><message>no key</message></error>");
            } else {
                replyKey(exchange);
            }
        } else {
            reply(exchange, 404, "<error><code>404</code></error>");
        }
    }

    private void replyKey(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "{\"KeyVO\":{\"timestamp\":\"" + timestamp + "\",\"userKey\":\"" + userKey + "\"}}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
