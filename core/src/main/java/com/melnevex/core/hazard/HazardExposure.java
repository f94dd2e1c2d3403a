package com.melnevex.core.hazard;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Adapts a loaded {@link Level} to {@link ExposureModel}'s probes.
 */
public final class HazardExposure {
    private HazardExposure() {
    }

    /** Whether the block at {@code pos} counts as underground; an unloaded chunk counts as underground. */
    public static boolean underground(Level level, BlockPos pos) {
        LevelChunk chunk = HazardBraces.loaded(level, pos);
        if (chunk == null) {
            return true;
        }
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        if (y >= top) {
            return false;
        }
        var probe = new LevelProbe(level);
        // Planets know their ground height; elsewhere the natural terrain cover decides.
        if (PlanetFacts.planetOf(level) != null) {
            int ground = Environment.facts(level, x, z).groundY();
            return ExposureModel.underground(probe, x, y, z, ground, top);
        }
        return ExposureModel.undergroundByCover(probe.natural(), x, y, z, top);
    }

    /**
     * Whether the block at {@code pos} is exposed to wind blowing along
     * ({@code windDirX}, {@code windDirZ}).
     */
    public static boolean exposedToWind(Level level, BlockPos pos, double windDirX, double windDirZ) {
        return ExposureModel.exposedToWind(new LevelProbe(level),
                pos.getX(), pos.getY(), pos.getZ(), windDirX, windDirZ);
    }

    /**
     * Whether a cell has a roof above it.
     */
    public static boolean roof(Level level, BlockPos pos) {
        return ExposureModel.roof(new LevelProbe(level), pos.getX(), pos.getY(), pos.getZ());
    }

    /** Whether a cell is enclosed. */
    public static boolean enclosed(Level level, BlockPos pos) {
        return ExposureModel.enclosed(new LevelProbe(level), pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Whether {@code state} stops the wind: the collision test, except that liquids,
     * bars and fences never block it, and gates, doors and trapdoors block it only
     * while closed.
     */
    public static boolean blocksWind(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isAir()) {
            return false;
        }
        var block = state.getBlock();
        if (block instanceof LiquidBlock
                || block instanceof IronBarsBlock
                || block instanceof FenceBlock) {
            return false;
        }
        // A block without an OPEN property is treated as closed.
        if (block instanceof FenceGateBlock || block instanceof DoorBlock
                || block instanceof TrapDoorBlock) {
            return !state.getValueOrElse(BlockStateProperties.OPEN, false);
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A probe over the level that caches the last chunk looked up. Not thread-safe.
     */
    static final class LevelProbe implements ExposureModel.Probe {
        private final Level level;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private LevelChunk chunk;
        /**
         * Integer.MIN_VALUE chunk coordinates guarantee the first lookup loads a chunk.
         */
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;

        LevelProbe(Level level) {
            this.level = level;
        }

        private BlockState state(int x, int y, int z) {
            int cx = x >> 4;
            int cz = z >> 4;
            if (cx != chunkX || cz != chunkZ) {
                // getChunkNow never loads a chunk; an unloaded one is cached as null until the
                // probe moves to another chunk.
                chunk = level.getChunkSource().getChunkNow(cx, cz);
                chunkX = cx;
                chunkZ = cz;
            }
            return chunk == null ? null : chunk.getBlockState(cursor.set(x, y, z));
        }

        /**
         * Above the build limit is open air (0), below it is solid (1), an unloaded chunk is
         * unknown (-1), and otherwise 1 means the block stops the wind.
         */
        @Override
        public int at(int x, int y, int z) {
            if (y > level.getMaxY()) {
                return 0;
            }
            if (y < level.getMinY()) {
                return 1;
            }
            BlockState state = state(x, y, z);
            if (state == null) {
                return -1;
            }
            // cursor still holds (x, y, z) from state(), so it is the position being tested.
            return blocksWind(state, level, cursor) ? 1 : 0;
        }

        /**
         * Same cache as at(), but 1 means natural terrain and everything outside the build range
         * counts as open.
         */
        ExposureModel.Probe natural() {
            return (x, y, z) -> {
                if (y > level.getMaxY() || y < level.getMinY()) {
                    return 0;
                }
                BlockState state = state(x, y, z);
                if (state == null) {
                    return -1;
                }
                return HazardRating.terrain(state) ? 1 : 0;
            };
        }
    }
}
