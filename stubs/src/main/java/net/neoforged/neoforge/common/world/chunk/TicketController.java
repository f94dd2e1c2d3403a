// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.TicketController
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Forces chunks to stay loaded for owners (entities by UUID). The stand-in's levels are always
 * loaded, so it only keeps the tickets.
 */
public class TicketController {
    private final Identifier id;
    private final Map<ServerLevel, Map<UUID, Set<Long>>> tickets = new HashMap<>();

    public TicketController(Identifier id, LoadingValidationCallback callback) {
        // The loading callback is ignored here; NeoForge calls it when a level loads its saved
        // tickets.
        this.id = id;
    }

    public Identifier id() {
        return id;
    }

    /** Adds or removes the owner's ticket on a chunk; whether anything changed. */
    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        // Only records the ticket: ticking is ignored and no chunk is forced, unlike NeoForge.
        long chunk = ChunkPos.pack(chunkX, chunkZ);
        Map<UUID, Set<Long>> byOwner = tickets.computeIfAbsent(level, l -> new HashMap<>());
        if (add) return byOwner.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk);
        Set<Long> owned = byOwner.get(owner);
        if (owned == null || !owned.remove(chunk)) return false;
        if (owned.isEmpty()) byOwner.remove(owner);
        return true;
    }

    /** Told, as a level loads, which tickets it had saved; may remove them. */
    @FunctionalInterface
    public interface LoadingValidationCallback {
        void validateTickets(ServerLevel level, TicketHelper ticketHelper);
    }

    /** The saved tickets of one level, by owner. */
    public static final class TicketHelper {
        private final Map<UUID, Set<Long>> entityTickets;

        public TicketHelper(Map<UUID, Set<Long>> entityTickets) {
            this.entityTickets = entityTickets;
        }

        public Map<UUID, Set<Long>> getEntityTickets() {
            return entityTickets;
        }

        public void removeAllTickets(UUID owner) {
            entityTickets.remove(owner);
        }
    }
}
