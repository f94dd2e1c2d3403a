/*
 * Finds whether a level's x and z wrap, and moves riders across its edges. A level's tile comes
 * from the tile the level itself carries, or else from the size of a planet generator. wrapRide
 * gets the offset back into the tile from WrapTile, turns it into whole chunks, and shifts the
 * client view of each player aboard through WrapShift. It then moves the ridden entity.
 * placeInside does the same move without the client view or any packet.
 */
package com.melnevex.portals.wrap;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jspecify.annotations.Nullable;

/**
 * The wrapped surface of a planet: its x and z repeat every planet width, so one tile of chunks
 * holds the whole world and whatever walks off one edge comes back in at the other.
 */
public final class PlanetWrap {
    private PlanetWrap() {
    }

    /** The level's tile, or null when it is not a wrapped planet. */
    public static @Nullable WrapTile of(ServerLevel level) {
        // A level that carries its own tile answers with that tile, even null; only other levels
        // fall back to tileOf on their generator.
        return Wrapped.of(level);
    }

    /** The tile a generator makes: a planet's size in chunks; null for any other generator. */
    public static @Nullable WrapTile tileOf(@Nullable ChunkGenerator generator) {
        if (generator instanceof PlanetChunkGenerator planet) {
            // Every other generator gets null below, so only planet dimensions wrap.
            return new WrapTile(planet.settings().sizeX(), planet.settings().sizeZ());
        }
        return null;
    }

    /** A player, or a vehicle with a player aboard. */
    public static boolean carriesPlayer(Entity entity) {
        // && binds tighter than ||, so any Player counts, and any other entity counts only when it
        // carries at least one player passenger.
        return entity instanceof Player || entity.isVehicle() && entity.countPlayerPassengers() > 0;
    }

    /**
     * Brings a player (or the vehicle carrying one) that left the tile back into it by whole tiles.
     * Players aboard have their view moved with them when the jump is large against their view
     * distance, so the client keeps the chunks it already holds.
     */
    public static void wrapRide(WrapTile tile, Entity entity) {
        double dx = tile.shiftX(entity.getX());
        double dz = tile.shiftZ(entity.getZ());
        // A zero offset on both axes means the entity is already inside the tile, so no view shift
        // or teleport is sent.
        if (dx == 0.0D && dz == 0.0D) {
            return;
        }
        // The offset is in blocks and covers whole tiles, so dividing by 16 gives chunks: an
        // offset of -1024.0 becomes -64. Rounding absorbs floating-point error in the division.
        int chunksX = (int) Math.round(dx / 16.0);
        int chunksZ = (int) Math.round(dz / 16.0);
        // The list includes the ridden entity itself and is copied before anything moves. Views
        // are shifted before the teleport below.
        for (Entity rider : entity.getSelfAndPassengers().toList()) {
            if (rider instanceof ServerPlayer player && WrapShift.worthShifting(player, chunksX, chunksZ)) {
                WrapShift.shift(player, chunksX, chunksZ);
            }
        }
        // A player with a connection is moved through it, so the client hears of the new position.
        // Other entities, and players without a connection, use teleportTo.
        if (entity instanceof ServerPlayer player && player.connection != null) {
            player.connection.teleport(entity.getX() + dx, entity.getY(), entity.getZ() + dz,
                    entity.getYRot(), entity.getXRot());
        } else {
            entity.teleportTo(entity.getX() + dx, entity.getY(), entity.getZ() + dz);
        }
    }

    /** Sets a player's position inside the tile directly, without telling a client. */
    public static void placeInside(WrapTile tile, ServerPlayer player) {
        // Nothing is sent, so the caller must make sure the client learns this position some other
        // way.
        player.setPos(player.getX() + tile.shiftX(player.getX()), player.getY(),
                player.getZ() + tile.shiftZ(player.getZ()));
    }
}
