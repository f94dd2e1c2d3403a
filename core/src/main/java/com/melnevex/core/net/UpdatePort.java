package com.melnevex.core.net;

import com.melnevex.core.MelneVexCore;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultFileRegion;
import io.netty.channel.local.LocalServerChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConnectionListener;

/**
 * Serves the update offer on the game's own port, from inside Minecraft's listener.
 *
 * <p>An update request is told apart from a game connection by what it opens with: {@code GET }.
 * Anything else is handed on to the game untouched.
 */
final class UpdatePort {

    /**
     * Pipeline names of the handler on each listener and the one on each new connection.
     */
    static final String INJECTOR = "melnevex_update_injector";
    static final String SNIFFER = "melnevex_update_sniffer";

    private static final byte[] GET = "GET ".getBytes(StandardCharsets.US_ASCII);

    /**
     * A request head longer than this is nothing we speak; past it, the connection is closed.
     */
    private static final int MAX_REQUEST = 8 * 1024;

    /**
     * The listener channels with an injector installed, so they can be left clean again.
     */
    private static final List<Channel> hooked = new ArrayList<>();

    private UpdatePort() {
    }

    /**
     * Installs the injector on every socket listener of the server, replacing earlier ones, and
     * returns how many were hooked.
     */
    static synchronized int install(MinecraftServer server, UpdateHost.Offer offer) {
        // Clears earlier injectors so a listener never carries two; addFirst with a duplicate name
        // would throw.
        uninstall();
        for (ChannelFuture future : listeners(server.getConnection())) {
            Channel channel = future.channel();
            if (channel instanceof LocalServerChannel) {
                // Only socket listeners can receive launcher requests.
                continue; // the in-memory listener carries no sockets
            }
            // On a server channel, channelRead delivers each accepted child Channel. That is what
            // the injector hooks.
            channel.pipeline().addFirst(INJECTOR, new Injector(offer));
            hooked.add(channel);
        }
        return hooked.size();
    }

    static synchronized void uninstall() {
        for (Channel channel : hooked) {
            try {
                if (channel.pipeline().get(INJECTOR) != null) {
                    channel.pipeline().remove(INJECTOR);
                }
            } catch (RuntimeException ignored) {
                // A channel mid-teardown cannot be edited; its pipeline dies with it.
            }
        }
        hooked.clear();
    }

    /**
     * Minecraft keeps its listeners in a private field, read here by reflection. Any failure is
     * reported as an {@link IllegalStateException}.
     */
    @SuppressWarnings("unchecked")
    private static List<ChannelFuture> listeners(ServerConnectionListener connection) {
        try {
            Field field = ServerConnectionListener.class.getDeclaredField("channels");
            field.setAccessible(true);
            List<ChannelFuture> channels = (List<ChannelFuture>) field.get(connection);
            // The server edits this list under its own lock, so it is copied while holding that
            // lock.
            synchronized (channels) {
                return new ArrayList<>(channels);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot read the server's listeners: " + e, e);
        }
    }

    /**
     * Sits on a listener and puts a {@link Sniffer} first into every accepted connection's
     * pipeline, ahead of Minecraft's handlers.
     */
    static final class Injector extends ChannelInboundHandlerAdapter {

        private final UpdateHost.Offer offer;

        Injector(UpdateHost.Offer offer) {
            this.offer = offer;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof Channel child) {
                try {
                    child.pipeline().addFirst(SNIFFER, new Sniffer(offer));
                } catch (RuntimeException e) {
                    // That one connection plays bare, the offer stays up.
                    MelneVexCore.LOGGER.debug("Update host: could not watch a new connection: {}", e.toString());
                }
            }
            // The accepted connection is always passed on, whether or not the sniffer was added.
            ctx.fireChannelRead(msg);
        }
    }

    /**
     * Reads the opening bytes of a connection. One that opens with {@code GET } is answered as
     * HTTP; anything else is passed on and the sniffer steps out of the pipeline.
     */
    static final class Sniffer extends ChannelInboundHandlerAdapter {

        private final UpdateHost.Offer offer;
        private ByteBuf pending;
        private boolean http;
        private boolean answered;

        Sniffer(UpdateHost.Offer offer) {
            this.offer = offer;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof ByteBuf buf)) {
                ctx.fireChannelRead(msg);
                return;
            }
            // Bytes after the request are dropped and released, so they never leak or reach the
            // game.
            if (answered) {
                buf.release(); // the reply is in flight
                return;
            }
            if (pending == null) {
                // Reads are gathered here because a prefix or head can be split across several
                // reads.
                pending = ctx.alloc().buffer();
            }
            pending.writeBytes(buf);
            buf.release();
            if (!http) {
                // Only the bytes that have arrived are compared. For example, after 2 bytes "GE"
                // are checked and the rest waits.
                int n = Math.min(GET.length, pending.readableBytes());
                for (int i = 0; i < n; i++) {
                    if (pending.getByte(pending.readerIndex() + i) != GET[i]) {
                        // A game connection: hand back all bytes read so far and step out.
                        ByteBuf all = pending;
                        // Ownership of the buffer goes downstream. Clearing the field keeps
                        // handlerRemoved from releasing it a second time.
                        pending = null;
                        ctx.fireChannelRead(all);
                        // Once removed, later reads go straight to the game's handlers.
                        ctx.pipeline().remove(this);
                        return;
                    }
                }
                if (n < GET.length) {
                    return; // the opening bytes can arrive in several reads
                }
                takeOver(ctx);
            }
            answerWhenComplete(ctx);
        }

        /**
         * Removes every other handler from the connection so the game never sees the request, and
         * puts a read timeout in: the rest of the head must come.
         */
        private void takeOver(ChannelHandlerContext ctx) {
            http = true;
            // The map is copied because removing handlers while iterating the live pipeline would
            // fail.
            for (Map.Entry<String, ChannelHandler> entry : new ArrayList<>(ctx.pipeline().toMap().entrySet())) {
                if (entry.getValue() != this) {
                    ctx.pipeline().remove(entry.getKey());
                }
            }
            // Added ahead of the sniffer, so a client that sends "GET " and then goes silent is
            // closed after 10 s.
            ctx.pipeline().addFirst("melnevex_update_timeout", new ReadTimeoutHandler(10));
        }

        private void answerWhenComplete(ChannelHandlerContext ctx) {
            // ISO-8859-1 maps every byte to one char, so string offsets equal byte offsets.
            String text = pending.toString(StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            if (end < 0) {
                if (pending.readableBytes() > MAX_REQUEST) {
                    ctx.close(); // an endless head is nothing we speak
                }
                return; // the rest of the head has not arrived - 10 s on the clock, then gone
            }
            // The head is complete here, so the first CR ends the request line.
            String line = text.substring(0, text.indexOf('\r'));
            answered = true;
            UpdateHost.Reply reply = UpdateHost.reply(offer, line);
            // No more reads are needed, and a read timeout must not cut a slow download.
            ctx.pipeline().remove("melnevex_update_timeout");
            // A reader too slow to take the reply within two minutes is dropped.
            ctx.pipeline().addFirst("melnevex_update_write_timeout",
                    new WriteTimeoutHandler(120));
            ctx.write(Unpooled.wrappedBuffer(reply.head()));
            if (reply.file() != null) {
                // The file is sent as a region, read from disk as it goes; its length is the size
                // recorded at start.
                ctx.write(new DefaultFileRegion(reply.file().toFile(), 0, reply.length()));
            } else if (reply.body().length > 0) {
                ctx.write(Unpooled.wrappedBuffer(reply.body()));
            }
            // Close only once everything written has been flushed.
            ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }

        @Override
        public void handlerRemoved(ChannelHandlerContext ctx) {
            // Releases a partly read head when the connection closes or the handler leaves before
            // answering.
            if (pending != null) {
                pending.release();
                pending = null;
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Once the connection is ours, any error just closes it; no game handlers remain to
            // receive it.
            if (http) {
                ctx.close();
            } else {
                ctx.fireExceptionCaught(cause); // not ours: the game pipeline behind us handles it
            }
        }
    }
}
