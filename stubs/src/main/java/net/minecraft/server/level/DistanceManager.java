// Stand-in for Minecraft's net.minecraft.server.level.DistanceManager
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/**
 * How loaded each chunk is, as a level number: lower is more loaded. 31 and below tick entities,
 * 33 is fully loaded, above 44 is unloaded. The stand-in derives levels from the players' view
 * and the level's tickets.
 */
public class DistanceManager {
    /** The level of a chunk beyond every ticket and player. */
    public static final int UNLOADED = 46;
    /** How far, in chunks, players make chunks count as near for natural spawning. */
    private static final int SPAWN_RADIUS = 8;

    private final ServerLevel level;

    public DistanceManager(ServerLevel level) {
        this.level = level;
    }

    /**
     * The chunk's level: from the simulation distance of the players when {@code simulation}, else
     * from their view distance; tickets lower it further.
     */
    public int getChunkLevel(long chunk, boolean simulation) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        int best = UNLOADED;
        int reach = simulation ? level.getServer().getPlayerList().getSimulationDistance()
                : level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            int d = Math.max(Math.abs(at.x() - x), Math.abs(at.z() - z));
            if (d <= reach) best = Math.min(best, 31 + Math.max(0, d - reach + 2));
        }
        // A forced chunk holds a ticket two levels below full.
        if (level.getForceLoadedChunks().contains(chunk)) best = Math.min(best, 31);
        for (Ticket ticket : level.getChunkSource().tickets().getTickets(chunk)) {
            best = Math.min(best, ticket.getTicketLevel());
        }
        return best;
    }

    /** How many chunks are near enough a player for mobs to spawn naturally. */
    public int getNaturalSpawnChunkCount() {
        it.unimi.dsi.fastutil.longs.LongOpenHashSet near = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            ChunkPos at = player.chunkPosition();
            for (int dx = -SPAWN_RADIUS; dx <= SPAWN_RADIUS; dx++)
                for (int dz = -SPAWN_RADIUS; dz <= SPAWN_RADIUS; dz++)
                    near.add(ChunkPos.pack(at.x() + dx, at.z() + dz));
        }
        return near.size();
    }

    /** Whether entities in the packed chunk tick. */
    public boolean inEntityTickingRange(long chunk) {
        return getChunkLevel(chunk, true) <= 31;
    }
}
