package com.melnevex.environment.weather.server;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Snow under the local weather: whether a fall freezes, how deep a blizzard piles, extra precipitation ticks in blizzards,
 * melting in warm air, and settling drifts back down after a blizzard has passed.
 */
public final class WeatherSnow {

    /** At or below this temperature (°C) snow and ice do not melt. */
    public static final double MELT_C = 2.0;

    /** How long after a chunk's last blizzard its drifts may still settle. */
    public static final long SETTLE_TICKS = 72_000;

    /** Extra precipitation rolls per tick speed in a blizzard chunk. */
    public static final int EXTRA = 3;

    /**
     * When each chunk last had a blizzard, so drifts above the normal snow height can settle back afterwards.
     *
     * <p>An entry older than {@link #SETTLE_TICKS} is removed when it is met in {@link #recent}; {@link #MAX_CHUNKS} bounds the
     * map's size.
     */
    public static final class Drifts {
        static final int MAX_CHUNKS = 16_384;

        private final Long2LongOpenHashMap last = new Long2LongOpenHashMap();

        /** This chunk had a blizzard now. */
        public void blizzard(long chunk, long now) {
            // Pruning only happens when a new chunk would push past the cap; refreshing a chunk
            // already present never prunes.
            if (last.size() >= MAX_CHUNKS && !last.containsKey(chunk)) {
                /* Full: first drop the expired entries. */
                last.long2LongEntrySet().removeIf(e -> now - e.getLongValue() > SETTLE_TICKS);
                if (last.size() >= MAX_CHUNKS) {
                    /* Still full with nothing expired: forget everything. */
                    last.clear();
                }
            }
            last.put(chunk, now);
        }

        /** Had a blizzard within the settling window. */
        public boolean recent(long chunk, long now) {
            if (!last.containsKey(chunk)) {
                return false;
            }
            // The window is inclusive: an entry exactly SETTLE_TICKS old still counts as recent.
            if (now - last.get(chunk) <= SETTLE_TICKS) {
                return true;
            }
            /* Expired entries are dropped the moment they are met. */
            last.remove(chunk);
            return false;
        }

        /** Chunks still remembered. */
        public int size() {
            return last.size();
        }
    }

    private WeatherSnow() {
    }

    /**
     * The snow accumulation cap at {@code pos}: vanilla's, raised to the blizzard depth rule (at most 8 layers) inside a
     * blizzard, which is also recorded for later settling.
     */
    public static int cap(ServerLevel level, PlanetWeather planet, BlockPos pos, int vanilla) {
        if (!planet.columns().blizzard(pos.getX(), pos.getZ())) {
            return vanilla;
        }
        planet.drifts.blizzard(ChunkPos.pack(pos), level.getGameTime());
        // Example: a blizzard depth of 12 gives 8, and with vanilla 1 the cap is 8; a vanilla cap
        // above 8 is kept.
        return Math.max(vanilla, Math.min(8, WeatherRules.blizzardDepth(level)));
    }

    /**
     * In a chunk with a blizzard, roll {@link #EXTRA} times the tick speed for extra precipitation ticks at random columns.
     */
    public static void extraTicks(ServerLevel level, PlanetWeather planet, LevelChunk chunk, int tickSpeed) {
        // A tick speed of zero or less means random ticks are off, so no extra rolls happen.
        if (tickSpeed <= 0) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        if (!planet.columns().blizzardInChunk(minX, minZ)) {
            return;
        }
        planet.drifts.blizzard(pos.pack(), level.getGameTime());
        for (int i = 0; i < tickSpeed * EXTRA; i++) {
            // Each roll has a 1 in 48 chance, so with tick speed 3 the chunk gets 9 rolls, about
            // 0.19 extra ticks per tick.
            if (level.getRandom().nextInt(48) == 0) {
                level.tickPrecipitation(level.getBlockRandomPos(minX, 0, minZ, 15));
            }
        }
    }

    /**
     * Whether snow may form at {@code pos}: the local fall there is snow, the position is inside the build height with a
     * block light below 10, and the block is air or snow where a snow layer can survive.
     */
    public static boolean snows(ServerLevel level, Biome biome, BlockPos pos) {
        if (LocalWeathers.falls(level, pos, biome.getPrecipitationAt(pos, level.getSeaLevel())) != Biome.Precipitation.SNOW) {
            return false;
        }
        if (!level.isInsideBuildHeight(pos.getY()) || level.getBrightness(LightLayer.BLOCK, pos) >= 10) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return (state.isAir() || state.is(Blocks.SNOW)) && Blocks.SNOW.defaultBlockState().canSurvive(level, pos);
    }

    /**
     * Whether water at {@code pos} freezes: the air one block above is below 0°C, or the weather gives no temperature (NaN).
     */
    public static boolean freezes(ServerLevel level, BlockPos pos) {
        double t = LocalWeathers.temperatureC(level, pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5);
        // A NaN temperature counts as freezing, unlike melt, where NaN means no melting.
        return Double.isNaN(t) || t < 0.0;
    }

    /**
     * At the column's motion-blocking top, melt snow one layer at a time, or turn ice just below into water, when the air is
     * warmer than {@link #MELT_C}. A NaN temperature leaves the column alone.
     */
    public static void melt(ServerLevel level, BlockPos pos) {
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        BlockState state = level.getBlockState(top);
        BlockPos below = top.below();
        boolean snow = state.is(Blocks.SNOW);
        // Ice is only checked when the top is not snow, so a snow layer on ice melts before the
        // ice.
        boolean ice = !snow && level.getBlockState(below).is(Blocks.ICE);
        if (!snow && !ice) {
            return;
        }
        double t = LocalWeathers.temperatureC(level, top.getX() + 0.5, top.getY() + 0.5, top.getZ() + 0.5);
        // Melting needs a temperature strictly above MELT_C; at exactly 2.0 °C nothing melts.
        if (Double.isNaN(t) || t <= MELT_C) {
            return;
        }
        if (ice) {
            level.setBlockAndUpdate(below, IceBlock.meltsInto());
            return;
        }
        int layers = state.getValue(SnowLayerBlock.LAYERS);
        if (layers > 1) {
            level.setBlockAndUpdate(top, state.setValue(SnowLayerBlock.LAYERS, layers - 1));
        } else {
            level.removeBlock(top, false);
        }
    }

    /**
     * Outside a blizzard, in a chunk that had one recently, take one layer off snow at the column's top that is deeper than
     * the max snow accumulation game rule, if the biome there is cold enough to snow.
     */
    public static void settle(ServerLevel level, PlanetWeather planet, BlockPos pos) {
        /* A blizzard keeps its own drifts. */
        if (planet.columns().blizzard(pos.getX(), pos.getZ())) {
            return;
        }
        if (!planet.drifts.recent(ChunkPos.pack(pos), level.getGameTime())) {
            return;
        }
        BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        BlockState state = level.getBlockState(top);
        if (!state.is(Blocks.SNOW)) {
            return;
        }
        int layers = state.getValue(SnowLayerBlock.LAYERS);
        // A game rule of 0 or below is treated as 1, so settling never strips the last layer.
        int cap = Math.max(1, level.getGameRules().get(GameRules.MAX_SNOW_ACCUMULATION_HEIGHT));
        if (layers <= cap) {
            return;
        }
        if (!level.getBiome(top).value().coldEnoughToSnow(top, level.getSeaLevel())) {
            return;
        }
        // One layer per call, so a deep drift settles over many random ticks within the window.
        level.setBlockAndUpdate(top, state.setValue(SnowLayerBlock.LAYERS, layers - 1));
    }

}
