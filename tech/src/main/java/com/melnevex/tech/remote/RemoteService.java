package com.melnevex.tech.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Remote;
import com.melnevex.tech.computer.kernel.RemoteHub;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.outernet.OuternetConfig;
import com.melnevex.tech.remote.wire.Ida;
import com.melnevex.tech.remote.wire.LinkKeys;
import com.melnevex.tech.remote.wire.Wire;
import com.melnevex.tech.remote.wire.WireException;
import com.melnevex.tech.remote.wire.WireValues;
import com.mojang.logging.LogUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The server's remote port: the WebSocket listener, the pairing codes, and the routing between
 * apps and computers.
 *
 * Threads. Netty threads move bytes and throttle; everything else runs on the server thread,
 * through {@link World#execute}. Arrivals pass between the two through one queue guarded by one
 * flag, so the server thread empties a bounded number at a time: a flood queues up and waits
 * instead of arriving all at once. Each connection's backlog is capped, and the whole server's
 * pending bytes besides.
 *
 * Every message a machine sends toward a client carries the client's own channel number, set
 * here whatever the machine wrote.
 */
public final class RemoteService implements RemoteHub {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Seconds without a byte before a connection is dropped. */
    static final int IDLE_SECONDS = 90;
    /** Wrong pairing codes the whole server takes a minute. */
    static final int WRONG_CODES_A_MINUTE = 60;
    /** Wrong codes and tokens one address may send a minute. */
    static final int WRONG_A_MINUTE_PER_ADDRESS = 10;
    /** Pairing codes waiting at once, the issuance cap per player besides. */
    static final int MAX_CODES = 256;
    static final int MAX_CODES_PER_PLAYER = 4;
    /** Arrivals handled in one drain, leaving the rest queued. */
    static final int DRAIN = 20_000;
    static final int CONNECTS_A_MINUTE_PER_ADDRESS = 60;
    /** Connections held before they log in, each address and altogether. */
    static final int MAX_UNAUTHED_PER_ADDRESS = 8;
    static final int MAX_UNAUTHED = 64;
    /** Refusal notices written at once; the excess is dropped silently. */
    static final int MAX_REFUSING = 16;
    /** The per-connection request budget. data, key and typed are the traffic a channel exists
     * for and never spend it. */
    static final int REQUESTS_PER_SECOND = 20;
    /** At most one question from a player every three seconds; a company question stays open
     * five minutes. */
    static final long ASK_EVERY_MILLIS = 3_000;
    static final int ASK_MINUTES = 5;
    /** Bytes received from all connections but not yet handled. */
    static final long MAX_PENDING_TOTAL = 64L * 1024 * 1024;
    /** The cap on {@link #queuedTotal} across all connections. */
    static final long MAX_QUEUED_TOTAL = 128L * 1024 * 1024;

    /** What the service needs of the running server. */
    public interface World {
        /** Run a task on the server thread. */
        void execute(Runnable task);

        /** The calling thread is the server thread. */
        boolean serverThread();

        /** The machine's kernel, or null. */
        @Nullable Kernel kernel(String machineKey, boolean build);

        /** The machine behind {@code machineKey} is gone for good. */
        boolean gone(String machineKey);

        /** Why the player may not reach any machine at all, or {@code null}. */
        @Nullable WireException refusal(UUID player, String name);

        /** The player stands at that machine, now. */
        boolean atMachine(UUID player, String machineKey);

        /** That player is on this server, now. */
        boolean online(UUID player);

        /** Show the in-game pairing notice with this code. */
        void showCode(UUID player, String machineLabel, String code, int minutes);

        /** Ask, in game, whether a remote terminal may keep this company name. */
        void askCompany(UUID player, String machineLabel, String company, String id);

        /** The message of the day sent on login. */
        String motd();

        String minecraft();
    }

    /** An open channel: one connection's to one machine. */
    public record Route(
            RemoteConnection conn,
            int clientCh,
            String machineKey,
            int kernelCh,
            String ida
    ) {
    }

    /** A pairing code waiting to be used. */
    private record Pending(UUID player, String name, @Nullable String machineKey, long expires) {
    }

    /** One company-name question, waiting for that player's answer. */
    private record Ask(UUID player, String company, long expires) {
    }

    /** An inbound message on its way to the server thread. {@code msg} is null when the
     * receive side is done with the connection: close after everything before it. */
    private record Arrival(RemoteConnection conn, @Nullable JsonObject msg, int bytes) {
    }

    /** One address's admission budget. */
    private static final class Address {
        long window;
        int connects;
        /** Connections from it not logged in yet. */
        int unauthed;
        long wrongWindow;
        int wrong;
    }

    private final World world;
    private final RemoteDirectory directory;

    private final String serverName;
    private final String modVersion;
    private final KeyPair keys;
    /** This server's key fingerprint, worked out once. */
    private final String fingerprint;

    private final SecureRandom random = new SecureRandom();
    /** Every admitted connection; read from Netty and server threads. */
    final Set<RemoteConnection> connections = ConcurrentHashMap.newKeySet();
    /** Open channels by machine key and kernel channel. */
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Open channels, counted apart from {@link #routes}. */
    private final AtomicInteger channelCount = new AtomicInteger();

    private final ConcurrentLinkedQueue<Arrival> inbound = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean drainQueued = new AtomicBoolean();
    private final Map<String, Pending> codes = new ConcurrentHashMap<>();
    /** Company-name questions waiting for a click, one per player. */
    private final Map<String, Ask> asks = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastAsked = new ConcurrentHashMap<>();
    /** Admission budgets by address; guarded by its own lock. */
    private final Map<String, Address> addresses = new HashMap<>();
    private int unauthed;
    /** Notices being written: capped, so the refusals stay cheap. */
    private int refusing;
    final AtomicLong pendingTotal = new AtomicLong();
    final AtomicLong queuedTotal = new AtomicLong();

    private long wrongWindow;
    private int wrongCodes;

    /** The host name to show players; empty when unset. */
    private volatile String publicHost = "";
    /** The port actually held from the requested one; -1 while closed. */
    private volatile int port = -1;

    private @Nullable EventLoopGroup group;
    private @Nullable Channel server;

    /** What the listener needs of the config, replaceable. */
    BooleanSupplier remoteEnabled = () -> OuternetConfig.get(OuternetConfig.REMOTE_ENABLED);
    IntSupplier maxConnections = () -> OuternetConfig.get(OuternetConfig.MAX_CONNECTIONS);
    /** The refusal reason that means: close without a word. */
    static final String DROP = "";

    public RemoteService(World world, RemoteDirectory directory, String serverName, String modVersion) {
        this.world = world;
        this.directory = directory;
        this.serverName = serverName;
        this.modVersion = modVersion;
        this.keys = directory.keys();
        this.fingerprint = LinkKeys.fingerprint(LinkKeys.raw(keys.getPublic()));
    }

    public RemoteDirectory directory() {
        return directory;
    }

    KeyPair keys() {
        return keys;
    }

    String serverName() {
        return serverName;
    }

    String modVersion() {
        return modVersion;
    }

    public String fingerprint() {
        return fingerprint;
    }

    public int port() {
        return port;
    }

    public String publicHost() {
        return publicHost;
    }

    public void publicHost(String host) {
        // Null is kept as empty, the value meaning unset.
        this.publicHost = host == null ? "" : host.trim();
    }

    public int channels() {
        return channelCount.get();
    }

    public boolean enabled() {
        // Both a held port and the config switch are needed; stop() sets the port to -1 first so
        // this goes false before anything closes.
        return port > 0 && remoteEnabled.getAsBoolean();
    }

    /** Bind on the first free port of the ten from {@code firstPort}; returns the port, or -1. */
    public int start(String bind, int firstPort) {
        group = new MultiThreadIoEventLoopGroup(
                2,
                r -> {
                    Thread t = new Thread(r, "Hard Hoof remote port IO");
                    t.setDaemon(true);
                    return t;
                },
                NioIoHandler.newFactory()
        );
        Exception last = null;
        // With firstPort 0 the loop runs once and the OS picks a free port; otherwise ten tries,
        // e.g. 25560 through 25569, clipped at 65535.
        int lastPort = firstPort == 0 ? 0 : Math.min(65535, firstPort + 9);
        for (int p = firstPort; p <= lastPort; p++) {
            try {
                server = new ServerBootstrap()
                        .group(group)
                        .channel(NioServerSocketChannel.class)
                        .childOption(ChannelOption.TCP_NODELAY, true)
                        // Writable again only below 1 MiB queued, back unwritable above 4.
                        .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(1 << 20, 4 << 20))
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) {
                                pipeline(ch);
                            }
                        })
                        .bind(bind, p)
                        .syncUninterruptibly()
                        .channel();
                this.port = ((InetSocketAddress) server.localAddress()).getPort();
                return this.port;
            } catch (Exception e) {
                last = e;
            }
        }
        // No throw: the server runs on without remote access.
        LOGGER.warn("Remote port: nothing free on {} from port {} to {}; remote access is closed until the server restarts ({})",
                bind, firstPort, lastPort, last == null ? "?" : last.getMessage());
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        group = null;
        return -1;
    }

    /** Each connection's handlers, from raw bytes to WebSocket messages. */
    private void pipeline(SocketChannel ch) {
        RemoteConnection c = new RemoteConnection(this, ch);
        ch.pipeline().addLast(c.preLogin())
                .addLast(new IdleStateHandler(IDLE_SECONDS, 0, 0))
                .addLast(new HttpServerCodec(4096, 8192, 8192))
                .addLast(new HttpObjectAggregator(8192))
                .addLast(new WebSocketServerProtocolHandler(
                        WebSocketServerProtocolConfig.newBuilder()
                        .websocketPath("/ida")
                        .subprotocols("hhida.1")
                                .checkStartsWith(false)
                                .maxFramePayloadLength(1 << 20)
                                .allowExtensions(false)
                                .handshakeTimeoutMillis(10_000)
                                .build()))
                .addLast(new WebSocketFrameAggregator(1 << 20))
                .addLast(c);
    }

    public void stop() {
        // Cleared first so new pairings, logins and opens are refused while the listener shuts
        // down.
        port = -1;
        if (server != null) {
            server.close().syncUninterruptibly();
        }
        for (RemoteConnection c : connections) {
            c.netty.close();
        }
        if (group != null) {
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS);
        }
        server = null;
        group = null;
        connections.clear();
        routes.clear();
        channelCount.set(0);
    }

    // --- Admission (Netty threads) --------------------------------------------------------

    /** @return a reason to refuse, {@link #DROP} for a silent drop, or null to admit. */
    @Nullable String admit(RemoteConnection c) {
        synchronized (addresses) {
            long now = System.currentTimeMillis();
            Address a = address(c.address, now);
            // A fixed one-minute window, restarted by the first connect after it lapses; the 61st
            // connect within it drops silently.
            if (now - a.window > 60_000) {
                a.window = now;
                a.connects = 0;
            }
            if (++a.connects > CONNECTS_A_MINUTE_PER_ADDRESS) {
                return DROP;
            }
            String no = null;
            int max = maxConnections.getAsInt();
            if (!remoteEnabled.getAsBoolean()) {
                no = "remote access is off on this server";
            } else if (connections.size() >= max) {
                no = "the server is full (" + max + " remote connections): try again later";
            } else if (a.unauthed >= MAX_UNAUTHED_PER_ADDRESS || unauthed >= MAX_UNAUTHED) {
                no = "too many connections are logging in at once: try again in a minute";
            }
            if (no != null) {
                // Refusal notices cost a write each; past MAX_REFUSING in flight the refusal drops
                // silently instead. Each counted refusal must be undone by released(c, true).
                if (refusing >= MAX_REFUSING) {
                    return DROP;
                }
                refusing++;
                return no;
            }
            // Admitted connections count as logging in until loggedIn or released; c.logging makes
            // that undo happen once only.
            connections.add(c);
            c.logging = true;
            a.unauthed++;
            unauthed++;
            return null;
        }
    }

    /** The connection has logged in or left: it no longer counts as logging in. */
    void loggedIn(RemoteConnection c) {
        synchronized (addresses) {
            if (!c.logging) {
                return;
            }
            c.logging = false;
            Address a = addresses.get(c.address);
            if (a != null && a.unauthed > 0) {
                a.unauthed--;
            }
            if (unauthed > 0) {
                unauthed--;
            }
        }
    }

    /** Undo {@link #admit}, whichever way the connection was refused or lost. */
    void released(RemoteConnection c, boolean refused) {
        synchronized (addresses) {
            // Refused and lost connections unwind different counters: a refusal held a notice
            // slot, an admitted one held a logging-in slot.
            if (refused && refusing > 0) {
                refusing--;
            }
            if (!refused) {
                loggedIn(c);
            }
        }
    }

    /** A frame may be counted and queued, or turned away before another is held. */
    boolean pendingRoom(int bytes) {
        // Add first, then take back on overflow: two frames racing can never both slip past the
        // cap, though one may be refused while the other is briefly counted.
        if (pendingTotal.addAndGet(bytes) <= MAX_PENDING_TOTAL) {
            return true;
        }
        pendingTotal.addAndGet(-bytes);
        return false;
    }

    private Address address(String ip, long now) {
        // Past 4096 addresses, idle entries are swept: none logging in, and both windows over a
        // minute old, so no live budget is reset early.
        if (addresses.size() > 4096) {
            addresses.values()
                    .removeIf(x -> x.unauthed == 0 && now - x.window > 60_000 && now - x.wrongWindow > 60_000);
        }
        return addresses.computeIfAbsent(ip, k -> new Address());
    }

    /** Refuse an address that sent too many wrong codes or tokens this minute. */
    private void checkWrongFrom(RemoteConnection c) {
        synchronized (addresses) {
            Address a = address(c.address, System.currentTimeMillis());
            // Only refuses inside the current window; the window itself is restarted by wrongFrom.
            if (System.currentTimeMillis() - a.wrongWindow <= 60_000 && a.wrong >= WRONG_A_MINUTE_PER_ADDRESS) {
                throw new WireException("limit", "too many wrong codes or tokens from your address: try again in a minute");
            }
        }
    }

    private void wrongFrom(RemoteConnection c) {
        synchronized (addresses) {
            long now = System.currentTimeMillis();
            Address a = address(c.address, now);
            if (now - a.wrongWindow > 60_000) {
                a.wrongWindow = now;
                a.wrong = 0;
            }
            a.wrong++;
        }
    }

    /** Netty thread -> server thread. Pile order is the reading order. */
    void arrive(RemoteConnection c, @Nullable JsonObject msg, int bytes) {
        inbound.add(new Arrival(c, msg, bytes));
        if (drainQueued.compareAndSet(false, true)) {
            world.execute(this::drain);
        }
    }

    /** Server thread. Bounded: a queue that cannot be cleared in one turn waits for the next. */
    public void drain() {
        // The flag is cleared before polling, so an arrival added during this drain either gets
        // polled here or schedules a fresh drain; clearing it after the loop could strand an
        // arrival with nobody scheduled.
        drainQueued.set(false);
        for (int n = 0; n < DRAIN; n++) {
            Arrival a = inbound.poll();
            if (a == null) {
                break;
            }
            // The byte counts are released as the arrival is taken, even if the connection has
            // closed or handling throws, so pendingTotal never keeps bytes for messages nobody
            // will handle.
            a.conn.pending.addAndGet(-a.bytes);
            pendingTotal.addAndGet(-a.bytes);
            try {
                // A null message closes the connection only after every message queued before it
                // has been handled, since the queue keeps arrival order.
                if (a.msg == null) {
                    gone(a.conn);
                } else if (a.conn.open()) {
                    handleOne(a.conn, a.msg);
                }
            } catch (RuntimeException e) {
                LOGGER.warn("Remote port: a message from {} could not be handled", a.conn.address, e);
            }
        }
        // Anything left past DRAIN arrivals goes to a later task instead of looping on, so the
        // server thread keeps its other work going under a flood.
        if (!inbound.isEmpty() && drainQueued.compareAndSet(false, true)) {
            world.execute(this::drain);
        }
    }

    private void handleOne(RemoteConnection c, JsonObject m) {
        String type = Wire.type(m);
        if (type.length() > 24) {
            type = type.substring(0, 24);
        }
        try {
            handle(c, type, m);
        } catch (WireException e) {
            // Little in an answer comes from the message: the channel number, the type cut to
            // 24 characters, and the id of a data message.
            c.send(error(type, m, e.code(), e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.warn("Remote port: a {} from {} failed", printable(type, 24), c.address, e);
            c.send(error(type, m, "bad_request", "the server could not do that"));
        }
    }

    /** An error that names its channel, and a data message's id, when the message carried them. */
    static JsonObject error(String type, JsonObject m, String code, String message) {
        JsonObject error = Wire.error(type, code, message);
        if (m.get("ch") instanceof JsonPrimitive ch && ch.isNumber()) {
            error.add("ch", ch);
        }
        if (type.equals("data")
                && m.get("d") instanceof JsonObject d
                && d.get("id") instanceof JsonPrimitive id
                && (id.isNumber() || id.isString() && id.getAsString().length() <= 64)) {
            error.add("id", id);
        }
        return error;
    }

    private void handle(RemoteConnection c, String type, JsonObject m) {
        // The rate limit spends on asking, never on feeding a channel that exists to be fed.
        if (!type.equals("data") && !type.equals("key") && !type.equals("typed")
                && !c.request(System.nanoTime())) {
            throw new WireException("limit", "slow down: at most " + REQUESTS_PER_SECOND
                    + " requests a second besides data and typing");
        }
        if (type.equals("pair")) {
            pairWith(c, m);
            return;
        }
        if (type.equals("auth")) {
            auth(c, m);
            return;
        }
        // Everything below needs a login; pair and auth above are the ways in.
        UUID player = c.player;
        if (player == null) {
            throw new WireException("bad_request", "log in first: auth with your token, or pair with a code");
        }
        switch (type) {
            case "machines" -> c.send(Wire.msg("machines", "list", machines(player)));
            case "open" -> open(c, player, m);
            case "data" -> {
                Route r = route(c, m);
                Object value = WireValues.fromJson(m.get("d"));
                // A channel whose computer is gone answers "closed" instead.
                Kernel k = live(r);
                // A false from the kernel means its queue is full; the client is told to resend
                // instead of the value vanishing.
                if (k != null && !k.remote().data(r.kernelCh(), value)) {
                    throw new WireException("limit", "the computer is busy: send that again in a moment");
                }
            }
            case "key" -> {
                Route r = route(c, m);
                String name = text(m, "name", 12).toLowerCase(Locale.ROOT);
                if (!name.matches("[a-z0-9]+")) {
                    throw new WireException("bad_request", "not a key name: " + printable(name, 12));
                }
                int mods = integer(m, "mods", 0, 7, 0);
                Kernel k = live(r);
                if (k != null && !k.remote().key(r.kernelCh(), name, mods)) {
                    throw new WireException("limit", "the computer is busy: that key was dropped");
                }
            }
            case "typed" -> {
                Route r = route(c, m);
                String text = text(m, "text", 480);
                Kernel k = live(r);
                // Empty typing is accepted and sent nowhere.
                if (k != null && !text.isEmpty() && !k.remote().typed(r.kernelCh(), text)) {
                    throw new WireException("limit", "the computer is busy: that typing was dropped");
                }
            }
            case "close" -> {
                Route r = route(c, m);
                unroute(r);
                // The client is told before the kernel, and the route is gone first, so nothing
                // the kernel sends back on that channel reaches the client.
                c.send(Wire.msg("closed", "ch", r.clientCh(), "reason", "closed"));
                Kernel k = world.kernel(r.machineKey(), true);
                if (k != null) {
                    k.remote().closed(r.kernelCh(), "closed by " + c.playerName);
                }
            }
            case "forget" -> {
                String ida = Ida.normalize(text(m, "ida", 32));
                if (ida != null) {
                    directory.forget(player, ida);
                }
            }
            case "tokens" -> c.send(tokens(player));
            case "revoke" -> {
                String id = text(m, "id", 16);
                List<String> ended = directory.revoke(player, id);
                if (ended.isEmpty()) {
                    throw new WireException("bad_request", "you have no token " + printable(id, 16));
                }
                c.send(tokens(player));
                endTokens(ended);
            }
            default ->
                    throw new WireException("bad_request", "no such message: " + printable(type, 24));
        }
    }

    // --- Pairing and logins --------------------------------------------------------------

    private void pairWith(RemoteConnection c, JsonObject m) {
        if (!enabled()) {
            throw new WireException("disabled", "remote access is off on this server");
        }
        checkWrongFrom(c);
        long now = System.currentTimeMillis();
        // The server-wide wrong-code budget is read and written without a lock; it runs on the
        // server thread through drain.
        if (now - wrongWindow > 60_000) {
            wrongWindow = now;
            wrongCodes = 0;
        }
        if (wrongCodes >= WRONG_CODES_A_MINUTE) {
            throw new WireException("limit", "too many wrong codes on this server: try again in a minute");
        }
        String code = Ida.normalize(text(m, "code", 32));
        String label = label(m, c);
        Pending p = code == null ? null : codes.get(code);
        // A missing code and an expired one get the same answer and both spend the budgets.
        // Expired codes stay in the map until code() sweeps them.
        if (p == null || p.expires() < now) {
            wrongCodes++;
            wrongFrom(c);
            throw wrong(c, "bad_code", "that code is wrong or has run out: make a new one with  remote pair  at a computer");
        }
        // Policy and the per-player connection limit are checked before the code is spent, so a
        // refused player keeps the code for another try.
        refuse(c, p.player(), p.name());
        // Gone only to whoever took it, who has paired:
        if (!codes.remove(code, p)) {
            throw wrong(c, "bad_code", "that code was just used");
        }
        String token = token();
        directory.addToken(hash(token), p.player(), p.name(), label, now);
        login(c, p.player(), p.name(), hash(token));
        // A code made at a computer remembers that computer for the player.
        if (p.machineKey() != null) {
            String ida = ida(p.machineKey());
            if (ida != null) {
                directory.remember(p.player(), ida);
            }
        }
        LOGGER.info("Remote port: {} paired \"{}\" from {}", p.name(), label, c.address);
        c.send(Wire.msg("paired", "token", token, "player", player(p.player(), p.name())));
    }

    private static String label(JsonObject m, RemoteConnection c) {
        String s = m.get("label") instanceof JsonPrimitive p && p.isString() ? p.getAsString() : c.client;
        s = printable(s, 64);
        return s.isEmpty() ? "Hard Hoof Studio" : s;
    }

    private void auth(RemoteConnection c, JsonObject m) {
        if (!enabled()) {
            throw new WireException("disabled", "remote access is off on this server");
        }
        checkWrongFrom(c);
        // Tokens are looked up by hash only, so the lookup works whatever the token was; a
        // 128-character cap bounds the hashing.
        String hash = hash(text(m, "token", 128));
        RemoteDirectory.Token t = directory.token(hash);
        UUID player = null;
        try {
            // An unreadable player id in a stored token counts as an unknown token.
            if (t != null) {
                player = t.uuid();
            }
        } catch (IllegalArgumentException e) {
            t = null;
        }
        if (t == null || player == null) {
            wrongFrom(c);
            throw wrong(c, "bad_token", "this token is not known here (revoked, or from another server): pair again");
        }
        refuse(c, player, t.name());
        directory.touch(hash, System.currentTimeMillis());
        login(c, player, t.name(), hash);
        JsonObject server = new JsonObject();
        server.addProperty("name", serverName);
        server.addProperty("motd", world.motd());
        server.addProperty("version", modVersion);
        server.addProperty("minecraft", world.minecraft());
        c.send(Wire.msg("welcome",
                "player", player(player, t.name()),
                "server", server,
                "machines", machines(player)));
    }

    private void login(RemoteConnection c, UUID player, String name, String tokenHash) {
        c.login(player, name, tokenHash);
        loggedIn(c);
    }

    private static WireException wrong(RemoteConnection c, String code, String message) {
        // Five wrong from one connection end it.
        if (++c.wrong >= 5) {
            c.fail(code, message);
        }
        return new WireException(code, message);
    }

    /** Throw when the server's policy or the per-player connection limit refuses the player. */
    private void refuse(RemoteConnection c, UUID player, String name) {
        WireException no = world.refusal(player, name);
        if (no != null) {
            throw no;
        }
        int mine = 0;
        for (RemoteConnection other : connections) {
            if (other != c && player.equals(other.player) && other.open()) {
                mine++;
            }
        }
        int max = OuternetConfig.get(OuternetConfig.MAX_CONNECTIONS_PER_PLAYER);
        if (mine >= max) {
            throw new WireException("limit", "you have " + max + " connections open already");
        }
    }

    // --- Channels ------------------------------------------------------------------------

    private void open(RemoteConnection c, UUID player, JsonObject m) {
        if (!enabled()) {
            throw new WireException("disabled", "remote access is off on this server");
        }
        // A fallback of -1 is below lo, so a missing ch is an error rather than a default.
        int ch = integer(m, "ch", 1, 65535, -1);
        if (c.channels.containsKey(ch)) {
            throw new WireException("bad_request", "channel " + ch + " is open already");
        }
        int max = OuternetConfig.get(OuternetConfig.MAX_CHANNELS_PER_CONNECTION);
        if (c.channels.size() >= max) {
            throw new WireException("limit", "a connection holds at most " + max + " channels");
        }
        // The policy, before anything is resolved.
        WireException no = world.refusal(player, c.playerName);
        if (no != null) {
            throw no;
        }
        String typed = text(m, "ida", 32);
        String ida = Ida.normalize(typed);
        String key = ida == null ? null : directory.machineOf(ida);
        if (key == null) {
            throw new WireException("no_machine", "no computer has the address " + printable(typed, 32));
        }
        Kernel k = world.kernel(key, true);
        if (k == null) {
            // Off is not gone: only a machine that is gone loses its address.
            if (world.gone(key)) {
                directory.drop(ida);
                throw new WireException("no_machine", "the computer " + ida + " is gone");
            }
            throw new WireException("offline", "the computer " + ida + " is not running");
        }
        int kch;
        try {
            kch = k.remote().open(c.playerName, player);
        } catch (Remote.Refused r) {
            throw new WireException(r.code(), r.getMessage());
        }
        Route route = new Route(c, ch, key, kch, ida);
        // Routes are entered only after the kernel granted the channel, so a refusal leaves
        // nothing to undo.
        routes.put(routeKey(key, kch), route);
        c.channels.put(ch, route);
        channelCount.incrementAndGet();
        // Opening a computer remembers it for the player.
        directory.remember(player, ida);
        c.send(Wire.msg("opened", "ch", ch, "ida", ida, "name", k.remote().name(), "kind", k.machine().kind()));
    }

    private void gone(RemoteConnection c) {
        connections.remove(c);
        // Copied first, since unroute removes from the map being walked.
        for (Route r : List.copyOf(c.channels.values())) {
            unroute(r);
            Kernel k = world.kernel(r.machineKey(), true);
            if (k != null) {
                k.remote().closed(r.kernelCh(), "the connection was lost");
            }
        }
    }

    private Route route(RemoteConnection c, JsonObject m) {
        int ch = integer(m, "ch", 1, 65535, -1);
        Route r = c.channels.get(ch);
        if (r == null) {
            throw new WireException("bad_request", "channel " + ch + " is not open");
        }
        return r;
    }

    /** The channel's machine, or null once {@code closed} has gone to the client. */
    private @Nullable Kernel live(Route r) {
        Kernel k = world.kernel(r.machineKey(), true);
        // A route whose kernel channel has ended is torn down here, and the client told, instead
        // of the message going nowhere.
        if (k != null && k.remote().has(r.kernelCh())) {
            return k;
        }
        unroute(r);
        r.conn().send(Wire.msg("closed", "ch", r.clientCh(), "reason",
                k == null ? "the computer is gone" : "the channel ended"));
        return null;
    }

    private void unroute(Route r) {
        // Removing by key and value together keeps a second unroute, or a route that reused the
        // key, from decrementing the count twice.
        if (routes.remove(routeKey(r.machineKey(), r.kernelCh()), r)) {
            channelCount.decrementAndGet();
        }
        // Same pairing on the client side: only this route is removed, never a newer one on that
        // channel number.
        r.conn().channels.remove(r.clientCh(), r);
    }

    private static String routeKey(String machineKey, int kernelCh) {
        return machineKey + '|' + kernelCh;
    }

    // --- Answers --------------------------------------------------------------------------

    private JsonArray machines(UUID player) {
        JsonArray list = new JsonArray();
        for (String ida : directory.machines(player)) {
            String key = directory.machineOf(ida);
            // An address no longer tied to a machine is forgotten for the player while listing; a
            // gone machine drops the address for everyone.
            if (key == null) {
                directory.forget(player, ida);
                continue;
            }
            // build false: listing does not load a machine, so an unloaded one is shown with empty
            // name and kind and offline.
            Kernel k = world.kernel(key, false);
            if (k == null && world.gone(key)) {
                directory.drop(ida);
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("ida", ida);
            o.addProperty("name", k == null ? "" : k.remote().name());
            o.addProperty("kind", k == null ? "" : k.machine().kind());
            // The key starts with the dimension, before the '@'.
            int at = key.indexOf('@');
            o.addProperty("dimension", at < 0 ? "" : key.substring(0, at));
            o.addProperty("online", k != null && k.state() == Kernel.State.RUNNING);
            o.addProperty("dish", k != null && k.state() == Kernel.State.RUNNING && k.remote().dish());
            list.add(o);
        }
        return list;
    }

    private JsonObject tokens(UUID player) {
        JsonArray list = new JsonArray();
        for (RemoteDirectory.Held h : directory.held(player)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", h.id());
            o.addProperty("label", h.token().label());
            o.addProperty("created", h.token().created());
            o.addProperty("used", h.token().used());
            list.add(o);
        }
        return Wire.msg("tokens", "list", list);
    }

    private static JsonObject player(UUID uuid, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("uuid", uuid.toString());
        return o;
    }

    private String token() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The server stores the token's hash and nothing else. 256 random bits need no
     * stretching. */
    static String hash(String token) {
        return HexFormat.of().formatHex(LinkKeys.sha256(token.getBytes(StandardCharsets.UTF_8)));
    }

    // --- Reading what a client sent ----------------------------------------------------

    private static String text(JsonObject m, String k, int max) {
        JsonElement e = m.get(k);
        if (e instanceof JsonPrimitive p && p.isString()) {
            String s = p.getAsString();
            if (s.length() > max) {
                throw new WireException("bad_request", k + " is longer than " + max + " characters");
            }
            return s;
        }
        throw new WireException("bad_request", k + " must be text");
    }

    private static int integer(JsonObject m, String k, int lo, int hi, int fallback) {
        JsonElement e = m.get(k);
        // A missing field takes the fallback only when the fallback lies in range; -1 marks the
        // field as required.
        if (e == null && fallback >= lo) {
            return fallback;
        }
        if (e instanceof JsonPrimitive p && p.isNumber()) {
            double d = p.getAsDouble();
            // Whole numbers only: 3.5 is refused, 3.0 is taken as 3. Range is checked on the
            // double, so the cast cannot overflow.
            if (d != Math.floor(d) || d < lo || d > hi) {
                throw new WireException("bad_request", k + " must be a whole number from " + lo + " to " + hi);
            }
            return (int) d;
        }
        throw new WireException("bad_request", k + " must be a number");
    }

    /** Text safe to show: no control, format or zero-width character, no Minecraft colour
     * code, and no half of a surrogate pair at the end; at most {@code max} characters,
     * stripped. */
    public static String printable(@Nullable String s, int max) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(s.length(), max));
        for (int i = 0; i < s.length() && out.length() < max; i++) {
            char ch = s.charAt(i);
            // A trailing section sign also skips past the end, ending the loop.
            if (ch == '§') {
                // A section sign starts a colour code: skip it and the next character.
                i++;
                continue;
            }
            if (ch >= 0x20 && (ch < 0x7F || ch >= 0xA0)
                    && ch != '\u2028' && ch != '\u2029'
                    && (ch < 0x200B || ch > 0x200F)
                    && (ch < 0x202A || ch > 0x202E)
                    && (ch < 0x2066 || ch > 0x2069)
                    && ch != 0xFEFF) {
                out.append(ch);
            }
        }
        // The cut at max may split a surrogate pair; the lone high half is dropped.
        if (!out.isEmpty() && Character.isHighSurrogate(out.charAt(out.length() - 1))) {
            out.setLength(out.length() - 1);
        }
        // Stripping after the cut can leave fewer than max characters.
        return out.toString().strip();
    }

    // --- RemoteHub --------------------------------------------------------------------------

    @Override
    public @Nullable String ida(String machineKey) {
        // Keys without '@' have no dimension part and are never looked up.
        return machineKey.indexOf('@') < 0 ? null : directory.idaFor(machineKey);
    }

    @Override
    public Where where() {
        int p = port;
        // The bound port, else the configured one.
        return new Where(enabled(), publicHost, p > 0 ? p : OuternetConfig.get(OuternetConfig.REMOTE_PORT), fingerprint);
    }

    @Override
    public int pair(String machineKey, String computer, UUID player, String name) {
        if (!enabled()) {
            throw new IllegalStateException("remote access is off on this server");
        }
        // Only on the server thread, to a player standing at the machine.
        if (!world.serverThread() || !world.atMachine(player, machineKey)) {
            throw new IllegalStateException(name + " is not at this computer: a pairing code is shown only to a player standing at it");
        }
        asking(player);
        String code = code(player, name, machineKey);
        int minutes = OuternetConfig.get(OuternetConfig.PAIR_CODE_MINUTES);
        world.showCode(player, printable(computer, 48), code, minutes);
        return minutes;
    }

    @Override
    public String askCompany(String machineKey, String computer, UUID player, String name, String company) {
        // Only on the server thread, to a player online; one question a player at a time.
        if (!world.serverThread() || !world.online(player)) {
            throw new IllegalStateException(name + " is not online to confirm a company name");
        }
        String clean = printable(Companies.clean(company), 64);
        asking(player);
        long now = System.currentTimeMillis();
        // Asking again replaces the player's earlier question, and expired ones are swept, before
        // the cap is checked.
        asks.values().removeIf(a -> a.expires() < now || a.player().equals(player));
        if (asks.size() >= MAX_CODES) {
            throw new IllegalStateException("too many questions are waiting on this server: try again in a few minutes");
        }
        // 72 random bits, shown as 18 hex characters.
        byte[] b = new byte[9];
        random.nextBytes(b);
        String id = HexFormat.of().formatHex(b);
        // Five minutes: expiry is now plus 300000 milliseconds.
        asks.put(id, new Ask(player, clean, now + ASK_MINUTES * 60_000L));
        world.askCompany(player, printable(computer, 48), clean, id);
        return clean;
    }

    /** The click's answer: the approved name, once, and only to the player asked; null
     * otherwise or when the question ran out. */
    public @Nullable String confirmCompany(UUID player, String id) {
        Ask a = asks.get(id);
        // A wrong player leaves the question in place, so another's click cannot spend it.
        if (a == null || !a.player().equals(player)) {
            return null;
        }
        // Removed before the expiry check: an expired question is spent too, and remove by value
        // makes the answer come out once.
        asks.remove(id, a);
        return a.expires() < System.currentTimeMillis() ? null : a.company();
    }

    private void asking(UUID player) {
        long now = System.currentTimeMillis();
        Long last = lastAsked.get(player);
        if (last != null && now - last < ASK_EVERY_MILLIS) {
            throw new IllegalStateException("that was asked a moment ago: wait a few seconds");
        }
        // Past 4096 entries, only entries older than the three-second gap are swept, which lose
        // nothing the gap check needs.
        if (lastAsked.size() > 4096) {
            lastAsked.values().removeIf(t -> now - t >= ASK_EVERY_MILLIS);
        }
        lastAsked.put(player, now);
    }

    /**
     * Issue a pairing code. Issuing evicts that player's oldest codes past {@link
     * #MAX_CODES_PER_PLAYER}, and across all players the total stays under {@link #MAX_CODES}.
     * {@code machineKey} is the computer the code was made at, if any.
     */
    public String code(UUID player, String name, @Nullable String machineKey) {
        long now = System.currentTimeMillis();
        // Expired codes are swept on each issue, the only place that removes them besides pairing.
        codes.values().removeIf(p -> p.expires() < now);
        List<Map.Entry<String, Pending>> mine = new ArrayList<>();
        for (Map.Entry<String, Pending> e : codes.entrySet()) {
            if (e.getValue().player().equals(player)) {
                mine.add(e);
            }
        }
        mine.sort(Map.Entry.comparingByValue((a, b) -> Long.compare(a.expires(), b.expires())));
        // Keeps the newest three: with four codes already, i runs 0 to 0 and the oldest goes, so
        // the one issued next makes four again. With fewer than four the loop does not run.
        for (int i = 0; i <= mine.size() - MAX_CODES_PER_PLAYER; i++) {
            codes.remove(mine.get(i).getKey());
        }
        // The cap is checked after this player's evictions, so a player at their own limit can
        // still issue on a full server.
        if (codes.size() >= MAX_CODES) {
            throw new IllegalStateException("too many pairing codes are waiting on this server: try again in a few minutes");
        }
        String code;
        // putIfAbsent retries on a collision instead of overwriting another player's waiting code.
        do {
            code = Ida.code();
        } while (codes.putIfAbsent(code, new Pending(player, name, machineKey,
                now + OuternetConfig.get(OuternetConfig.PAIR_CODE_MINUTES) * 60_000L)) != null);
        return code;
    }

    @Override
    public void remember(String machineKey, UUID player) {
        // Same rule as pair().
        if (!world.serverThread() || !world.atMachine(player, machineKey)) {
            return;
        }
        String ida = ida(machineKey);
        if (ida != null) {
            directory.remember(player, ida);
        }
    }

    @Override
    public void send(String machineKey, int channel, Map<String, Object> message) {
        try {
            Route r = routes.get(routeKey(machineKey, channel));
            if (r == null) {
                return;
            }
            JsonObject json = WireValues.toJson(message).getAsJsonObject();
            // The channel field belongs to the client, whatever the machine wrote.
            json.addProperty("ch", r.clientCh());
            r.conn().send(json);
            // The route ends only after the closed notice is sent, so the client always hears it.
            if ("closed".equals(message.get("t"))) {
                unroute(r);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Remote port: a message from {} could not be sent", machineKey, e);
        }
    }

    // --- The operator's hands ---------------------------------------------------------------

    /** One player's live connections, or everybody's. */
    public List<RemoteConnection> connections(@Nullable UUID player) {
        List<RemoteConnection> out = new ArrayList<>();
        for (RemoteConnection c : connections) {
            if (c.open() && c.player != null && (player == null || player.equals(c.player))) {
                out.add(c);
            }
        }
        // Oldest connection first.
        out.sort((a, b) -> Long.compare(a.since, b.since));
        return out;
    }

    /** Close every live connection of a player, returning how many. */
    public int kick(String name) {
        int n = 0;
        for (RemoteConnection c : connections(null)) {
            // Names match ignoring case; every live connection of that name is failed.
            if (c.playerName.equalsIgnoreCase(name)) {
                c.fail("banned", "an operator ended your connection");
                n++;
            }
        }
        return n;
    }

    /** End the connections on a revoked token's behalf. */
    public void endTokens(List<String> hashes) {
        for (RemoteConnection c : connections) {
            // Connections that never logged in have no token hash and are left open.
            if (c.tokenHash != null && hashes.contains(c.tokenHash)) {
                c.close();
            }
        }
    }
}
