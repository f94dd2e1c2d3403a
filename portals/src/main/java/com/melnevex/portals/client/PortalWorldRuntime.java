/*
 * Holds one client level per described remote dimension, and plays the server's relayed vanilla
 * packets into the right one. describe sets which dimensions may exist. obtain creates their
 * levels lazily. accept decodes a packet and runs it with the remote level standing in as the
 * client's main level. tick drops levels that are not used in time. Nothing here is synchronised,
 * so all calls are expected on the client thread.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The remote worlds the client holds: one client level per dimension seen through a doorway,
 * fed with the vanilla packets the server relays for it.
 *
 * <p>A level is made only for a dimension the server described; it is dropped when the server
 * stops describing it, or after it has gone unused for {@link #IDLE_TICKS} ticks.
 */
public final class PortalWorldRuntime implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Ticks a remote level may go without a packet or a use before it is dropped. */
    public static final long IDLE_TICKS = 20L * 60L;

    /** One remote world. */
    public static final class Context {
        public final ResourceKey<Level> dimension;
        public final ClientLevel level;
        public final RemoteDimensionDescriptorPayload.Descriptor descriptor;
        /** The last revision the server said was complete, -1 before the first. */
        public int readyRevision = -1;
        /**
         * Time of the last touch in the runtime's own tick count, not world time.
         */
        long lastUsed;
        long packets;
        long failures;

        Context(RemoteDimensionDescriptorPayload.Descriptor descriptor, ClientLevel level, long now) {
            this.dimension = descriptor.dimension();
            this.level = level;
            this.descriptor = descriptor;
            this.lastUsed = now;
        }

        public long packets() {
            return packets;
        }

        public long failures() {
            return failures;
        }
    }

    /**
     * Starts at the lowest long value, so the first list is always taken.
     */
    private long generation = Long.MIN_VALUE;
    private final Map<ResourceKey<Level>, RemoteDimensionDescriptorPayload.Descriptor> described = new HashMap<>();
    private final Map<ResourceKey<Level>, Context> contexts = new HashMap<>();
    private long tick;

    /**
     * Takes the server's list of remote dimensions. Returns false, and changes nothing, for a
     * list older than the last one taken.
     */
    public boolean describe(RemoteDimensionDescriptorPayload payload) {
        // An equal generation is still taken, so the server can resend the current list.
        if (payload.generation() < generation) return false;
        generation = payload.generation();
        described.clear();
        for (RemoteDimensionDescriptorPayload.Descriptor d : payload.dimensions()) described.put(d.dimension(), d);
        // Dimensions missing from the new list lose their levels at once, together with their
        // ready state and counters.
        contexts.keySet().removeIf(dim -> !described.containsKey(dim));
        return true;
    }

    public @Nullable Context get(ResourceKey<Level> dimension) {
        return contexts.get(dimension);
    }

    /** The remote world of a described dimension, made on first use; null for one not described. */
    public @Nullable Context obtain(ResourceKey<Level> dimension) {
        Context ctx = contexts.get(dimension);
        if (ctx != null) return ctx;
        RemoteDimensionDescriptorPayload.Descriptor d = described.get(dimension);
        if (d == null) return null;
        // A new level is stamped with the current tick, so it gets a full idle window before it
        // can be dropped.
        ctx = new Context(d, new ClientLevel(dimension), tick);
        contexts.put(dimension, ctx);
        return ctx;
    }

    /** Marks a world as in use, so it is not dropped as idle. */
    public void touch(Context ctx) {
        ctx.lastUsed = tick;
    }

    /**
     * Plays one relayed vanilla packet into the remote world. The packet is handled by the
     * client's own connection with the remote level standing in as the current one.
     */
    public void accept(ResourceKey<Level> dimension, byte[] bytes) {
        // A packet for an undescribed dimension is dropped without counting a failure, because
        // there is no context to count it against.
        Context ctx = obtain(dimension);
        if (ctx == null) return;
        // Any packet counts as use, even one that then fails to decode or handle.
        touch(ctx);
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // The packet is decoded against the main level's registries, so it cannot be handled
        // before the player's own world exists.
        if (connection == null || mc.level == null) return;
        Packet<? super ClientGamePacketListener> packet;
        try {
            packet = RemoteWorldPacketPayload.decodeVanilla(bytes, mc.level.registryAccess(),
                    connection.getConnectionType());
        } catch (RuntimeException e) {
            ctx.failures++;
            LOGGER.debug("Unreadable remote packet for {}", dimension.identifier(), e);
            return;
        }
        // Packet handlers act on the main level field, so the remote level is swapped in for the
        // call. The finally block puts the player's level back even when a handler throws.
        ClientLevel current = mc.level;
        mc.level = ctx.level;
        try {
            handle(packet, connection);
            ctx.packets++;
        } catch (RuntimeException e) {
            ctx.failures++;
            LOGGER.debug("Remote packet failed in {}", dimension.identifier(), e);
        } finally {
            mc.level = current;
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(Packet<? super ClientGamePacketListener> packet, ClientGamePacketListener listener) {
        ((Packet<ClientGamePacketListener>) packet).handle(listener);
    }

    /** Advances the clock and drops worlds that went idle. */
    public void tick() {
        tick++;
        // A context is dropped once more than 1200 ticks have passed since its last use. For
        // example, last used at 100, it survives tick 1300 and goes at tick 1301.
        contexts.values().removeIf(ctx -> tick - ctx.lastUsed > IDLE_TICKS);
    }

    /** After a resource reload: worlds keep their chunks but must be reported ready again. */
    public void reload() {
        // Contexts and their chunks are kept; only the readiness goes back to -1.
        for (Context ctx : contexts.values()) ctx.readyRevision = -1;
    }

    public List<Context> contexts() {
        // Returns a copy, so callers can iterate it while tick or describe changes the map.
        return new ArrayList<>(contexts.values());
    }

    /** Drops every world and description. */
    @Override
    public void close() {
        contexts.clear();
        described.clear();
        // Resetting the generation lets the next list be taken whatever its number.
        generation = Long.MIN_VALUE;
        tick = 0;
    }

    public String describeState() {
        StringBuilder sb = new StringBuilder("Remote worlds: ").append(contexts.size())
                .append(" of ").append(described.size()).append(" described");
        for (Context c : contexts.values())
            sb.append("\n  ").append(c.dimension.identifier()).append(" ready=").append(c.readyRevision)
                    .append(" packets=").append(c.packets).append(" failed=").append(c.failures);
        return sb.toString();
    }
}
