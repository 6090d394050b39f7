/*
 * Serves the sign-in and OneDrive API calls from one HttpServer over a local folder, dispatching
 * each request in handle to the authorize, token, API, monitor or thumbnail code. Item ids, codes,
 * tokens, delta snapshots and copy jobs live only in this instance's memory, so unlike the real
 * services a new instance knows no earlier token or id.
 */
package stubs.onedrive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneDrive: the Live sign-in (authorize page and token endpoint) and the OneDrive
 * API v1.0 calls of the OneDrive plug-in, served on 127.0.0.1 over a local folder. The sign-in
 * grants every well-formed request; an access token lives as long as its expires_in says. Items
 * get ids as they are first seen; "root" is the top folder's alias. Delta tokens stand for
 * snapshots of the tree, so changes made straight in the folder show too. Copies run on their own
 * thread behind a monitor URL; thumbnails are scaled from image files.
 */
public class OneDriveServer {

    private static final String API = "/v1.0";
    private static final String ROOT_ID = "R0";
    private static final String ROOT_PATH = "/drive/root:";
    private static final int[] THUMBNAIL_BOXES = {96, 176, 800};
    private static final String[] THUMBNAIL_SIZES = {"small", "medium", "large"};

    public final File folder;
    public final String url;
    /** Lifetime in seconds of the access tokens handed out from now on. */
    public volatile long expiresIn = 3600;
    /** Items per page of a listing. */
    public volatile int pageSize = 200;

    private final HttpServer server;
    private final long quota;
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, File> items = new HashMap<String, File>();
    private final Map<String, Map<String, String>> snapshots = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, JSONObject> copies = new ConcurrentHashMap<String, JSONObject>();
    private int nextId = 1;

    public OneDriveServer(File folder, long quota) throws IOException {
        this.folder = folder;
        this.quota = quota;
        items.put(ROOT_ID, folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The id the service gives the file or folder, for a test that put it into the folder. */
    public synchronized String idOf(File file) {
        for (Map.Entry<String, File> entry : items.entrySet()) {
            if (entry.getValue().equals(file)) {
                return entry.getKey();
            }
        }
        final String id = "I" + nextId++;
        items.put(id, file);
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("/oauth20_authorize.srf")) {
                authorize(exchange, query);
            } else if (path.equals("/oauth20_token.srf")) {
                token(exchange, parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.startsWith("/monitor/")) {
                final JSONObject status = copies.get(path.substring("/monitor/".length()));
                send(exchange, status == null ? 404 : "inProgress".equals(status.getString("status")) ? 202 : 200, status == null ? error("itemNotFound") : status);
            } else if (path.startsWith("/thumbnail/")) {
                final String[] parts = path.split("/");
                thumbnail(exchange, item(parts[2]), Integer.parseInt(parts[3]));
            } else if (!path.startsWith(API + "/")) {
                send(exchange, 404, error("itemNotFound"));
            } else if (!authorized(query.get("access_token"))) {
                send(exchange, 401, error("unauthenticated"));
            } else {
                api(exchange, path.substring(API.length()), query);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, error("invalidRequest"));
        }
    }

    /**
     * The real authorize page has the user sign in and consent, and accepts only a redirect URI
     * registered for the client; this one issues a code at once for any client_id and
     * redirect_uri.
     */
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        final String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || redirect == null || query.get("client_id") == null) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        final String code = UUID.randomUUID().toString();
        codes.put(code, redirect);
        exchange.getResponseHeaders().set("Location", redirect + "?code=" + code
                + (query.get("state") == null ? "" : "&state=" + URLEncoder.encode(query.get("state"), "UTF-8")));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * The real token endpoint needs the client's identity, as OAuth 2.0 requires. This one reads
     * neither client_id nor a secret: it grants a code that is unused and was issued for the same
     * redirect_uri, and any refresh token it has issued.
     */
    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        final String grant = form.get("grant_type");
        final boolean granted;
        if ("authorization_code".equals(grant)) {
            final String redirect = codes.remove(String.valueOf(form.get("code")));
            granted = redirect != null && redirect.equals(form.get("redirect_uri"));
        } else {
            granted = "refresh_token".equals(grant) && refreshTokens.containsKey(String.valueOf(form.get("refresh_token")));
        }
        if (!granted) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        final String accessToken = UUID.randomUUID().toString();
        final String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + expiresIn * 1000);
        refreshTokens.put(refreshToken, true);
        send(exchange, 200, new JSONObject().put("token_type", "bearer").put("expires_in", expiresIn).put("scope", form.get("scope"))
                .put("access_token", accessToken).put("refresh_token", refreshToken).put("user_id", "user1"));
    }

    private boolean authorized(String token) {
        final Long expiry = token == null ? null : accessTokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void api(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        final String method = exchange.getRequestMethod();
        if (path.equals("/drive")) {
            final long used = used(folder);
            send(exchange, 200, new JSONObject().put("id", "drive1").put("driveType", "personal")
                    .put("owner", new JSONObject().put("user", new JSONObject().put("id", "user1").put("displayName", "OneDrive User")))
                    .put("quota", new JSONObject().put("total", quota).put("used", used).put("remaining", quota - used).put("state", "normal")));
        } else if (path.equals("/drive/root/view.search")) {
            final List<JSONObject> found = new ArrayList<JSONObject>();
            final String q = query.get("q").toLowerCase(Locale.ROOT);
            for (File file : walk(folder, new ArrayList<File>())) {
                if (file.getName().toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(json(file));
                }
            }
            sendPage(exchange, path, query, found, null);
        } else if (path.equals("/drive/root/view.delta")) {
            delta(exchange, path, query);
        } else if (path.startsWith("/drive/items/") && path.contains(":/") && path.endsWith(":/content") && method.equals("PUT")) {
            final String[] parts = path.substring("/drive/items/".length(), path.length() - ":/content".length()).split(":/", 2);
            upload(exchange, folder(parts[0]), parts[1], !"fail".equals(query.get("@name.conflictBehavior")));
        } else if (path.startsWith("/drive/items/")) {
            final String[] parts = path.substring("/drive/items/".length()).split("/", 2);
            final File file = item(parts[0]);
            if (file == null || !file.exists()) {
                send(exchange, 404, error("itemNotFound"));
            } else {
                itemRequest(exchange, method, file, parts.length > 1 ? parts[1] : "", query);
            }
        } else {
            send(exchange, 400, error("invalidRequest"));
        }
    }

    private void itemRequest(HttpExchange exchange, String method, File file, String action, Map<String, String> query) throws IOException, JSONException {
        if (action.isEmpty() && method.equals("GET")) {
            send(exchange, 200, json(file));
        } else if (action.isEmpty() && method.equals("DELETE")) {
            delete(file);
            forget(file);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (action.isEmpty() && method.equals("PATCH")) {
            final JSONObject changes = body(exchange);
            final File parent = changes.has("parentReference") ? folder(changes.getJSONObject("parentReference").getString("id")) : file.getParentFile();
            if (parent == null) {
                send(exchange, 400, error("invalidRequest"));
                return;
            }
            final File target = new File(parent, changes.optString("name", file.getName()));
            if (!target.equals(file) && target.exists()) {
                send(exchange, 409, error("nameAlreadyExists"));
                return;
            }
            Files.move(file.toPath(), target.toPath());
            moved(file, target);
            send(exchange, 200, json(target));
        } else if (action.equals("children") && method.equals("GET")) {
            final List<JSONObject> children = new ArrayList<JSONObject>();
            for (File child : list(file)) {
                children.add(json(child));
            }
            sendPage(exchange, "/drive/items/" + idOf(file) + "/children", query, children, null);
        } else if (action.equals("children") && method.equals("POST")) {
            final File created = new File(file, body(exchange).getString("name"));
            if (!created.mkdir()) {
                send(exchange, 409, error("nameAlreadyExists"));
                return;
            }
            send(exchange, 201, json(created));
        } else if (action.equals("content") && method.equals("GET")) {
            content(exchange, file);
        } else if (action.equals("action.copy") && method.equals("POST")) {
            copy(exchange, file, body(exchange));
        } else if (action.equals("thumbnails") && method.equals("GET")) {
            final JSONArray sets = new JSONArray();
            final BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
            if (image != null) {
                final JSONObject set = new JSONObject().put("id", "0");
                for (int i = 0; i < THUMBNAIL_SIZES.length; i++) {
                    final double scale = Math.min(1.0, (double) THUMBNAIL_BOXES[i] / Math.max(image.getWidth(), image.getHeight()));
                    set.put(THUMBNAIL_SIZES[i], new JSONObject().put("url", url + "/thumbnail/" + idOf(file) + "/" + THUMBNAIL_BOXES[i])
                            .put("width", Math.max(1, (int) (image.getWidth() * scale))).put("height", Math.max(1, (int) (image.getHeight() * scale))));
                }
                sets.put(set);
            }
            send(exchange, 200, new JSONObject().put("value", sets));
        } else {
            send(exchange, 400, error("invalidRequest"));
        }
    }

    private void upload(HttpExchange exchange, File parent, String name, boolean replace) throws IOException, JSONException {
        final File file = new File(parent, name);
        final boolean existed = file.exists();
        if (existed && (!replace || file.isDirectory())) {
            exchange.getRequestBody().readAllBytes();
            send(exchange, 409, error("nameAlreadyExists"));
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        send(exchange, existed ? 200 : 201, json(file));
    }

    /** Serves the file, or the part a "bytes=first-last", "bytes=first-" or "bytes=-length" range asks for. */
    private void content(HttpExchange exchange, File file) throws IOException {
        final long length = file.length();
        long first = 0;
        long last = length - 1;
        final String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            final String[] bounds = range.replace("bytes=", "").split("-", -1);
            if (bounds[0].isEmpty()) {
                first = Math.max(0, length - Long.parseLong(bounds[1]));
            } else {
                first = Long.parseLong(bounds[0]);
                last = bounds[1].isEmpty() ? last : Math.min(last, Long.parseLong(bounds[1]));
            }
            if (first > last) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, error("invalidRange"));
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", mimeType(file));
        exchange.sendResponseHeaders(range == null ? 200 : 206, last - first + 1 == 0 ? -1 : last - first + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(first);
            final byte[] buffer = new byte[8192];
            for (long left = last - first + 1; left > 0; ) {
                final int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private void copy(HttpExchange exchange, File source, JSONObject request) throws IOException, JSONException {
        final File parent = folder(request.getJSONObject("parentReference").getString("id"));
        if (parent == null || !parent.isDirectory()) {
            send(exchange, 400, error("invalidRequest"));
            return;
        }
        final File target = new File(parent, request.optString("name", source.getName()));
        final String job = UUID.randomUUID().toString();
        copies.put(job, new JSONObject().put("operation", "ItemCopy").put("status", "inProgress"));
        new Thread(() -> {
            JSONObject status;
            try {
                if (target.exists()) {
                    throw new IOException(target + " exists");
                }
                copyTree(source, target);
                status = new JSONObject().put("status", "completed").put("resourceId", idOf(target));
            } catch (IOException | JSONException e) {
                status = new JSONObject(java.util.Collections.singletonMap("status", "failed"));
            }
            copies.put(job, status);
        }).start();
        exchange.getResponseHeaders().set("Location", url + "/monitor/" + job);
        exchange.sendResponseHeaders(202, -1);
        exchange.close();
    }

    /**
     * Without a token: every item and a token for now. With "latest": only a token. With a token
     * from before: the items added or changed since it, and the removed ones with a deleted facet.
     */
    private void delta(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        final String token = query.get("token");
        final Map<String, String> now = snapshot();
        final Map<String, String> before = token == null ? new HashMap<String, String>() : "latest".equals(token) ? now : snapshots.get(token);
        if (before == null) {
            send(exchange, 410, error("resyncRequired"));
            return;
        }
        final List<JSONObject> changes = new ArrayList<JSONObject>();
        for (Map.Entry<String, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(before.get(entry.getKey()))) {
                changes.add(json(item(entry.getKey())));
            }
        }
        for (String id : before.keySet()) {
            if (!now.containsKey(id)) {
                changes.add(new JSONObject().put("id", id).put("deleted", new JSONObject()));
            }
        }
        final String newToken = UUID.randomUUID().toString();
        sendPage(exchange, path, query, changes, newToken);
        snapshots.put(newToken, now);
    }

    /** The state of every item below the top folder, by id. */
    private Map<String, String> snapshot() {
        final Map<String, String> state = new LinkedHashMap<String, String>();
        for (File file : walk(folder, new ArrayList<File>())) {
            state.put(idOf(file), file.getPath() + "|" + file.isDirectory() + "|" + file.length() + "|" + file.lastModified());
        }
        return state;
    }

    private void thumbnail(HttpExchange exchange, File file, int box) throws IOException {
        final BufferedImage image = file == null ? null : ImageIO.read(file);
        if (image == null) {
            send(exchange, 404, error("itemNotFound"));
            return;
        }
        final double scale = Math.min(1.0, (double) box / Math.max(image.getWidth(), image.getHeight()));
        final int width = Math.max(1, (int) (image.getWidth() * scale));
        final int height = Math.max(1, (int) (image.getHeight() * scale));
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.size());
        try (OutputStream out = exchange.getResponseBody()) {
            jpeg.writeTo(out);
        }
    }

    private void sendPage(HttpExchange exchange, String path, Map<String, String> query, List<JSONObject> all, String deltaToken) throws IOException, JSONException {
        final int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        final int end = Math.min(all.size(), skip + pageSize);
        final JSONObject page = new JSONObject().put("value", new JSONArray(all.subList(skip, end)));
        if (end < all.size()) {
            final StringBuilder next = new StringBuilder(url).append(API).append(path).append("?$skip=").append(end);
            for (Map.Entry<String, String> entry : query.entrySet()) {
                if (!entry.getKey().equals("$skip") && !entry.getKey().equals("access_token")) {
                    next.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            page.put("@odata.nextLink", next.toString());
        } else if (deltaToken != null) {
            page.put("@delta.token", deltaToken);
        }
        send(exchange, 200, page);
    }

    private JSONObject json(File file) throws JSONException {
        final String date = iso(file.lastModified());
        final JSONObject item = new JSONObject().put("id", idOf(file)).put("name", file.equals(folder) ? "root" : file.getName())
                .put("size", file.isDirectory() ? used(file) : file.length()).put("createdDateTime", date).put("lastModifiedDateTime", date);
        if (file.equals(folder)) {
            item.put("root", new JSONObject());
        } else {
            final String parentPath = folder.toPath().relativize(file.getParentFile().toPath()).toString();
            item.put("parentReference", new JSONObject().put("id", idOf(file.getParentFile())).put("path", ROOT_PATH + (parentPath.isEmpty() ? "" : "/" + parentPath)));
        }
        if (file.isDirectory()) {
            item.put("folder", new JSONObject().put("childCount", list(file).size()));
        } else {
            item.put("file", new JSONObject().put("mimeType", mimeType(file)));
        }
        return item;
    }

    private synchronized File item(String id) {
        return items.get("root".equals(id) ? ROOT_ID : id);
    }

    private File folder(String id) {
        final File file = item(id);
        return file != null && file.isDirectory() ? file : null;
    }

    /** Keeps the ids of a moved or renamed item and of all below it. */
    private synchronized void moved(File from, File to) {
        for (Map.Entry<String, File> entry : items.entrySet()) {
            final String path = entry.getValue().getPath();
            if (path.equals(from.getPath()) || path.startsWith(from.getPath() + File.separator)) {
                entry.setValue(new File(to.getPath() + path.substring(from.getPath().length())));
            }
        }
    }

    private synchronized void forget(File removed) {
        items.entrySet().removeIf(entry -> entry.getValue().getPath().equals(removed.getPath())
                || entry.getValue().getPath().startsWith(removed.getPath() + File.separator));
    }

    private static List<File> list(File directory) {
        final List<File> children = new ArrayList<File>();
        final File[] files = directory.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            java.util.Collections.addAll(children, files);
        }
        return children;
    }

    private static List<File> walk(File directory, List<File> found) {
        for (File child : list(directory)) {
            found.add(child);
            if (child.isDirectory()) {
                walk(child, found);
            }
        }
        return found;
    }

    private static long used(File directory) {
        long used = 0;
        for (File file : walk(directory, new ArrayList<File>())) {
            used += file.isFile() ? file.length() : 0;
        }
        return used;
    }

    private static void delete(File file) throws IOException {
        for (File child : list(file)) {
            delete(child);
        }
        Files.delete(file.toPath());
    }

    private static void copyTree(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath());
        for (File child : list(source)) {
            copyTree(child, new File(target, child.getName()));
        }
    }

    private static String mimeType(File file) {
        final String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static String iso(long time) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static JSONObject error(String code) {
        return new JSONObject(java.util.Collections.singletonMap("error", new JSONObject(java.util.Collections.singletonMap("code", code))));
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        final Map<String, String> values = new LinkedHashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                final String[] nameValue = pair.split("=", 2);
                values.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
