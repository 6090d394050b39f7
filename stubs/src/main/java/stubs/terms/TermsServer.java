/*
 * Stand-in for the web server of the terms of service pages: it listens on 127.0.0.1 at a free port
 * and serves the files of a folder by their names, as HTML; a name that is no file there is not
 * found. The app reaches it through the system property terms.url (TermsAddressManager).
 */
package stubs.terms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class TermsServer {
    private final HttpServer server;
    private final File folder;

    public TermsServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of the folder, ending in a slash. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File page = new File(folder, exchange.getRequestURI().getPath().substring(1));
        boolean found = page.isFile() && page.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(page.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
