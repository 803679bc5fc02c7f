/*
 * Stand-in for the ad server: a small HTTP server on 127.0.0.1 that serves one campaign folder
 * and keeps every request it gets. A path ending in "/init" answers with the folder's init.json;
 * any other path answers with the folder's file of that name, or with an empty JSON object
 * (events, trackers, beacons, uploads). In .json files the text %BASE% becomes the server's base
 * URL, so a campaign can point its creatives back at the server.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServer implements HttpHandler {

    /** One request as the server got it. */
    public static class Received {
        public final String method;
        public final String uri;
        public final String body;

        Received(String method, String uri, String body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }

        public String path() {
            int q = uri.indexOf('?');
            return q < 0 ? uri : uri.substring(0, q);
        }

        @Override
        public String toString() {
            return method + " " + uri + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final File mFolder;
    private final List<Received> mReceived = new ArrayList<>();
    private HttpServer mServer;

    public AdServer(File folder) {
        mFolder = folder;
    }

    public AdServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
        return this;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** A copy of the requests received so far, oldest first. */
    public synchronized List<Received> getReceived() {
        return new ArrayList<>(mReceived);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String uri = exchange.getRequestURI().toString();
        Received received = new Received(exchange.getRequestMethod(), uri, body);
        synchronized (this) {
            mReceived.add(received);
        }

        String path = received.path();
        File file = path.endsWith("/init") ? new File(mFolder, "init.json") : new File(mFolder, path);
        byte[] answer = "{}".getBytes("UTF-8");
        if (file.isFile() && file.getCanonicalPath().startsWith(mFolder.getCanonicalPath())) {
            answer = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                answer = new String(answer, "UTF-8").replace("%BASE%", getBaseUrl()).getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
