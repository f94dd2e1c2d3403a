/*
 * Serves one jar file and its metadata over HTTP/1.0 to players' launchers when a dedicated server
 * has started. Startup reads or creates the config, finds the outermost jar of the melnevex mod,
 * hashes it into an Offer, and then either hooks the game port through UpdatePort or opens a
 * socket listener with an accept thread and two worker threads. Both paths build their answers
 * with reply, so the routing is the same in both. The server and pool fields and the UpdatePort
 * hooks are shared state, changed only under the class lock. stop tears down both modes, and start
 * calls it before installing again.
 */
package com.melnevex.core.net;

import com.melnevex.core.MelneVexCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * The server's update offer: {@code GET /melnevex/update.json} answers with the offer's metadata,
 * {@code GET /melnevex/<jar>} with the jar itself.
 *
 * <p>Depending on the config it answers on the game port, through {@link UpdatePort}, or on a
 * port of its own with a plain socket listener.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class UpdateHost {

    /**
     * The file name inside the config directory; config() creates it with defaults when it is
     * absent.
     */
    static final String CONFIG = "melnevex-update-host.properties";

    /**
     * The path prefix an offer is served under; everything else is a 404.
     */
    static final String ROUTE = "/melnevex/";

    private static final String CRLF = "\r\n";

    /**
     * These are set by listen and cleared by stop, so they stay null when the game port is used
     * instead.
     */
    private static ServerSocket server;
    private static ExecutorService pool;

    private UpdateHost() {
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        MinecraftServer minecraft = event.getServer();
        if (!minecraft.isDedicatedServer()) {
            return; // only dedicated servers offer updates
        }
        // A non-numeric port (NumberFormatException) or a failure to read Minecraft's listeners
        // (IllegalStateException) ends up here. It is only logged, and the game server keeps
        // running.
        try {
            start(minecraft);
        } catch (IOException | RuntimeException | LinkageError e) {
            MelneVexCore.LOGGER.warn("Update host not started: {}", e.toString());
        }
    }

    @SubscribeEvent
    static void stopped(ServerStoppedEvent event) {
        stop();
    }

    private static synchronized void start(MinecraftServer minecraft) throws IOException {
        Properties config = config();
        // A missing key means true. Any value other than a case-insensitive "true", for example
        // "yes", turns the host off.
        if (!Boolean.parseBoolean(config.getProperty("enabled", "true"))) {
            MelneVexCore.LOGGER.info("Update host is off (enabled=false in {})", CONFIG);
            return;
        }
        Optional<Path> jar = bundleJar();
        if (jar.isEmpty()) {
            MelneVexCore.LOGGER.info("Update host not started: this server is not running the "
                    + "melnevex bundle jar (a dev run?)");
            return;
        }
        // The offer is built before stop, so an IOException while hashing the jar leaves any
        // running host untouched.
        Offer offer = Offer.of(jar.get());
        stop();
        // "game" in any case selects the game port. Any other value must parse as an int, so
        // "25566" gives a standalone listener on 25566.
        String port = config.getProperty("port", "game").strip();
        if (port.equalsIgnoreCase("game")) {
            int hooked = UpdatePort.install(minecraft, offer);
            // Integer division means 1536000 bytes logs as 1500 KiB. Only the first 12 of the 64
            // hex digits are shown.
            MelneVexCore.LOGGER.info("Update host: players' launchers fetch {} ({} KiB, sha256 {}) "
                            + "on the game port {} ({} listener(s))",
                    offer.file(), offer.size() / 1024, offer.sha256().substring(0, 12),
                    minecraft.getPort(), hooked);
        } else {
            int bound = listen(Integer.parseInt(port), offer);
            MelneVexCore.LOGGER.info("Update host: players' launchers fetch {} ({} KiB, sha256 {}) "
                            + "from its own port {}",
                    offer.file(), offer.size() / 1024, offer.sha256().substring(0, 12), bound);
        }
    }

    /**
     * Binds the standalone listener; {@code 0} takes any free port. Returns the bound port.
     */
    static synchronized int listen(int port, Offer offer) throws IOException {
        ServerSocket socket = new ServerSocket(port);
        // The pool has two threads, so two requests are served at a time and later ones wait in
        // its queue. The threads are daemons, so they never keep the JVM alive.
        ExecutorService workers = Executors.newFixedThreadPool(2,
                runnable -> daemon(runnable, "Hard Hoof update host worker"));
        daemon(() -> accept(socket, workers, offer), "Hard Hoof update host").start();
        server = socket;
        pool = workers;
        return socket.getLocalPort();
    }

    /**
     * Calling this again is harmless because the fields are null-checked and then reset.
     * shutdownNow interrupts the workers, and the UpdatePort hooks are removed whichever mode was
     * active.
     */
    static synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        server = null;
        pool = null;
        UpdatePort.uninstall();
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Closing the socket in stop makes accept throw and ends the loop. The isClosed check keeps
     * that expected exception out of the log.
     */
    private static void accept(ServerSocket socket, ExecutorService workers, Offer offer) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client, offer));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    MelneVexCore.LOGGER.debug("Update host: accept failed: {}", e.toString());
                }
            }
        }
    }

    /**
     * The offer: a jar on disk plus the metadata the player's updater reads.
     */
    record Offer(Path path, String file, long size, String sha256) {

        /**
         * The size and hash are computed once here, while the jar itself is read again from the
         * path on each download.
         */
        static Offer of(Path path) throws IOException {
            return new Offer(path, path.getFileName().toString(), Files.size(path), UpdateHost.sha256(path));
        }

        /**
         * The JSON is built without escaping, which is fine because bundleJar only lets through
         * file names from [A-Za-z0-9._+-]. An example result is
         * {"file":"hardhoof-1.0.jar","size":1234,"sha256":"…"}.
         */
        String json() {
            return "{\"file\":\"" + file + "\",\"size\":" + size + ",\"sha256\":\"" + sha256 + "\"}";
        }
    }

    /**
     * The jar at a request path, if that path names it. Anything else is nothing - the server has
     * no document root.
     */
    static Optional<Path> route(Offer offer, String path) {
        // Only an exact match serves the jar, so a path like /melnevex/../x gets a 404.
        return path.equals(ROUTE + offer.file()) ? Optional.of(offer.path()) : Optional.empty();
    }

    /**
     * An HTTP/1.0 answer: either an in-memory body or a file on disk of the given length.
     */
    record Reply(int code, String reason, String type, byte[] body, Path file, long length) {

        static Reply text(int code, String reason) {
            return new Reply(code, reason, "text/plain", new byte[0], null, 0);
        }

        /**
         * Content-Length comes from length, not body.length, so a file reply announces the jar
         * size while its body array is null.
         */
        byte[] head() {
            return ("HTTP/1.0 " + code + " " + reason + CRLF
                    + "Content-Type: " + type + CRLF
                    + "Content-Length: " + length + CRLF
                    + "Connection: close" + CRLF + CRLF).getBytes(StandardCharsets.US_ASCII);
        }
    }

    /**
     * The answer for one request line - the whole protocol.
     */
    static Reply reply(Offer offer, String requestLine) {
        // A line is split on single spaces, so "GET /melnevex/update.json HTTP/1.1" gives three
        // parts. A null line or a bare "GET" gives 400, and a doubled space leaves an empty path
        // that gets a 404.
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length < 2) {
            return Reply.text(400, "Bad Request");
        }
        // The match is case-sensitive, so "get" or "HEAD" gets 405.
        if (!parts[0].equals("GET")) {
            return Reply.text(405, "Method Not Allowed");
        }
        String path = parts[1];
        // A query string is ignored, so /melnevex/update.json?x=1 serves the metadata.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.equals(ROUTE + "update.json")) {
            byte[] body = offer.json().getBytes(StandardCharsets.UTF_8);
            return new Reply(200, "OK", "application/json", body, null, body.length);
        }
        // The query has already been cut off, so /melnevex/hardhoof-1.0.jar?v=2 still serves the
        // jar.
        if (route(offer, path).isPresent()) {
            return new Reply(200, "OK", "application/java-archive", null, offer.path(), offer.size());
        }
        return Reply.text(404, "Not Found");
    }

    /**
     * The 10 s timeout covers reads only. The try-with-resources closes the socket on every path,
     * including exceptions.
     */
    private static void serve(Socket client, Offer offer) {
        try (client) {
            client.setSoTimeout(10_000); // a connection that stalls must not pin a worker
            InputStream request = client.getInputStream();
            String line = requestLine(request);
            // A null line means end of stream, a blank line or a line longer than 2048 characters.
            // No headers are drained then, and the reply is a 400.
            if (line != null) {
                skipHeaders(request); // drain the head so the close is clean
            }
            Reply reply = reply(offer, line);
            OutputStream out = client.getOutputStream();
            out.write(reply.head());
            if (reply.file() != null) {
                try (InputStream in = Files.newInputStream(reply.file())) {
                    in.transferTo(out);
                }
            } else {
                out.write(reply.body());
            }
            out.flush();
            client.shutdownOutput(); // a FIN the updater reads end-of-file from
        } catch (IOException | RuntimeException e) {
            // One failed request must never down the server.
            MelneVexCore.LOGGER.debug("Update host: a player's request ended early: {}", e.toString());
        }
    }

    /**
     * Reading stops at end of stream, after 8192 bytes, or at the first LF with no non-CR
     * characters since the last LF. For "Host: x\r\n\r\n", the first LF resets lineLength and the
     * second returns. With no headers at all, the first CRLF returns at once.
     */
    static void skipHeaders(InputStream in) throws IOException {
        for (int read = 0, lineLength = 0, c; read < 8192 && (c = in.read()) >= 0; read++) {
            if (c == '\n') {
                if (lineLength == 0) {
                    return;
                }
                lineLength = 0;
            } else if (c != '\r') {
                lineLength++;
            }
        }
    }

    /**
     * Bytes are read one at a time up to LF, CRs are dropped, and each byte becomes one char. The
     * line is null once it passes 2048 characters, and also when it is empty. A stream that ends
     * mid-line gives the partial line.
     */
    static String requestLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
            if (line.length() > 2048) {
                return null;
            }
        }
        return line.length() == 0 ? null : line.toString();
    }

    /**
     * Walking up the discovery parents leads to the outermost file, so a mod nested inside another
     * jar yields the containing jar. A name like hardhoof-1.2.0+mc.jar matches, with 1 to 64
     * version characters.
     */
    private static Optional<Path> bundleJar() {
        ModList mods = ModList.get();
        if (mods == null) {
            return Optional.empty();
        }
        return mods.getModContainerById("melnevex")
                .map(container -> {
                    IModFile file = container.getModInfo().getOwningFile().getFile();
                    while (file.getDiscoveryAttributes().parent() != null) {
                        file = file.getDiscoveryAttributes().parent();
                    }
                    return file.getFilePath();
                })
                .filter(path -> Files.isRegularFile(path)
                        // Only a plain bundle file name is ever offered.
                        && path.getFileName().toString().matches("hardhoof-[A-Za-z0-9._+-]{1,64}\\.jar"));
    }

    /**
     * When the file is created, the Properties returned are empty, so the getProperty fallbacks
     * give enabled=true and port=game.
     */
    private static Properties config() throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve(CONFIG);
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        } else {
            Files.createDirectories(file.getParent());
            Files.writeString(file, """
                    # Serves this server's Hard Hoof jar to players' launchers (see docs/lan-server.md).
                    # port=game answers on the game's own port, so the one port you forward is enough.
                    # A number gives the update host a port of its own (open that TCP port too).
                    enabled=true
                    port=game
                    """);
        }
        return properties;
    }

    /**
     * The whole file streams through the digest into a null sink, and the result is 64 lowercase
     * hex digits.
     */
    static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is in every JVM
        }
    }
}
