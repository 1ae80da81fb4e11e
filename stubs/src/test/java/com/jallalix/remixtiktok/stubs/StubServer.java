/*
 * Runs a JDK HttpServer on the loopback address with four contexts, handled on daemon threads from
 * a cached pool. start sets the running flag and starts the server; stop clears the flag, stops
 * the server and interrupts the pool's threads, which ends every /stream loop. The folder is read
 * again at each request: /feed.xml lists its MP3 files sorted by name, and /stream loops the first
 * of them. Each /stream client is counted under the server's lock on entry and exit, and /7.html
 * reports these counts. The status field there is 1 only while the server is running and a file
 * exists. The stream's bitrate sets the icy-br header and the pacing: at 128 kbit/s, 4000 bytes
 * are sent every 250 ms. bitrateOf skips an ID3v2 tag and falls back to DEFAULT_BITRATE when the
 * first frame sync it finds is not a usable layer III header.
 */
package com.jallalix.remixtiktok.stubs;

// Stand-in for the outside servers the app talks to: an audio file host (/audio/<name>), a podcast
// feed (/feed.xml, RSS 2.0) and a live stream server (/stream) with its status line (/7.html).
// Written for this project from the app's needs; not rebuilt from any product.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

    public static final int PORT = 8765;

    // Listener capacity reported as maxListeners in /7.html.
    private static final int MAX_LISTENERS = 32;
    // icy-br and pacing (kbit/s) when the stream file's first MP3 frame header cannot be read.
    private static final int DEFAULT_BITRATE = 128;

    private final File audioFolder;
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean running;

    // Listener counts of /stream, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    private StubServer(File audioFolder, int port) throws IOException {
        this.audioFolder = audioFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each /stream request holds its thread, so requests get a thread each.
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = new Thread(r, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/audio/", this::serveAudio);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
    }

    public static StubServer start(File audioFolder, int port) throws IOException {
        final StubServer stub = new StubServer(audioFolder, port);
        stub.running = true;
        stub.server.start();
        return stub;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        final File folder = new File(args.length > 0 ? args[0] : "stubs/audio");
        final StubServer stub = start(folder, PORT);
        System.out.println("StubServer on http://localhost:" + stub.server.getAddress().getPort()
                + "/ serving " + folder.getAbsolutePath());
        // The server's dispatcher thread keeps the JVM running.
    }

    // GET /audio/<name>: a file of the folder, never one outside it.
    private void serveAudio(HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring("/audio/".length());
        final File file = new File(audioFolder, name);
        if (name.isEmpty() || !file.isFile()
                || !audioFolder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            sendNotFound(exchange);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                name.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        final OutputStream out = exchange.getResponseBody();
        try {
            Files.copy(file.toPath(), out);
        } finally {
            exchange.close();
        }
    }

    // GET /feed.xml: RSS 2.0, one item per MP3 file of the folder, built at each request.
    private void serveFeed(HttpExchange exchange) throws IOException {
        final String base = "http://localhost:" + server.getAddress().getPort();
        final StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stub Podcast</title>\n")
                .append("<link>").append(base).append("/</link>\n")
                .append("<description>Episodes served by the local stand-in server</description>\n");
        for (File file : audioFiles()) {
            final String name = file.getName();
            xml.append("<item>\n")
                    .append("<title>").append(escape(name.substring(0, name.length() - 4))).append("</title>\n")
                    .append("<description>").append(escape("Audio file " + name)).append("</description>\n")
                    .append("<enclosure url=\"").append(escape(base + "/audio/" + name))
                    .append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/mpeg\"/>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(exchange, "application/rss+xml; charset=utf-8", xml.toString());
    }

    // GET /stream: the first MP3 file by name, over and over, paced at its bitrate, until the client leaves.
    private void serveStream(HttpExchange exchange) throws IOException {
        final File file = streamFile();
        if (file == null) {
            sendNotFound(exchange);
            return;
        }
        final byte[] data = Files.readAllBytes(file.toPath());
        final int bitrate = bitrateOf(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stub Stream");
        exchange.getResponseHeaders().set("icy-genre", "Test");
        exchange.getResponseHeaders().set("icy-pub", "0");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);

        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        final int chunk = Math.max(1, bitrate * 1000 / 8 / 4); // a quarter second of audio
        final OutputStream out = exchange.getResponseBody();
        try {
            int pos = 0;
            while (running) {
                final int len = Math.min(chunk, data.length - pos);
                out.write(data, pos, len);
                out.flush();
                pos = (pos + len) % data.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // client gone or server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    // GET /7.html: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle
    private void serveStatus(HttpExchange exchange) throws IOException {
        final File file = streamFile();
        final String line;
        synchronized (this) {
            line = currentListeners + "," + (running && file != null ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listenerAddresses.size() + ","
                    + (file != null ? bitrateOf(file) : 0) + "," + (file != null ? file.getName() : "");
        }
        send(exchange, "text/html; charset=utf-8", "<html><body>" + line + "</body></html>");
    }

    // The folder's MP3 files, sorted by name.
    private File[] audioFiles() {
        final File[] files = audioFolder.listFiles();
        if (files == null) {
            return new File[0];
        }
        final File[] mp3 = Arrays.stream(files)
                .filter(f -> f.isFile() && f.getName().toLowerCase().endsWith(".mp3"))
                .toArray(File[]::new);
        Arrays.sort(mp3);
        return mp3;
    }

    private File streamFile() {
        final File[] files = audioFiles();
        return files.length > 0 ? files[0] : null;
    }

    // Bitrate (kbit/s) from the first MPEG audio layer III frame header after any ID3v2 tag.
    private static int bitrateOf(File file) {
        final int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        final int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        final byte[] head = new byte[4096];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            n = in.read(head);
            int start = 0;
            if (n >= 10 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                start = 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | (head[9] & 0x7f));
                in.getChannel().position(start);
                n = in.read(head);
            }
        } catch (IOException e) {
            return DEFAULT_BITRATE;
        }
        for (int i = 0; i + 2 < n; i++) {
            if ((head[i] & 0xff) == 0xff && (head[i + 1] & 0xe0) == 0xe0) {
                final int version = (head[i + 1] >> 3) & 3; // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
                final int layer = (head[i + 1] >> 1) & 3;   // 1 = layer III
                final int index = (head[i + 2] >> 4) & 0x0f;
                if (layer == 1 && version != 1) {
                    final int kbps = version == 3 ? mpeg1[index] : mpeg2[index];
                    return kbps > 0 ? kbps : DEFAULT_BITRATE;
                }
                return DEFAULT_BITRATE;
            }
        }
        return DEFAULT_BITRATE;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendNotFound(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
