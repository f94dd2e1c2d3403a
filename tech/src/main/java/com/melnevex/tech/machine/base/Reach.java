/*
 * Finds the block entities a machine reaches over fluid pipes or data cables, and packs checklist
 * flags into a bit mask. byPipe and byData look at the six neighbours of the given position or
 * positions. They walk each distinct network found there once and pass every plug position to add.
 * add skips unloaded positions, the machine's own position and block entities already collected.
 * Nothing is kept between calls.
 */
package com.melnevex.tech.machine.base;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.steam.FluidPipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * What a machine reaches through its pipes or data cables, for the setup checklist on its
 * blueprint: the block entities plugged into the same networks, and the checklist bits.
 */
public final class Reach {

    private Reach() {
    }

    /** The loaded block entities on the fluid-pipe networks touching {@code pos}, itself excluded. */
    public static List<BlockEntity> byPipe(Level level, BlockPos pos) {
        List<BlockEntity> out = new ArrayList<>();
        // Networks are looked up only on the server; on a client level both finders return an
        // empty list.
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        GridManager grids = GridManager.of(server);
        // A network touching the machine on several faces is found once per face, so this list
        // keeps its plugs from being walked more than once.
        List<Grid> seen = new ArrayList<>();
        for (Direction d : Direction.values()) {
            Grid grid = grids.get(FluidPipes.FLUID_PIPES, pos.relative(d));
            if (grid == null || seen.contains(grid)) {
                continue;
            }
            seen.add(grid);
            for (FluidPipes.Plug plug : FluidPipes.plugs(server, grid)) {
                // The machine's own position is passed so add leaves the machine out of its own
                // results.
                add(server, plug.pos(), pos, out);
            }
        }
        return out;
    }

    /** The loaded block entities on the data-cable networks touching any of {@code positions}. */
    public static List<BlockEntity> byData(Level level, BlockPos... positions) {
        List<BlockEntity> out = new ArrayList<>();
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        List<Grid> seen = new ArrayList<>();
        for (BlockPos pos : positions) {
            for (Direction d : Direction.values()) {
                Grid grid = DataNetwork.at(server, pos.relative(d));
                if (grid == null || seen.contains(grid)) {
                    continue;
                }
                seen.add(grid);
                for (DataNetwork.Plug plug : DataNetwork.plugs(server, grid)) {
                    // A plug is dropped when it sits on any of the queried positions, so a machine
                    // spanning several blocks lists none of its own parts; add therefore gets no
                    // self position here.
                    boolean self = false;
                    for (BlockPos own : positions) {
                        self |= plug.pos().equals(own);
                    }
                    if (!self) {
                        add(server, plug.pos(), null, out);
                    }
                }
            }
        }
        return out;
    }

    private static void add(ServerLevel level, BlockPos at, BlockPos self, List<BlockEntity> out) {
        // Positions in unloaded chunks are skipped, so only loaded block entities are reported. A
        // null self never equals a position.
        if (at.equals(self) || !level.isLoaded(at)) {
            return;
        }
        BlockEntity be = level.getBlockEntity(at);
        // One block entity can sit on several networks or plug in at several points; this check
        // keeps it in the list once, in first-found order.
        if (be != null && !out.contains(be)) {
            out.add(be);
        }
    }

    /** Whether any of {@code reached} is one of {@code types}. */
    public static boolean any(List<BlockEntity> reached, Class<?>... types) {
        for (BlockEntity be : reached) {
            for (Class<?> type : types) {
                if (type.isInstance(be)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The checklist as a bit mask: bit {@code i} set when {@code done[i]}. */
    public static int bits(boolean... done) {
        // Example: bits(true, false, true) sets bits 0 and 2, giving 5.
        int bits = 0;
        for (int i = 0; i < done.length; i++) {
            if (done[i]) {
                bits |= 1 << i;
            }
        }
        return bits;
    }
}
