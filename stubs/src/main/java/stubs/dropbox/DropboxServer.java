/*
 * Stand-in for the Dropbox servers (Core API version 1: the api, api-content and www hosts in one)
 * that the DropBox plug-in talks to. It listens on 127.0.0.1 at a free port and works on a local
 * folder: OAuth 1.0 (PLAINTEXT) request and access tokens for one registered app key, an authorize
 * page that grants at once for its one user (a plain sign-in stand-in), account info and quota,
 * the delta feed, folder metadata, download with Range, upload, create folder, delete, move, copy
 * and image thumbnails.
 */
package stubs.dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class DropboxServer {
    public static final long UID = 12345;
    public static final String EMAIL = "user@example.com";
    public static final long QUOTA = 2L << 30;
    private static final String[] THUMBNAIL_SIZES = { "xs", "32", "s", "64", "m", "128", "l", "640", "xl", "1024" };
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final File root;
    private final String appKey;
    private final String appSecret;
    private final Map<String, String> requestTokens = new HashMap<>();
    private final Set<String> authorizedRequestTokens = new HashSet<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    /** Paths changed by the API, in order; a delta cursor is an index into this list. */
    private final List<String> changes = new ArrayList<>();
    private HttpServer server;
    private int tokens;

    public DropboxServer(File root, String appKey, String appSecret) {
        this.root = root;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** Returns the base URL, "http://127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user unlinks the app: every access token stops working. */
    public synchronized void revokeTokens() {
        accessTokens.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (path.equals("/1/oauth/authorize")) {
                    authorize(ex, params);
                    return;
                }
                Map<String, String> oauth = oauthHeader(ex);
                if (path.equals("/1/oauth/request_token") && signed(oauth, null)) {
                    String token = "rt" + (++tokens);
                    requestTokens.put(token, "rs" + tokens);
                    send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=rs" + tokens);
                } else if (path.equals("/1/oauth/access_token") && authorizedRequestTokens.remove(oauth.get("oauth_token"))
                        && signed(oauth, requestTokens.remove(oauth.get("oauth_token")))) {
                    String token = "at" + (++tokens);
                    accessTokens.put(token, "as" + tokens);
                    send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=as" + tokens + "&uid=" + UID);
                } else if (!signed(oauth, accessTokens.get(oauth.get("oauth_token")))) {
                    error(ex, 401, "Unauthorized");
                } else {
                    api(ex, path, params);
                }
            }
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        if (!requestTokens.containsKey(token)) {
            error(ex, 400, "unknown request token");
            return;
        }
        authorizedRequestTokens.add(token);
        ex.getResponseHeaders().set("Location", params.getOrDefault("oauth_callback", "/") + "?oauth_token=" + token + "&uid=" + UID);
        ex.sendResponseHeaders(302, -1);
    }

    private void api(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        if (path.equals("/1/account/info")) {
            // The shared figure in quota_info is fixed at 0, where Dropbox reports the bytes the
            // user holds in shared folders.
            send(ex, 200, "application/json", "{\"uid\": " + UID + ", \"display_name\": \"Stand-in User\", \"email\": \"" + EMAIL
                    + "\", \"quota_info\": {\"quota\": " + QUOTA + ", \"normal\": " + used() + ", \"shared\": 0}}");
        } else if (path.equals("/1/delta")) {
            delta(ex, params.get("cursor"));
        } else if (path.startsWith("/1/fileops/")) {
            fileops(ex, path.substring("/1/fileops/".length()), params);
        } else if (path.matches("/1/\\w+/auto(/.*)?")) {
            String call = path.substring(3, path.indexOf("/auto"));
            String target = dropboxPath(path.substring(path.indexOf("/auto") + 5));
            File file = file(target);
            if (call.equals("files_put")) {
                if ("false".equals(params.get("overwrite"))) {
                    for (int n = 1; file.exists(); n++) {
                        file = file(target.replaceFirst("(\\.[^./]*)?$", " (" + n + ")$1"));
                    }
                }
                file.getParentFile().mkdirs();
                Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                changed(pathOf(file));
                send(ex, 200, "application/json", metadata(file, false));
            } else if (!file.exists()) {
                error(ex, 404, "Path '" + target + "' not found");
            } else if (call.equals("metadata")) {
                send(ex, 200, "application/json", metadata(file, !"false".equals(params.get("list"))));
            } else if (call.equals("files") && file.isFile()) {
                download(ex, file);
            } else if (call.equals("thumbnails") && isImage(file)) {
                thumbnail(ex, file, params.getOrDefault("format", "jpeg"), params.getOrDefault("size", "s"));
            } else {
                error(ex, call.equals("thumbnails") ? 415 : 400, "unsupported " + call + " on " + target);
            }
        } else {
            error(ex, 404, "no such call " + path);
        }
    }

    private void fileops(HttpExchange ex, String operation, Map<String, String> params) throws IOException {
        File file = file(dropboxPath(params.getOrDefault(operation.equals("move") || operation.equals("copy") ? "from_path" : "path", "")));
        File to = params.containsKey("to_path") ? file(dropboxPath(params.get("to_path"))) : null;
        if (operation.equals("create_folder")) {
            if (file.exists()) {
                error(ex, 403, "There is already a folder at the given destination");
                return;
            }
            file.mkdirs();
            changed(pathOf(file));
            send(ex, 200, "application/json", metadata(file, false));
        } else if (!file.exists() || file.equals(root)) {
            error(ex, 404, "Path not found");
        } else if (operation.equals("delete")) {
            String deleted = metadata(file, false).replaceFirst("\\}$", ", \"is_deleted\": true}");
            try (Stream<Path> walk = Files.walk(file.toPath())) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
            changed(pathOf(file));
            send(ex, 200, "application/json", deleted);
        } else if ((operation.equals("move") || operation.equals("copy")) && to != null) {
            if (to.exists()) {
                error(ex, 403, "A file already exists at the destination");
                return;
            }
            to.getParentFile().mkdirs();
            if (operation.equals("move")) {
                Files.move(file.toPath(), to.toPath());
                changed(pathOf(file));
            } else {
                try (Stream<Path> walk = Files.walk(file.toPath())) {
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        Files.copy(p, to.toPath().resolve(file.toPath().relativize(p)), StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
            changed(pathOf(to));
            send(ex, 200, "application/json", metadata(to, false));
        } else {
            error(ex, 400, "unknown file operation " + operation);
        }
    }

    /** Without a cursor: every file and folder, with reset. With one: each path changed since (a folder with what it holds), each listed once. */
    private void delta(HttpExchange ex, String cursor) throws IOException {
        Set<File> files = new LinkedHashSet<>();
        Set<String> gone = new LinkedHashSet<>();
        if (cursor == null) {
            files.add(root);
        } else {
            for (String path : changes.subList(Integer.parseInt(cursor), changes.size())) {
                if (file(path).exists()) {
                    files.add(file(path));
                } else {
                    gone.add(path);
                }
            }
        }
        StringBuilder entries = new StringBuilder();
        Set<String> listed = new LinkedHashSet<>();
        for (String path : gone) {
            // Entries keep the path in its own case, where Dropbox's delta gives each entry's
            // first element as the lowercased path.
            entries.append(entries.length() > 0 ? ", " : "").append("[").append(quote(path)).append(", null]");
        }
        for (File top : files) {
            try (Stream<Path> walk = Files.walk(top.toPath())) {
                for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                    if (!p.toFile().equals(root) && listed.add(pathOf(p.toFile()))) {
                        entries.append(entries.length() > 0 ? ", " : "").append("[").append(quote(pathOf(p.toFile()))).append(", ")
                                .append(metadata(p.toFile(), false)).append("]");
                    }
                }
            }
        }
        // has_more is always false and every entry comes in this one reply, where Dropbox's delta
        // can split a long feed over several calls and set has_more to true until the last.
        send(ex, 200, "application/json", "{\"entries\": [" + entries + "], \"reset\": " + (cursor == null) + ", \"cursor\": \""
                + changes.size() + "\", \"has_more\": false}");
    }

    private void download(HttpExchange ex, File file) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean partial = range.matches();
        if (partial) {
            if (range.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(range.group(2)));
            } else {
                start = Long.parseLong(range.group(1));
                end = range.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(range.group(2)));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                error(ex, 416, "Requested range not satisfiable");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", mimeType(file));
        byte[] body = new byte[(int) (end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(body);
        }
        ex.sendResponseHeaders(partial ? 206 : 200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Scales the image to fit the size's box, keeping its proportions. */
    private void thumbnail(HttpExchange ex, File file, String format, String size) throws IOException {
        int box = 64;
        for (int i = 0; i < THUMBNAIL_SIZES.length; i += 2) {
            box = THUMBNAIL_SIZES[i].equals(size) ? Integer.parseInt(THUMBNAIL_SIZES[i + 1]) : box;
        }
        BufferedImage image = ImageIO.read(file);
        double scale = Math.min(1.0, (double) box / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumbnail.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, format.equals("png") ? "png" : "jpeg", out);
        ex.getResponseHeaders().set("Content-Type", "image/" + format);
        ex.sendResponseHeaders(200, out.size());
        ex.getResponseBody().write(out.toByteArray());
    }

    private String metadata(File file, boolean list) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date(file.lastModified()));
        // The metadata has no human-readable "size" or "icon" field, which Dropbox's metadata
        // carries alongside "bytes".
        StringBuilder json = new StringBuilder("{\"path\": ").append(quote(pathOf(file))).append(", \"is_dir\": ").append(file.isDirectory())
                .append(", \"bytes\": ").append(file.isFile() ? file.length() : 0).append(", \"modified\": \"").append(date)
                .append("\", \"rev\": \"").append(Long.toHexString(file.lastModified())).append("\", \"root\": \"dropbox\", \"thumb_exists\": ")
                .append(isImage(file));
        if (file.isFile()) {
            json.append(", \"mime_type\": ").append(quote(mimeType(file)));
        }
        if (list && file.isDirectory()) {
            json.append(", \"contents\": [");
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                json.append(i > 0 ? ", " : "").append(metadata(children[i], false));
            }
            json.append("]");
        }
        return json.append("}").toString();
    }

    private long used() throws IOException {
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    /** Checks the PLAINTEXT signature "appSecret&tokenSecret" (each part URL-encoded). */
    private boolean signed(Map<String, String> oauth, String tokenSecret) {
        String expected = encode(appSecret) + "&" + (tokenSecret == null ? "" : encode(tokenSecret));
        return appKey.equals(oauth.get("oauth_consumer_key")) && expected.equals(oauth.get("oauth_signature"))
                && (tokenSecret == null) == !oauth.containsKey("oauth_token");
    }

    private Map<String, String> oauthHeader(HttpExchange ex) {
        Map<String, String> oauth = new HashMap<>();
        Matcher m = OAUTH_PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            oauth.put(m.group(1), m.group(1).equals("oauth_signature") ? m.group(2) : decode(m.group(2)));
        }
        return oauth;
    }

    /** A path changed on the folder; another client's change is told this way too. */
    public synchronized void changed(String path) {
        changes.add(path);
    }

    /** A path as the API names it: from the folder's top, with a leading "/". */
    private static String dropboxPath(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    private File file(String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.getCanonicalFile().toPath())) {
            throw new IOException("outside the folder: " + path);
        }
        return file;
    }

    private String pathOf(File file) {
        try {
            String path = root.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString().replace(File.separatorChar, '/');
            return "/" + path;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isImage(File file) {
        return file.isFile() && mimeType(file).startsWith("image/");
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private void error(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "application/json", "{\"error\": " + quote(message) + "}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            q.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return q.append('"').toString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
