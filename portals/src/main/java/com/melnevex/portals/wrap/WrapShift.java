package com.melnevex.portals.wrap;

import com.melnevex.portals.distant.DistantChunks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Keeps a player steady on the wrapped plane as it scrolls under them.
 *
 * <p>When their chunk view has drifted far enough, the whole view is moved
 * back: the client shifts its world, the server shifts its tracking.
 *
 * <p>Both halves run back-to-back on the same tick, with nothing between them.
 */
public final class WrapShift {

    private WrapShift() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(Shift.TYPE, Shift.STREAM_CODEC);
        registrar.playToServer(Resend.TYPE, Resend.STREAM_CODEC, (payload, ctx) -> {
            // Only a server player can ask for chunks, and the size of a
            // request is capped.
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            // Sixteen thousand keys at eight bytes each is a 128 KiB request; anything larger is
            // dropped whole rather than trimmed.
            if (payload.keys().length > 16 * 1024) {
                return;
            }
            // The work is queued onto the main thread, because the tracking view and chunk sender
            // are touched there.
            ctx.enqueueWork(() -> resend(player, payload.keys()));
        });
    }

    /**
     * True if shifting is enabled and the offset is more than half the view
     * distance along either axis.
     */
    static boolean worthShifting(ServerPlayer player, int dx, int dz) {
        if (!enabled || !(player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view)) {
            return false;
        }
        int reach = view.viewDistance();
        // Doubling avoids integer division: with a view distance of 10, an offset of 6 shifts and
        // an offset of 5 does not.
        return Math.abs(dx) * 2 > reach || Math.abs(dz) * 2 > reach;
    }

    /** Move the player's view, client and server alike, by the given chunk offset. */
    static void shift(ServerPlayer player, int dx, int dz) {
        if (!(player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view)) {
            return;
        }
        // The packet goes out before the tracking view moves, so the client shifts its world
        // before any chunk is sent against the new center.
        PacketDistributor.sendToPlayer(player, new Shift(dx, dz));

        // Move the tracking view in the same tick as the packet goes out.
        ChunkPos center = view.center();
        player.setChunkTrackingView(ChunkTrackingView.of(
                new ChunkPos(center.x() + dx, center.z() + dz), view.viewDistance()));

        // Shift the chunk sender's bookkeeping and the distant chunks along with it.
        ((WrapChunkSender) player.connection.chunkSender).melnevex$shift(dx, dz);
        DistantChunks.shift(player, dx, dz);
    }

    /**
     * The client reports that these chunks did not arrive. Forget them and
     * queue those still inside the view.
     */
    private static void resend(ServerPlayer player, long[] keys) {
        // The lost chunks are forgotten even when the view is not positioned; only the re-queueing
        // needs a view.
        DistantChunks.lost(player, keys);
        if (!(player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned view)) {
            return;
        }
        WrapChunkSender sender = (WrapChunkSender) player.connection.chunkSender;
        for (long key : keys) {
            // Keys outside the current view are not queued again, so a report that arrives after a
            // shift cannot pull in chunks the player no longer sees.
            if (view.contains(ChunkPos.getX(key), ChunkPos.getZ(key))) {
                sender.melnevex$queue(key);
            }
        }
    }

    /**
     * Sent server → client when the plane scrolls under a player: shift the
     * world by the given number of chunks.
     */
    public record Shift(int dx, int dz) implements CustomPacketPayload {
        public static final Type<Shift> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "wrap_shift"));

        public static final StreamCodec<ByteBuf, Shift> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Shift::dx,
                ByteBufCodecs.VAR_INT, Shift::dz,
                Shift::new);

        @Override
        public Type<Shift> type() {
            return TYPE;
        }
    }

    /**
     * Sent client → server: these chunks did not arrive.
     */
    public record Resend(long[] keys) implements CustomPacketPayload {
        public static final Type<Resend> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "wrap_resend"));

        public static final StreamCodec<ByteBuf, Resend> STREAM_CODEC =
                ByteBufCodecs.LONG_ARRAY.map(Resend::new, Resend::keys);

        @Override
        public Type<Resend> type() {
            return TYPE;
        }
    }

    /**
     * Whether shifting is enabled.
     */
    public static volatile boolean enabled = true;
}
