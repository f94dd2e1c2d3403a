package com.melnevex.tech.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnevex.tech.remote.wire.Handshake;
import com.melnevex.tech.remote.wire.SecureChannel;
import com.melnevex.tech.remote.wire.Wire;
import com.melnevex.tech.remote.wire.WireException;
import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * One peer on the remote port: a WebSocket already upgraded by Netty{@code .}
 *
 * <p>Admission, the 10-second hello deadline, the 60-second login deadline and idle reaping
 * happen in the pipeline ({@link #channelActive}). The 200-msg/s and 8 MiB/s ceilings, the
 * pending-byte cap and the write-queue caps are enforced here.
 *
 * <p>{@link #send} may be called from game tasks while the event loop flushes, which is why the
 * queue accounting is atomic; the queue drains on the event loop while the channel is writable.
 */
final class RemoteConnection extends ChannelInboundHandlerAdapter
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /** 4 MiB of un-dispatched traffic ends the connection: bytes we have read and not yet
     *  handed on to the service. */
    static final long MAX_PENDING_BYTES = 4_194_304L;

    /** Bytes that can pile up for one slow peer before it is dropped. */
    static final long MAX_QUEUED_BYTES = 16_777_216L;

    /** Largest plaintext message that is sent; anything bigger is logged and dropped. */
    static final int MAX_OUT = 1_048_560;

    static final int HELLO_SECONDS = 10;
    static final int LOGIN_SECONDS = 60;

    /** Enough for the hello and the login token but not a door left open. */
    static final int PRE_LOGIN_BYTES = 64 * 1024;

    /** Per connection, bytes a second. */
    static final long BYTES_PER_SECOND = 8 * 1024 * 1024L;

    /** Wrong-token attempts before the peer is dropped outright. */
    static final int MAX_WRONG = 5;

    private final RemoteService service;
    final Channel netty;

    final long since = System.currentTimeMillis();
    final String address;

    /** Null until the hello completes: the channel every later message travels. */
    private volatile @Nullable SecureChannel secure;

    volatile String client = "?";
    volatile @Nullable UUID player;
    volatile String playerName = "";
    volatile @Nullable String tokenHash;
    final Map<Integer, RemoteService.Route> channels = new ConcurrentHashMap<>();
    final AtomicLong pending = new AtomicLong();

    /** Tokens offered and rejected so far. */
    int wrong;

    /** Whether this connection's traffic is logged. */
    boolean logging;

    /** Why the admission ladder refused the peer, answered readably at the hello. */
    private @Nullable String refusal;
    private boolean admitted;

    private long window;
    private int inWindow;
    private long bytesInWindow;
    private long requestWindow;
    private int requestsInWindow;

    private final ConcurrentLinkedQueue<byte[]> out = new ConcurrentLinkedQueue<>();
    private final AtomicLong queuedBytes = new AtomicLong();
    private final AtomicBoolean flushing = new AtomicBoolean();
    private volatile boolean closing;

    RemoteConnection(final RemoteService service, final Channel netty)
    {
        this.service = service;
        this.netty = netty;
        // The bare IP when the remote address resolves to one, otherwise whatever text the address
        // gives.
        this.address = netty.remoteAddress() instanceof InetSocketAddress a && a.getAddress() != null
            ? a.getAddress().getHostAddress() : String.valueOf(netty.remoteAddress());
    }

    /** True until the connection starts closing and while the channel is active. */
    boolean open()
    {
        return !closing && netty.isActive();
    }

    void login(final UUID player, final String name, final @Nullable String tokenHash)
    {
        this.playerName = name;
        this.tokenHash = tokenHash;
        // Last: other threads key off the player, and must then see the name and token too.
        this.player = player;
    }

    /** Whole requests a peer may start in a second. */
    boolean request(final long nanos)
    {
        // Same one-second windowing as message rates: the 21st request inside a window is refused.
        if (nanos - requestWindow > 1_000_000_000L) { requestWindow = nanos; requestsInWindow = 0; }
        return ++requestsInWindow <= 20;
    }

    /** Before login every inbound byte is counted, and a peer past {@link #PRE_LOGIN_BYTES} is
     *  closed. Logged in, the handler steps aside for the life of the connection. */
    ChannelHandler preLogin()
    {
        return new ChannelInboundHandlerAdapter()
        {
            private long seen;

            @Override public void channelRead(final ChannelHandlerContext ctx, final Object msg)
            {
                // Removing itself after the first logged-in read means later messages skip this
                // counter entirely; the message in hand is passed on before removal.
                if (player != null) { ctx.fireChannelRead(msg); ctx.pipeline().remove(this); return; }
                // Only ByteBufs are counted; with PRE_LOGIN_BYTES at 65,536, a peer that has sent
                // 65,537 bytes without logging in is closed.
                if (msg instanceof ByteBuf b && (seen += b.readableBytes()) > PRE_LOGIN_BYTES)
                {
                    ReferenceCountUtil.release(msg);
                    closing = true;
                    ctx.close();
                    return;
                }
                ctx.fireChannelRead(msg);
            }
        };
    }

    // ------------------------------------------------------- pipeline handlers and watchdogs

    @Override
    public void channelActive(final ChannelHandlerContext ctx)
    {
        // No replies to whoever gets here.
        final String no = service.admit(this);
        // An empty string from admission means a silent drop; null means admitted; any other text
        // is a refusal sent back once the hello arrives.
        if ("".equals(no)) { closing = true; ctx.close(); return; }
        admitted = no == null;
        refusal = no;

        // Do not linger as an open door: no completed hello within the deadline means a close.
        netty.eventLoop().schedule(() -> { if (secure == null && netty.isActive()) netty.close(); },
            HELLO_SECONDS, TimeUnit.SECONDS);

        // A completed hello does not quiet this one: a peer that never logs in is still closed.
        netty.eventLoop().schedule(() -> { if (player == null && netty.isActive()) netty.close(); },
            LOGIN_SECONDS, TimeUnit.SECONDS);

        ctx.fireChannelActive();
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx)
    {
        closing = true;
        // Only peers the service counted (admitted or refused with a reason) are released, so a
        // silent drop never decrements a tally it never entered.
        if (admitted || refusal != null) service.released(this, !admitted);
        long dropped = 0;
        byte[] m;
        while ((m = out.poll()) != null) dropped += m.length;
        queuedBytes.addAndGet(-dropped);
        service.queuedTotal.addAndGet(-dropped);
        // A null message tells the service this connection is gone, so it can drop whatever it
        // keeps for it.
        if (admitted) service.arrive(this, null, 0);
        ctx.fireChannelInactive();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg)
    {
        try
        {
            if (msg instanceof BinaryWebSocketFrame frame)
            {
                received(ByteBufUtil.getBytes(frame.content()));
            }
            else if (msg instanceof TextWebSocketFrame)
            {
                closing = true;
                ctx.writeAndFlush(new CloseWebSocketFrame(1003, "binary messages only"))
                    .addListener(ChannelFutureListener.CLOSE);
            }
            else if (msg instanceof FullHttpRequest)
            {
                // No HTTP routes on the port: a health check or a browser sees it simply shut.
                closing = true;
                ctx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND))
                    .addListener(ChannelFutureListener.CLOSE);
            }
            // Anything else is ignored.
        }
        finally
        {
            // Every message is released here, including the frames that cause a reply, because the
            // bytes were copied out of the frame or never needed.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void userEventTriggered(final ChannelHandlerContext ctx, final Object event)
    {
        // An idle event closes the connection; every other event is passed along the pipeline.
        if (event instanceof IdleStateEvent) ctx.close();
        else ctx.fireUserEventTriggered(event);
    }

    @Override
    public void channelWritabilityChanged(final ChannelHandlerContext ctx)
    {
        // The flushing flag ensures at most one flush is queued on the event loop at a time.
        if (netty.isWritable() && !out.isEmpty() && flushing.compareAndSet(false, true))
            netty.eventLoop().execute(this::flush);
        ctx.fireChannelWritabilityChanged();
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause)
    {
        LOGGER.debug("Remote port: connection from {} failed", address, cause);
        closing = true;
        ctx.close();
    }

    // ----------------------------------------------------------------------------- inbound

    private void received(final byte[] bytes)
    {
        if (closing) return; // A dropped peer has nothing more to tell anyone.

        final SecureChannel channel = secure;
        if (channel == null)
        {
            hello(bytes);
            return;
        }

        // One-second windows: one count for the messages, one for the payload size.
        final long now = System.nanoTime();
        // A gap over one second starts a new window and resets both counts; at most 200 messages
        // and 8 MiB are accepted within one.
        if (now - window > 1_000_000_000L) { window = now; inWindow = 0; bytesInWindow = 0; }
        if (++inWindow > 200) { fail("limit", "more than 200 messages a second"); return; }
        if ((bytesInWindow += bytes.length) > BYTES_PER_SECOND) { fail("limit", "more than 8 MiB a second"); return; }

        final JsonObject m;
        try
        {
            m = channel.openJson(bytes);
        }
        catch (final WireException e)
        {
            closing = true;
            netty.close();
            return;
        }

        final String type = Wire.type(m);
        if (type.equals("ping"))
        {
            // A ping is answered right here. The id is echoed only when the peer sent one small
            // enough to mean something.
            final JsonElement n = m.get("n");
            // Numbers are always echoed; strings only up to 32 characters; anything else gets a
            // pong with no id.
            final boolean small = n != null && n.isJsonPrimitive()
                && (n.getAsJsonPrimitive().isNumber() || n.getAsString().length() <= 32);
            send(Wire.msg("pong", "n", small ? n : null));
            return;
        }
        // A pong is the client answering a ping of our own; nothing more to do.
        if (type.equals("pong")) return;

        // Counted before the port-wide check so a connection over its own 4 MiB is closed without
        // touching the shared budget; the service is expected to subtract these bytes once
        // dispatched.
        if (pending.addAndGet(bytes.length) > MAX_PENDING_BYTES) { fail("limit", "sending faster than the server takes it in"); return; }
        if (!service.pendingRoom(bytes.length))
        {
            // Port-wide backlog: the peer is told to come back in a moment.
            pending.addAndGet(-bytes.length);
            fail("limit", "the server is busy: connect again in a moment");
            return;
        }
        service.arrive(this, m, bytes.length);
    }

    private void hello(final byte[] bytes)
    {
        // A refused peer still gets its reason at the hello, under close code 1013, rather than a
        // bare disconnect.
        if (this.refusal != null) { refuse(this.refusal, 1013); return; }
        try
        {
            final var r = Handshake.respond(
                bytes, service.keys(), service.serverName(), service.modVersion());
            client = RemoteService.printable(r.client(), 64);
            // An empty client name is not an identity, and nothing downstream is to stumble over one.
            if (client.isEmpty()) client = "?";
            // The reply is the last plaintext frame: everything from here on is sealed.
            netty.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(r.reply())));
            // Set only after the reply is written, so the reply frame leaves unsealed and the
            // hello deadline sees the hello as done.
            secure = r.channel();
        }
        catch (final RuntimeException e)
        {
            // Readable, then shut: whoever runs Studio against the wrong port reads the reason.
            final String message = e instanceof WireException ? e.getMessage() : "not a Hard Hoof remote hello";
            refuse(message, 1002);
        }
    }

    private void refuse(final String why, final int closeCode)
    {
        final JsonObject refusal = new JsonObject();
        refusal.addProperty("hello", "hhida");
        refusal.addProperty("v", 1);
        refusal.addProperty("error", why);
        closing = true;
        // Binary, like every other message on the port.
        netty.write(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(Wire.encode(refusal))));
        netty.writeAndFlush(new CloseWebSocketFrame(closeCode,
            closeCode == 1002 ? "not a Hard Hoof remote hello" : "refused"))
            .addListener(ChannelFutureListener.CLOSE);
    }

    // --------------------------------------------------------------------------- outbound

    /** Queue one message for the event loop to seal and write. A message over {@link #MAX_OUT}
     *  is logged and not sent; a peer whose queue outgrows the caps is closed. */
    void send(final JsonObject message)
    {
        if (closing || secure == null) return;
        final byte[] plain = Wire.encode(message);
        if (plain.length > MAX_OUT)
        {
            LOGGER.warn("Remote port: a {} message of {} bytes for {} was over the wire's limit and was not sent",
                RemoteService.printable(Wire.type(message), 24), plain.length, playerName);
            return;
        }

        // This connection's cap is checked first; the port-wide total (128 MiB) is only charged
        // when the connection's own cap held, which the rollback below relies on.
        final boolean overOwn = queuedBytes.addAndGet(plain.length) > MAX_QUEUED_BYTES;
        if (overOwn || service.queuedTotal.addAndGet(plain.length) > 134_217_728L)
        {
            queuedBytes.addAndGet(-plain.length);
            // The port-wide total was only added to when this connection's own cap held.
            if (!overOwn) service.queuedTotal.addAndGet(-plain.length);
            LOGGER.info("Remote port: {} ({}) read too slowly and was closed", playerName, address);
            close();
            return;
        }

        out.add(plain);
        if (flushing.compareAndSet(false, true)) netty.eventLoop().execute(this::flush);
    }

    /** Drain while Netty has room, so a full socket backs up here, where the byte caps can act on
     *  it, instead of in the channel's own outbound buffer. Queued messages are written in order
     *  and taken off the account as they leave the queue. */
    private void flush()
    {
        flush(false);
    }

    /** With {@code all}, everything queued, for a connection about to close. */
    private void flush(final boolean all)
    {
        // Cleared before draining: a send that queues after the poll loop ends can schedule
        // another flush rather than leave its message stranded.
        flushing.set(false);
        final SecureChannel channel = secure;
        boolean wrote = false;
        // While writable, or on the way out. Writing while unwritable is safe: Netty buffers it.
        while (all || netty.isWritable())
        {
            final byte[] m = out.poll();
            if (m == null) break;

            queuedBytes.addAndGet(-m.length);
            service.queuedTotal.addAndGet(-m.length);
            // Messages polled while the channel is down or before the hello are discarded but
            // still taken off the account.
            if (channel != null && netty.isActive())
            {
                netty.write(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(channel.seal(m))));
                wrote = true;
            }
        }
        if (wrote) netty.flush();
    }

    /** Answer with an error and close &mdash; the cases where the peer did something wrong. */
    void fail(final String code, final String message)
    {
        send(Wire.error("", code, message));
        close();
    }

    void close()
    {
        // Idempotent: only the first call schedules the final drain and close frame.
        if (closing) return;
        closing = true;
        // Drain the queue first so the close frame rides behind it. If the socket is dead nothing
        // is written and the queue is still taken off the account.
        netty.eventLoop().execute(() -> { flush(true);
            netty.writeAndFlush(new CloseWebSocketFrame(1000, "bye")).addListener(ChannelFutureListener.CLOSE); });
    }
}
