// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.ForcedChunkManager
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.TicketStorage;

/** Chunks mods force loaded, kept with a level's tickets. */
public final class ForcedChunkManager {
    private ForcedChunkManager() {
    }

    /** Whether mods force any chunk of the level; the stand-in's mods force chunks through the level itself. */
    public static boolean hasForcedChunks(ServerLevel level) {
        return !level.getForceLoadedChunks().isEmpty();
    }

    /** Brings back the forced chunks saved with a level's tickets; the stand-in keeps them active. */
    public static void activateAllDeactivatedTickets(ServerLevel level, TicketStorage tickets) {
        tickets.activateAllDeactivatedTickets();
    }
}
