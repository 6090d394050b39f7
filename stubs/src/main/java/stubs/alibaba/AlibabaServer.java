// Stand-in for the Alibaba cloud service that the nornevik client SDK of 002_com calls (the
// api.* and up.* hosts): a small HTTP server on 127.0.0.1 that keeps the account's files in a
// local folder. It does the work the SDK asks for: the django token exchange, user info and
// quota, the whole list and the delta with its version cursor, node info, create folder, copy,
// move and delete, the upload transaction with its chunks and the commit, and download and
// thumbnail redirects to content that honours Range. Bearer tokens come from issueToken(),
// which the cloud agent stand-in uses when it hands a token to the app.
package stubs.alibaba;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlibabaServer {
    public static final long QUOTA = 10L << 30;
    /** The largest file the service takes. */
    public static final long MAX_FILE_SIZE = 100L << 20;
    private static final long CHUNK = 4194304L;
    private static final long DJANGO_LIFETIME = 3600 * 1000L;

    private final File root;
    private final File uploads;
    private final HttpServer http;
    private final Set<String> bearerTokens = new HashSet<String>();
    private final Map<String, String> djangoTokens = new HashMap<String, String>(); // django -> bearer
    private final List<JSONObject> changes = new ArrayList<JSONObject>(); // change i has version i + 1
    private final Map<String, String> revs = new HashMap<String, String>(); // path -> rev
    private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
    private final Map<String, byte[]> tickets = new HashMap<String, byte[]>();
    private final Map<String, File> fileTickets = new HashMap<String, File>();
    private final AtomicInteger revCounter = new AtomicInteger();
    /** Chunk POSTs received, for a look at how an upload went. */
    public final AtomicInteger chunksReceived = new AtomicInteger();

    private static class Transaction {
        final String id = UUID.randomUUID().toString();
        final long size;
        final int number;
        final Map<Integer, File> chunks = new HashMap<Integer, File>();
        File content;

        Transaction(long size, int number) {
            this.size = size;
            this.number = number;
        }
    }

    public AlibabaServer(File root) throws IOException {
        this.root = new File(root, "store");
        this.uploads = new File(root, "uploads");
        this.root.mkdirs();
        this.uploads.mkdirs();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL that the SDK's hosts are pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A new bearer token of the account, as its sign-in gives one. */
    public synchronized String issueToken() {
        final String token = UUID.randomUUID().toString().replace("-", "");
        bearerTokens.add(token);
        return token;
    }

    /** The token stops working, and so do the django tokens exchanged for it. */
    public synchronized void expireToken(String token) {
        bearerTokens.remove(token);
    }

    /** The local file that holds a path of the store. */
    public File file(String path) {
        return new File(root, normalize(path).substring(1));
    }

    private static String normalize(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.contains("/../") || p.endsWith("/..")) {
            throw new IllegalArgumentException(path);
        }
        return p;
    }

    private String pathOf(File f) {
        final String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + rel;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            final Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            final String p = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                final byte[] body = ex.getRequestBody().readAllBytes();
                final String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/")) {
                    parseMultipart(type, body, q);
                } else {
                    q.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                }
            }
            synchronized (this) {
                route(ex, p, q);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String p, Map<String, String> q) throws Exception {
        if (p.startsWith("/blob/") || p.startsWith("/thumb/")) {
            serveTicket(ex, p.substring(p.lastIndexOf('/') + 1));
            return;
        }
        if (p.startsWith("/1/") && !p.equals("/1/nodeinfo") && !p.equals("/1/getWholeList") && !p.equals("/1/delta")
                && !p.equals("/1/userinfo") && !p.equals("/1/addfile")) {
            // the calls that carry the token in the Authorization header
            final String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !bearerTokens.contains(auth.replace("Bearer ", ""))) {
                send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            sendJson(ex, fileOperation(p, q));
            return;
        }
        if (p.startsWith("/rest/")) {
            final String bearer = djangoTokens.get(q.get("token"));
            sendJson(ex, bearer == null || !bearerTokens.contains(bearer) ? refused() : upload(p, q));
            return;
        }
        if (!bearerTokens.contains(q.get("bearer_token"))) {
            sendJson(ex, refused());
            return;
        }
        if (p.equals("/2/download") || p.equals("/2/thumbnail")) {
            if (!q.get("bearer_token").equals(djangoTokens.get(q.get("django_token")))) {
                sendJson(ex, refused());
                return;
            }
            final File f = file(q.get("path"));
            if (!f.isFile()) {
                sendJson(ex, new JSONObject().put("code", 404).put("msg", "no such file"));
                return;
            }
            final String ticket = UUID.randomUUID().toString();
            if (p.equals("/2/download")) {
                fileTickets.put(ticket, f);
                redirect(ex, baseUrl() + "/blob/" + ticket);
            } else {
                tickets.put(ticket, thumbnail(f, q.get("zoom")));
                redirect(ex, baseUrl() + "/thumb/" + ticket);
            }
            return;
        }
        sendJson(ex, apiCall(p, q));
    }

    private static JSONObject refused() throws JSONException {
        return new JSONObject().put("code", 401).put("msg", "token expired");
    }

    // ------------------------------------------------------------------ account, listing and delta

    private JSONObject apiCall(String p, Map<String, String> q) throws Exception {
        final JSONObject ok = new JSONObject().put("code", 0);
        switch (p) {
            case "/2/djangoToken": {
                final String django = UUID.randomUUID().toString().replace("-", "");
                djangoTokens.put(django, q.get("bearer_token"));
                return ok.put("data", new JSONObject().put("token", django).put("expireTime", System.currentTimeMillis() + DJANGO_LIFETIME));
            }
            case "/1/userinfo":
                return ok.put("data", new JSONObject().put("uid", "user").put("space_quota", QUOTA).put("space_used", used(root)));
            case "/1/nodeinfo": {
                final File f = file(q.get("path"));
                if (!f.exists()) {
                    return new JSONObject().put("code", 404).put("msg", "no such file");
                }
                final JSONObject d = entry(f);
                return ok.put("data", d.put("django_id", d.remove("jangoId")));
            }
            case "/1/getWholeList": {
                final List<File> all = new ArrayList<File>();
                walk(root, all);
                final boolean onlyDir = !"0".equals(q.get("onlyDir"));
                final JSONArray data = new JSONArray();
                final int start = q.containsKey("start") ? Integer.parseInt(q.get("start")) : 0;
                final int limit = Integer.parseInt(q.get("limit"));
                int index = 0;
                for (File f : all) {
                    if (onlyDir && !f.isDirectory()) {
                        continue;
                    }
                    if (index++ >= start && data.length() < limit) {
                        data.put(entry(f));
                    }
                }
                return ok.put("data", data);
            }
            case "/1/delta": {
                final int from = Integer.parseInt(q.get("ver"));
                final int to = Math.min(Integer.parseInt(q.get("endVer")), changes.size());
                final JSONArray delta = new JSONArray();
                for (int v = from + 1; v <= to; v++) {
                    delta.put(changes.get(v - 1));
                }
                return ok.put("data", new JSONObject().put("shareId", 0).put("reset", false).put("ver", Math.max(from, to))
                        .put("treeVer", changes.size()).put("delta", delta));
            }
            case "/1/addfile":
                return commit(q.get("path"), q.get("django_id"), Long.parseLong(q.get("size")));
            default:
                return new JSONObject().put("code", 404).put("msg", "unknown call " + p);
        }
    }

    private JSONObject entry(File f) throws JSONException {
        final String path = pathOf(f);
        return new JSONObject().put("pathName", path).put("size", f.isDirectory() ? 0 : f.length()).put("isDir", f.isDirectory())
                .put("rev", rev(path)).put("createTime", f.lastModified() / 1000).put("modiTime", f.lastModified() / 1000)
                .put("jangoId", "dj" + path.hashCode()).put("isExifType", false);
    }

    private String rev(String path) {
        String rev = revs.get(path);
        if (rev == null) {
            rev = String.valueOf(revCounter.incrementAndGet());
            revs.put(path, rev);
        }
        return rev;
    }

    private static void walk(File dir, List<File> out) {
        final File[] children = dir.listFiles();
        if (children != null) {
            final List<File> sorted = new ArrayList<File>(List.of(children));
            Collections.sort(sorted);
            for (File f : sorted) {
                out.add(f);
                if (f.isDirectory()) {
                    walk(f, out);
                }
            }
        }
    }

    private static long used(File dir) {
        final List<File> all = new ArrayList<File>();
        walk(dir, all);
        long sum = 0;
        for (File f : all) {
            sum += f.isFile() ? f.length() : 0;
        }
        return sum;
    }

    /** Records a change of f and of everything under it. */
    private void change(File f, String action) throws JSONException {
        final List<File> all = new ArrayList<File>();
        all.add(f);
        if (f.isDirectory()) {
            walk(f, all);
        }
        for (File each : all) {
            final String path = pathOf(each);
            if ("fileAdd".equals(action)) {
                revs.remove(path);
            }
            changes.add(new JSONObject().put("path", path).put("size", each.isFile() ? each.length() : 0).put("isDir", each.isDirectory())
                    .put("rev", rev(path)).put("jangoId", "dj" + path.hashCode()).put("action", action));
        }
    }

    // ------------------------------------------------------------------ file operations

    private JSONObject fileOperation(String p, Map<String, String> q) throws Exception {
        final File src = file(q.get("path"));
        final JSONObject error = new JSONObject().put("status", "error");
        switch (p) {
            case "/1/create_folder":
                if (src.exists()) {
                    return error.put("errorCode", "exists");
                }
                if (!src.getParentFile().isDirectory() || !src.mkdir()) {
                    return error.put("errorCode", "no parent");
                }
                change(src, "fileAdd");
                break;
            case "/1/delete":
                if (!src.exists()) {
                    return error.put("errorCode", "no such file");
                }
                change(src, "fileDel");
                delete(src);
                break;
            case "/1/copy":
            case "/1/move": {
                final File dst = file(q.get("destination_path"));
                if (!src.exists() || !dst.getParentFile().isDirectory() || dst.toPath().startsWith(src.toPath())) {
                    return error.put("errorCode", "bad path");
                }
                if (dst.exists()) {
                    change(dst, "fileDel");
                    delete(dst);
                }
                copy(src, dst);
                if (p.equals("/1/move")) {
                    change(src, "fileDel");
                    delete(src);
                }
                change(dst, "fileAdd");
                break;
            }
            default:
                return error.put("errorCode", "unknown call");
        }
        return new JSONObject().put("status", "ok");
    }

    private static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdir();
            for (File child : src.listFiles()) {
                copy(child, new File(dst, child.getName()));
            }
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                delete(child);
            }
        }
        f.delete();
    }

    // ------------------------------------------------------------------ upload

    private JSONObject upload(String p, Map<String, String> q) throws Exception {
        final JSONObject ok = new JSONObject().put("code", 0);
        if (p.equals("/rest/1.0/file/transaction") && q.containsKey("size")) {
            final long size = Long.parseLong(q.get("size"));
            if (size > MAX_FILE_SIZE) {
                return new JSONObject().put("code", 413).put("msg", "file too large");
            }
            final Transaction t = new Transaction(size, Integer.parseInt(q.get("number")));
            transactions.put(t.id, t);
            return ok.put("data", state(t));
        }
        final Transaction t = transactions.get(q.get("fileId"));
        if (t == null) {
            return new JSONObject().put("code", 404).put("msg", "no such transaction");
        }
        final int sequence = q.containsKey("sequence") ? Integer.parseInt(q.get("sequence")) : 0;
        switch (p) {
            case "/rest/1.1/file/chunk/head": {
                final File chunk = t.chunks.get(sequence);
                if (chunk == null || !md5(Files.readAllBytes(chunk.toPath())).equals(q.get("md5"))) {
                    return new JSONObject().put("code", 404).put("msg", "chunk not stored");
                }
                return ok.put("data", new JSONObject().put("md5", q.get("md5")));
            }
            case "/rest/1.1/file/chunk": {
                chunksReceived.incrementAndGet();
                final byte[] bytes = q.get("file").getBytes(StandardCharsets.ISO_8859_1);
                if (sequence < 1 || sequence > t.number) {
                    return new JSONObject().put("code", 400).put("msg", "bad sequence");
                }
                final File chunk = new File(uploads, t.id + "." + sequence);
                Files.write(chunk.toPath(), bytes);
                t.chunks.put(sequence, chunk);
                return ok.put("data", new JSONObject().put("md5", md5(bytes)));
            }
            case "/rest/1.0/file/transaction": {
                // closing: the chunks become the content when all are there and add up to the size
                if (t.content == null && t.chunks.size() == t.number) {
                    final File content = new File(uploads, t.id);
                    try (OutputStream out = Files.newOutputStream(content.toPath())) {
                        for (int i = 1; i <= t.number; i++) {
                            Files.copy(t.chunks.get(i).toPath(), out);
                        }
                    }
                    if (content.length() == t.size) {
                        t.content = content;
                    }
                }
                return ok.put("data", state(t));
            }
            default:
                return new JSONObject().put("code", 404).put("msg", "unknown call " + p);
        }
    }

    private JSONObject state(Transaction t) throws Exception {
        final JSONObject d = new JSONObject().put("createTime", System.currentTimeMillis() / 1000).put("id", t.id).put("size", t.size)
                .put("status", t.content != null ? 20 : 10).put("chunkNumber", t.number)
                .put("ext", new JSONObject().put("nornevik", new JSONObject().put("gcid", "g" + t.id)));
        if (t.content != null) {
            d.put("md5", md5(Files.readAllBytes(t.content.toPath())));
        }
        return d;
    }

    private JSONObject commit(String path, String fileId, long size) throws Exception {
        final Transaction t = transactions.get(fileId);
        final File dst = file(path);
        if (t == null || t.content == null || t.size != size || !dst.getParentFile().isDirectory() || dst.isDirectory()) {
            return new JSONObject().put("code", 400).put("msg", "cannot commit");
        }
        Files.move(t.content.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        transactions.remove(fileId);
        change(dst, "fileAdd");
        return new JSONObject().put("code", 0);
    }

    // ------------------------------------------------------------------ content

    /** The image scaled to fit the zoom box ("1200x1200q70"), as a JPEG. */
    private static byte[] thumbnail(File f, String zoom) throws IOException {
        final BufferedImage image = ImageIO.read(f);
        if (image == null) {
            throw new IOException("not an image: " + f);
        }
        final String[] box = zoom.replaceAll("[^0-9x].*$", "").split("x");
        final double scale = Math.min(1.0, Math.min(Double.parseDouble(box[0]) / image.getWidth(), Double.parseDouble(box[1]) / image.getHeight()));
        final int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        final int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        final BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = thumb.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    private void serveTicket(HttpExchange ex, String ticket) throws IOException {
        byte[] bytes = tickets.get(ticket);
        final File f = fileTickets.get(ticket);
        if (bytes == null && f != null && f.isFile()) {
            bytes = Files.readAllBytes(f.toPath());
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        final String type = f != null ? Files.probeContentType(f.toPath()) : "image/jpeg";
        final String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            final String[] r = range.substring(6).split("-", -1);
            final long total = bytes.length;
            final long start = r[0].isEmpty() ? Math.max(0, total - Long.parseLong(r[1])) : Long.parseLong(r[0]);
            final long end = r[0].isEmpty() || r[1].isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(r[1]));
            if (start > end || start >= total) {
                ex.getResponseHeaders().add("Content-Range", "bytes */" + total);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + total);
            final byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(bytes, (int) start, part, 0, part.length);
            send(ex, 206, type, part);
        } else {
            send(ex, 200, type, bytes);
        }
    }

    // ------------------------------------------------------------------ HTTP helpers

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        final Map<String, String> map = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Form fields of a multipart body into the map; values kept byte for byte (ISO-8859-1). */
    private static void parseMultipart(String type, byte[] body, Map<String, String> into) {
        final String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            final int headerEnd = part.indexOf("\r\n\r\n");
            final int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            final String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            into.put(name, value);
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
