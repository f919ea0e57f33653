/*
 * Stand-in for the podcast's feed server, which can't be reached here: a plain static file server
 * on the JDK's built-in HttpServer, on localhost. It serves the files of one directory (stubs/feed:
 * the RSS feed podcast.xml and its episodes' audio) with a Content-Type by extension, and answers
 * 404 for a file it does not have.
 *
 * Run on its own it serves stubs/feed on port 8089 until it is killed:
 *     java stubs/FeedServer.java [port] [directory]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** A static file server for the stand-in feed on localhost. */
public class FeedServer {

    /** The port the feed resource names: http://localhost:8089/podcast.xml. */
    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;

    private FeedServer(final File dir, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(dir, exchange);
            }
        });
    }

    /** Starts serving the directory's files on localhost at the port. */
    public static FeedServer start(File dir, int port) throws IOException {
        FeedServer feedServer = new FeedServer(dir, port);
        feedServer.server.start();
        return feedServer;
    }

    /** Stops serving at once and frees the port. */
    public void stop() {
        server.stop(0);
    }

    /** The port it serves on, which is the one asked for unless that was 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private static void serve(File dir, HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(dir, path);
            boolean inDir = file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
            if (!inDir || !file.isFile()) {
                byte[] body = ("Not found: " + path + "\n").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(404, body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, file.length());
            OutputStream out = exchange.getResponseBody();
            Files.copy(file.toPath(), out);
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String fileName) {
        if (fileName.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (fileName.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    /** Serves stubs/feed (or the directory given) on port 8089 (or the port given) until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/feed");
        FeedServer feedServer = start(dir, port);
        System.out.println("Serving " + dir.getAbsolutePath() + " at http://localhost:"
                + feedServer.getPort() + "/");
    }
}
