package com.melnevex.tech.computer.bus;

import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridKind;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Turns a {@link Grid} of connected {@link DataCableBlock}s into plugs and the {@link Device}s behind them.
 *
 * <p>Only loaded blocks are read; chunks are never loaded by this class. Each device is listed once.</p>
 */
public final class DataNetwork {

    /**
     * A cable block always joins the grid of a neighbouring cable; 256 is passed to GridKind
     * without further meaning here.
     */
    public static final GridKind DATA_CABLES = new GridKind(
            "data_cables",
            state -> state.getBlock() instanceof DataCableBlock,
            GridKind.JoinRule.ALWAYS,
            256);

    /** Re-scan interval for device plugs. */
    private static final int REFRESH_TICKS = 100;

    public record Plug(BlockPos pos, Direction face) {}

    /** A grid's plugs at a snapshot tick; {@code whole} is false when some cable was not loaded. */
    private record Plugs(List<Plug> list, long builtAt, boolean whole) {}

    /**
     * Weak keys let a grid that is no longer used drop its cached plugs and chunk list along with
     * it.
     */
    private static final Map<Grid, Plugs> CACHE = new WeakHashMap<>();

    /**
     * A grid's chunk list is worked out once and kept for as long as the grid object lives.
     */
    private static final Map<Grid, long[]> CHUNKS = new WeakHashMap<>();

    @Nullable
    public static Grid at(ServerLevel level, BlockPos pos) {
        return GridManager.of(level).get(DATA_CABLES, pos);
    }

    public static List<Plug> plugs(ServerLevel level, Grid grid) {
        return scan(level, grid).list();
    }

    private static Plugs scan(ServerLevel level, Grid grid) {
        long now = level.getGameTime();
        Plugs cached = CACHE.get(grid);
        // A cache hit needs to be under 100 ticks old, and either complete or still incomplete
        // because cables remain unloaded; a partial scan taken when everything has since loaded is
        // redone.
        if (cached != null && now - cached.builtAt() < REFRESH_TICKS && (cached.whole() || !cablesLoaded(level, grid))) return cached;

        List<Plug> found = new ArrayList<>();
        boolean whole = true;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        for (LongIterator nodes = grid.nodes().iterator(); nodes.hasNext(); ) {
            at.set(nodes.nextLong());
            // Unloaded cables are skipped and the result is marked partial, never loaded.
            if (!level.isLoaded(at)) {
                whole = false;
                continue;
            }

            BlockState cable = level.getBlockState(at);
            // The node might have become a different block since the grid was built.
            if (!(cable.getBlock() instanceof DataCableBlock)) continue;

            for (Direction d : Direction.values()) {
                if (cable.getValue(DataCableBlock.SIDES.get(d)) == PipeSide.BLOCK) {
                    // The capability lives at the plugged block, entered through its far face.
                    found.add(new Plug(at.relative(d), d.getOpposite()));
                }
            }
        }

        // An immutable copy, so callers cannot change what is cached.
        Plugs plugs = new Plugs(List.copyOf(found), now, whole);
        CACHE.put(grid, plugs);
        return plugs;
    }

    /** True when the grid is complete, all its cable chunks are loaded, and every plugged block is loaded. */
    public static boolean inSight(ServerLevel level, Grid grid) {
        // The cheap chunk check runs before any scan.
        if (grid.incomplete() || !cablesLoaded(level, grid)) return false;

        Plugs plugs = scan(level, grid);
        if (!plugs.whole()) return false;

        for (Plug plug : plugs.list()) {
            // A plug block can lie in a chunk next to, but outside, the cable chunks.
            if (!level.isLoaded(plug.pos())) return false;
        }
        return true;
    }

    private static boolean cablesLoaded(ServerLevel level, Grid grid) {
        for (long chunk : CHUNKS.computeIfAbsent(grid, DataNetwork::chunksOf)) {
            if (!level.getChunkSource().hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) return false;
        }
        return true;
    }

    private static long[] chunksOf(Grid grid) {
        LongOpenHashSet chunks = new LongOpenHashSet();
        for (LongIterator nodes = grid.nodes().iterator(); nodes.hasNext(); ) {
            long node = nodes.nextLong();
            // A block coordinate shifted right by 4 gives its chunk coordinate: x = 37 is in chunk
            // 2.
            chunks.add(ChunkPos.pack(BlockPos.getX(node) >> 4, BlockPos.getZ(node) >> 4));
        }
        return chunks.toLongArray();
    }

    /** The plugged devices, deduplicated. */
    public static List<Device> devices(ServerLevel level, Grid grid) {
        List<Device> out = new ArrayList<>();
        for (Found f : found(level, grid)) out.add(f.device());
        return out;
    }

    /** A plugged device and the block its capability lives on. */
    public record Found(Device device, BlockPos pos) {}

    /** The plugged devices with the position of their block; each device is listed once, at the first plug found. */
    public static List<Found> found(ServerLevel level, Grid grid) {
        List<Found> out = new ArrayList<>();
        for (Plug plug : plugs(level, grid)) {
            // Plugs come from a cache up to 100 ticks old, so their blocks may have unloaded
            // since.
            if (!level.isLoaded(plug.pos())) continue;

            Device d = level.getCapability(DeviceCapabilities.DEVICE, plug.pos(), plug.face());
            if (d == null) continue;

            boolean seen = false;
            for (Found f : out) {
                // The same device is often reached through several plugs; the identity test is
                // tried before equals.
                if (f.device() == d || f.device().equals(d)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) out.add(new Found(d, plug.pos().immutable()));
        }
        return out;
    }

    private DataNetwork() {
    }
}
