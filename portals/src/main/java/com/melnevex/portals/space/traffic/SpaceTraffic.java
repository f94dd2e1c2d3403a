package com.melnevex.portals.space.traffic;

import com.melnevex.portals.space.free.FreeSpace;
import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Decides which players track an entity, and whether it keeps sending its updates, in free space
 * and in space above wrapped planets.
 */
public final class SpaceTraffic {

    /** Off only when the system property melnevex.spacetraffic is "false". */
    public static final boolean ENABLED = !"false".equals(System.getProperty("melnevex.spacetraffic"));

    private SpaceTraffic() {}

    /**
     * Whether this rule decides if the player tracks the entity: always in free space, and on a
     * wrapped planet when the player or the entity is in space.
     */
    public static boolean decides(ServerPlayer player, Entity entity) {
        // With the rule turned off, vanilla decides who tracks the entity everywhere.
        if (!ENABLED) {
            return false;
        }
        Level level = entity.level();
        if (FreeSpace.is(level)) {
            return true;
        }
        // Only free space and wrapped planets are handled here; any other level stays with
        // vanilla.
        if (Wrapped.of(level) == null) {
            return false;
        }
        // Either side being in space is enough, so a player on the ground can still see a flyer
        // overhead.
        int top = level.getMaxY() + 1;
        return inSpace(player, top) || inSpace(entity, top);
    }

    /**
     * Whether the watcher sees the entity: within range (raised for entities carrying a player),
     * measured across the wrap seam on a wrapped planet, and allowed by the entity. Below the world
     * top the watcher must also track the entity's chunk.
     */
    public static boolean sees(ServerPlayer watcher, Entity entity, int vanillaRange) {
        Level level = entity.level();
        if (FreeSpace.is(level)) {
            double range = TrafficRule.range(vanillaRange, carriesPlayer(entity));
            return TrafficRule.within(
                            watcher.getX() - entity.getX(),
                            watcher.getY() - entity.getY(),
                            watcher.getZ() - entity.getZ(),
                            range)
                    && entity.broadcastToPlayer(watcher);
        }
        // Free space was handled above with a plain distance; here the distance is taken to the
        // nearest image across the seam.
        WrapTile tile = Wrapped.of(level);
        if (tile == null) {
            return false;
        }
        double range = TrafficRule.range(vanillaRange, carriesPlayer(entity));
        if (!TrafficRule.within(
                watcher.getX() - entity.getX(),
                watcher.getY() - entity.getY(),
                watcher.getZ() - entity.getZ(),
                tile.blocksX(),
                tile.blocksZ(),
                range)) {
            return false;
        }
        if (!entity.broadcastToPlayer(watcher)) {
            return false;
        }
        // Above the world top there are no chunks to track, so range and broadcast permission
        // alone decide.
        if (TrafficRule.aboveBlocks(entity.getY(), level.getMaxY() + 1)) {
            return true;
        }
        ChunkPos chunk = entity.chunkPosition();
        // Below the top, the watcher must also track the entity's chunk, as in vanilla; a level
        // that is not a server level never passes.
        return level instanceof ServerLevel server && server.getChunkSource().chunkMap.isChunkTracked(watcher, chunk.x(), chunk.z());
    }

    /**
     * Whether the entity keeps sending its updates: always in free space, and on a wrapped planet
     * while it is in space.
     */
    public static boolean keepsSending(Entity entity) {
        if (!ENABLED) {
            return false;
        }
        Level level = entity.level();
        if (FreeSpace.is(level)) {
            return true;
        }
        // Below the top on a wrapped planet, updates stop as in vanilla, for example over unloaded
        // chunks.
        return Wrapped.of(level) != null && inSpace(entity, level.getMaxY() + 1);
    }

    /**
     * In space: at or above the world top, or a player whose chunks are off.
     */
    public static boolean inSpace(Entity entity, int worldTop) {
        return TrafficRule.aboveBlocks(entity.getY(), worldTop)
                || entity instanceof ServerPlayer player && SpaceView.chunksOff(player);
    }

    /**
     * A player, or a vehicle with a player aboard.
     */
    private static boolean carriesPlayer(Entity entity) {
        // The passenger count is taken only for vehicles, so a player riding makes the vehicle use
        // the raised range.
        return entity instanceof Player || entity.isVehicle() && entity.countPlayerPassengers() > 0;
    }
}
