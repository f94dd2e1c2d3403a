package com.melnevex.core.flight;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The ground under a flight as far as the world knows it, and the open sky
 * above the level.
 *
 * <p>Loaded chunks answer with their surface; elsewhere a {@link Far}
 * provider may answer, and where nothing knows the ground the ceiling
 * stands in.</p>
 */
public final class FlightGround {
    private FlightGround() {}

    /** What a {@link Far} provider returns where it knows no ground. */
    public static final int UNKNOWN = Integer.MIN_VALUE;

    /**
     * How far around the position the ground search reads, in blocks, at
     * this spacing.
     */
    public static final int RADIUS = 32;
    public static final int SPACING = 16;

    /** Ground known beyond the loaded chunks, one provider for each side; either may be unset. */
    private static volatile @Nullable Far clientFar;
    private static volatile @Nullable Far serverFar;

    public static void provideClientFar(final @Nullable Far far) {
        clientFar = far;
    }

    public static void provideServerFar(final @Nullable Far far) {
        serverFar = far;
    }

    /** Above everything the level can hold: the open sky. */
    public static int ceiling(final Level level) {
        return level.getMaxY() + 1;
    }

    /**
     * The highest ground top sampled around the horizontal position, never
     * below the level's floor; see {@link #groundTop}.
     */
    public static int highest(final Level level, final double x, final double z) {
        final int bx = Mth.floor(x);
        final int bz = Mth.floor(z);
        int top = level.getMinY();
        // With a radius of 32 and a spacing of 16 this reads a 5 by 5 grid of 25 columns.
        for (int dx = -RADIUS; dx <= RADIUS; dx += SPACING) {
            for (int dz = -RADIUS; dz <= RADIUS; dz += SPACING) {
                top = Math.max(top, groundTop(level, bx + dx, bz + dz));
            }
        }
        return top;
    }

    /**
     * The top of the ground at one column: the loaded chunk's surface, else the
     * far provider's answer, else the ceiling.
     */
    public static int groundTop(final Level level, final int bx, final int bz) {
        final int ceiling = ceiling(level);
        // getChunkNow never loads or generates a chunk, so the search never forces any world work.
        final LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk != null) {
            // The heightmap gives the highest block, so one is added to get the first free block
            // above it, clamped to the ceiling.
            return Math.min(ceiling, chunk.getHeight(Heightmap.Types.WORLD_SURFACE, bx & 15, bz & 15) + 1);
        }
        // The provider is chosen by the level's side, so a client provider never answers for a
        // server level.
        final Far far = level.isClientSide() ? clientFar : serverFar;
        if (far != null) {
            final int ring = far.groundTop(level, bx, bz);
            if (ring != UNKNOWN) {
                return Math.clamp(ring, level.getMinY(), ceiling);
            }
        }
        // Unknown ground counts as reaching the ceiling, so a flight over unseen land gets the
        // lowest altitude factor.
        return ceiling;
    }

    /** The flight altitude factor over the highest ground around and under the ceiling. */
    public static double altitudeFactor(final Level level, final double x, final double y, final double z) {
        return FlightSpeed.altitudeFactor(y - highest(level, x, z), y - ceiling(level));
    }

    /** A provider of ground tops outside the loaded chunks; {@link #UNKNOWN} where it knows none. */
    @FunctionalInterface
    public interface Far {
        int groundTop(Level level, int bx, int bz);
    }
}
