/*
 * Adapts the remote-view subscription code to chunk tickets. add and remove place or lift a ticket
 * of the registered portal_view type, centred on a packed chunk position and spread over a given
 * radius.
 */
package com.melnevex.portals.dim;

import com.melnevex.portals.stream.RemoteSubscriptionManager;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The chunk tickets of doorway views: they load what a viewer sees through a doorway and simulate
 * the far side, and never expire on their own, so a viewed world stays loaded while it is watched.
 */
public final class PortalTicketSink implements RemoteSubscriptionManager.TicketSink {
    /** Flags 2 (loading) and 4 (simulation); with a timeout of 0 the ticket never expires. */
    private static final int FLAGS = 2 | 4;

    public static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "melnevex_portals");

    /**
     * Because its timeout is 0, LazyDimensions.holdsLastingTickets finds these tickets, so a level
     * being viewed keeps the LASTING_TICKETS reason to stay loaded.
     */
    public static final DeferredHolder<TicketType, TicketType> PORTAL_VIEW =
            TICKET_TYPES.register("portal_view", () -> new TicketType(0L, FLAGS));

    public static void register(IEventBus modBus) {
        TICKET_TYPES.register(modBus);
    }

    @Override
    public void add(ServerLevel level, long chunk, int radius) {
        // The chunk arrives packed into a long and is unpacked into a ChunkPos; the radius widens
        // the ticket to the chunks around it.
        level.getChunkSource().addTicketWithRadius(PORTAL_VIEW.get(), ChunkPos.unpack(chunk), radius);
    }

    @Override
    public void remove(ServerLevel level, long chunk, int radius) {
        // Callers pass the same chunk and radius that add used, so the ticket lifted is the one
        // that was placed.
        level.getChunkSource().removeTicketWithRadius(PORTAL_VIEW.get(), ChunkPos.unpack(chunk), radius);
    }
}
