package com.melnevex.portals.stream;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * The seam between the running portal stream ({@link RemoteWorldStreamer}) and the
 * vanilla packet senders: chunk deltas, visual effects, entity packets and tracker
 * packets are handed to the active streamer.
 *
 * <p>Without a stream, with a missing argument, or off the server thread, every call
 * does nothing (or answers false / empty).
 */
public final class RemoteChunkDeltaBridge {
    /**
     * Written by install and uninstall and read from any thread; each entry point copies it into a
     * local once so the null check and the call see the same streamer.
     */
    private static volatile RemoteWorldStreamer active;

    private RemoteChunkDeltaBridge() {
    }

    static void install(RemoteWorldStreamer streamer) {
        active = streamer;
    }

    /**
     * Clears only when the given streamer is still the active one, so a stale streamer shutting
     * down after a newer one was installed leaves the newer one in place.
     */
    static void uninstall(RemoteWorldStreamer streamer) {
        if (active == streamer) {
            active = null;
        }
    }

    static @Nullable RemoteWorldStreamer active() {
        return active;
    }

    /**
     * Whether the active stream observes this chunk; false without a stream or off the
     * server thread.
     */
    public static boolean isObserved(ServerLevel level, long packedChunk) {
        RemoteWorldStreamer streamer = active;
        return streamer != null
                && level != null && level.getServer().isSameThread()
                && streamer.isObserved(level, packedChunk);
    }

    public static void capture(ServerLevel level, long packedChunk,
                               Packet<? super ClientGamePacketListener> packet) {
        RemoteWorldStreamer streamer = active;
        // Packets raised off the server thread are dropped rather than queued, so the streamer's
        // queues are only touched from the server thread.
        if (streamer == null || level == null || packet == null || !level.getServer().isSameThread()) {
            return;
        }
        streamer.enqueueDelta(level, packedChunk, packet);
    }

    public static void visual(ServerLevel level, double x, double z,
                              Packet<? super ClientGamePacketListener> packet) {
        RemoteWorldStreamer streamer = active;
        // Only packets RemoteWorldEvents counts as visual pass; the position is reduced to its
        // chunk and the packet is queued only if the stream observes that chunk.
        if (streamer == null || level == null || packet == null || !RemoteWorldEvents.visual(packet)
                || !level.getServer().isSameThread()) {
            return;
        }
        long chunk = RemoteWorldEvents.chunkOf(x, z);
        if (streamer.isObserved(level, chunk)) {
            streamer.enqueueVisual(level, chunk, packet);
        }
    }

    /**
     * Hand an entity-specific packet to the streamer for relaying; sound packets are
     * left out.
     */
    public static void entity(ServerLevel level, Entity entity,
                              Packet<? super ClientGamePacketListener> packet,
                              @Nullable Predicate<ServerPlayer> filter) {
        RemoteWorldStreamer streamer = active;
        // Sound packets are never relayed through this path, whatever the filter.
        if (streamer == null || level == null || entity == null || packet == null
                || RemoteWorldEvents.sound(packet) || !level.getServer().isSameThread()) {
            return;
        }
        streamer.relayEntityPacket(level, entity, packet, filter);
    }

    /**
     * Hand a packet sent by an entity's vanilla tracker to the streamer for relaying.
     */
    public static void tracker(ServerLevel level, ServerEntity tracker, Entity entity,
                               Packet<? super ClientGamePacketListener> packet) {
        RemoteWorldStreamer streamer = active;
        // The tracker itself is not null-checked here; it is passed through to the streamer as
        // given.
        if (streamer == null || level == null || entity == null || packet == null
                || !level.getServer().isSameThread()) {
            return;
        }
        streamer.relayTrackerPacket(level, tracker, entity, packet);
    }

    /** A viewer holding a chunk, with the label it is held under. */
    public record Holder(UUID viewer, long label) {
    }

    /**
     * The viewers holding this chunk. Empty outside a running stream or off the server
     * thread.
     */
    public static List<Holder> holders(ServerLevel level, long packedChunk) {
        RemoteWorldStreamer streamer = active;
        if (streamer == null || level == null || !level.getServer().isSameThread()) {
            return List.of();
        }
        return streamer.holdersOf(level, packedChunk);
    }
}
