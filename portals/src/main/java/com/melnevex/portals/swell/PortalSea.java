package com.melnevex.portals.swell;

import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Sea;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The Portals {@link Sea}: the water surface built from the shore screen, the swell field and the
 * sea states, with the wave periods taken from the planet via {@link PlanetFacts}.
 */
public final class PortalSea implements Sea {

    /**
     * One shared instance, so everything that asks Sea reads the same per-level memory in
     * SeaStates.
     */
    private static final PortalSea INSTANCE = new PortalSea();

    /**
     * The planet's periods on the client, where the planet is not read from the save. Replaceable
     * through {@link #clientPeriods(Function)}.
     */
    private static volatile Function<Level, int[]> clientPeriods = level -> new int[2];

    private PortalSea() {}

    /** Make this the world's sea. */
    public static void install() {
        Sea.install(INSTANCE);
    }

    /** Set what the client reads as a level's periods. */
    public static void clientPeriods(Function<Level, int[]> periods) {
        clientPeriods = periods;
    }

    /**
     * The planet's periods in blocks: from the planet on a server level, from the client provider
     * otherwise.
     */
    public static int[] periods(Level level) {
        // Only a server level has its planet on hand; any other level asks the client provider.
        if (level instanceof ServerLevel) {
            var planet = PlanetFacts.planetOf(level);
            // With no planet the periods are {0, 0}, and snap then leaves every wavevector
            // unsnapped.
            return planet == null ? new int[2] : new int[] { planet.width(), planet.depth() };
        }
        // The provider is called on every query, so it should be cheap; it must return at least
        // two entries, since table reads p[0] and p[1].
        return clientPeriods.apply(level);
    }

    /** The planet's dispersion table, from the shared cache. */
    public static SwellField.Table table(Level level) {
        var p = periods(level);
        return SwellField.table(p[0], p[1]);
    }

    /**
     * The shore screen's view of this level, sharing one cursor: a block in an unloaded chunk answers
     * air and no sky light.
     */
    public static SwellShore.Blocks blocks(Level level) {
        // The cursor is shared by both methods and is not thread-safe; each call to blocks makes
        // its own, so one view must stay on one thread.
        var cursor = new BlockPos.MutableBlockPos();
        return new SwellShore.Blocks() {
            @Override public BlockState state(int x, int y, int z) {
                // The hasChunk check keeps a lookup from loading or generating a chunk; x >> 4
                // floors negatives, so -1 maps to chunk -1.
                return level.hasChunk(x >> 4, z >> 4) ? level.getBlockState(cursor.set(x, y, z)) : AIR;
            }
            @Override public int sky(int x, int y, int z) {
                return level.hasChunk(x >> 4, z >> 4)
                                ? level.getBrightness(LightLayer.SKY, cursor.set(x, y, z))
                                : 0;
            }
        };
    }

    private static final BlockState AIR =
                    Blocks.AIR.defaultBlockState();

    @Override
    public @Nullable Surface at(Level level, double x, double z, float partialTick) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Returning null for an unloaded column keeps getHeight from touching a missing chunk.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return null;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // Half a block below the motion-blocking top, so the search starts inside the top water
        // block rather than in the air above it.
        return at(level, x, top - 0.5, z, partialTick);
    }

    @Override
    public @Nullable Surface at(Level level, double x, double y, double z, float partialTick) {
        return surface(level, x, y, z, partialTick, null);
    }

    /** A caller's cache of a cell's shore corners, reused for up to 20 ticks. */
    public static final class Memory {
        /**
         * Long.MIN_VALUE as key forces a computation on first use, since BlockPos.asLong never
         * yields it for a valid position.
         */
        long key = Long.MIN_VALUE, tick;
        float @Nullable [][] corners;
    }

    /**
     * The water surface under a body: the screen's height, the shore's taper and exposure, the
     * field's displacement and the local sea state.
     *
     * <p>Returns null where the chunk is not loaded or there is no water surface nearby.
     */
    public static @Nullable Surface surface(Level level, double x, double y, double z,
                    float partialTick, @Nullable Memory memory) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (!level.hasChunk(bx >> 4, bz >> 4)) return null;
        var blocks = blocks(level);
        int cellY = SwellShore.nearestSurface(blocks, bx, y, bz);
        if (cellY == Integer.MIN_VALUE) return null;
        long tick = level.getGameTime();
        long key = BlockPos.asLong(bx, cellY, bz);
        float[][] corners;
        if (memory == null || memory.key != key || memory.corners == null
                        || tick < memory.tick || tick - memory.tick >= 20) {
            corners = SwellShore.corners(blocks, bx, cellY, bz, SeaStates.openness(level), tick);
            if (memory != null) {
                memory.key = key;
                memory.tick = tick;
                memory.corners = corners;
            }
        } else {
            corners = memory.corners;
        }
        var shore = SwellShore.blend(corners, bx, bz, x, z);
        // Fractional ticks, so the field moves smoothly between server ticks.
        double ticks = tick + (double) partialTick;
        var table = table(level);
        float[] amplitudes = SeaStates.amplitudes(level, x, z, ticks, table);
        var motion = SwellField.atPoint(table, amplitudes, shore, x, z, ticks / 20.0);
        var state = SeaStates.stateAt(level, x, z, ticks, table);
        // The fluid's own height places the surface within its cell.
        double surfaceY = cellY + blocks.state(bx, cellY, bz).getFluidState().getOwnHeight();
        return new Surface(surfaceY, motion.dy(), motion.slopeX(), motion.slopeZ(),
                        motion.u(), motion.v(), state.hs(), state.period(),
                        state.dirX(), state.dirZ());
    }
}
