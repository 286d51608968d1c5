package com.welvaren.lagurepvblikoffline;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stream server that the bundled remote and live tracks point at
 * (http://localhost:8765): it serves on this machine's loopback address, from files it is given,
 * the remote track's audio file, the live stream, and the live stream's status page
 * (STREAM/7.html: current listeners, status, peak, max, unique listeners, bitrate, song title).
 * Start it by hand with: mvn -q compile exec:java -Dexec.mainClass=com.welvaren.lagurepvblikoffline.StreamServer
 * -Dexec.classpathScope=compile -Dexec.arguments=TRACK_FILE,LIVE_FILE
 */
public final class StreamServer {

    public static final int PORT = 8765;

    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    private static final class Answer {
        final String contentType;
        final byte[] body;
        final boolean stream;

        Answer(final String contentType, final byte[] body, final boolean stream) {
            this.contentType = contentType;
            this.body = body;
            this.stream = stream;
        }
    }

    public StreamServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Answers GET path with the file's bytes and a Content-Length. */
    public StreamServer serveFile(final String path, final String contentType, final File file) throws IOException {
        answers.put(path, new Answer(contentType, Files.readAllBytes(file.toPath()), false));
        return this;
    }

    /** Answers GET path with the file's bytes as a stream of unknown length. */
    public StreamServer serveStream(final String path, final String contentType, final File file) throws IOException {
        answers.put(path, new Answer(contentType, Files.readAllBytes(file.toPath()), true));
        return this;
    }

    /** Answers GET streamPath/7.html with the status line made of these values. */
    public StreamServer serveStatus(final String streamPath, final int listeners, final boolean online,
                                    final int peak, final int max, final int unique, final int bitrate,
                                    final String songTitle) {
        final String line = listeners + "," + (online ? 1 : 0) + "," + peak + "," + max + ","
                + unique + "," + bitrate + "," + songTitle;
        answers.put(streamPath + "/7.html", new Answer("text/html",
                ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8), false));
        return this;
    }

    public StreamServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final Answer answer = answers.get(exchange.getRequestURI().getPath());
        if (answer == null) {
            final byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(200, answer.stream ? 0 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                out.write(answer.body);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Serves TRACK_FILE at /tracks/NAME and LIVE_FILE at /live, with a status page, until killed. */
    public static void main(final String[] args) throws IOException {
        final File track = new File(args[0]);
        new StreamServer(PORT)
                .serveFile("/tracks/" + track.getName(), "audio/wav", track)
                .serveStream("/live", "audio/wav", new File(args[1]))
                .serveStatus("/live", 3, true, 7, 100, 5, 128, "Radio Live")
                .start();
        System.out.println("Serving on http://localhost:" + PORT);
    }
}
