package com.melnevex.tech.steam;

import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridKind;
import com.melnevex.tech.grid.GridManager;
import com.melnevex.tech.logistics.PipeSide;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The fluid pipe network on top of {@link com.melnevex.tech.grid.GridManager}.
 *
 * <p>This is what the machines see of it: pushing fluid into a pipe network
 * means finding the tanks hanging off it and splitting the fluid between them.
 */
public final class FluidPipes {

    /**
     * Any block that is a FluidPipeBlock joins this grid kind, whatever its tier.
     */
    public static final GridKind FLUID_PIPES =
            new GridKind("fluid_pipes", s -> s.getBlock() instanceof FluidPipeBlock,
                    GridKind.JoinRule.ALWAYS, 256);

    /** Throughput of one pipe per tick, in mB. */
    public static final int MB_PER_TICK = 100;

    /** How many ticks a cached plug list stays valid. */
    private static final int REFRESH_TICKS = 40;

    private FluidPipes() {
    }

    /** One end of the network: a tank position and its face toward the pipe. */
    public record Plug(BlockPos pos, Direction face) {}

    private record Plugs(List<Plug> list, long builtAt) {}

    /**
     * Keyed weakly by grid, so entries for grids no longer referenced elsewhere can be dropped.
     */
    private static final Map<Grid, Plugs> CACHE = new WeakHashMap<>();

    /** Every fluid capability exposed to {@code grid}, one entry per pipe side. */
    public static List<Plug> plugs(ServerLevel level, Grid grid) {
        long now = level.getGameTime();
        Plugs cached = CACHE.get(grid);
        // Reused while younger than REFRESH_TICKS; e.g. built at tick 100, it is rebuilt from tick
        // 140 on, so a tank added or removed can go unseen for up to 40 ticks.
        if (cached != null && now - cached.builtAt() < REFRESH_TICKS) return cached.list();

        List<Plug> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (LongIterator it = grid.nodes().iterator(); it.hasNext(); ) {
            // The mutable position is reused for every node; Plug gets an immutable copy from
            // relative().
            at.set(it.nextLong());
            BlockState pipe = level.getBlockState(at);
            // Nodes that are no longer pipes are skipped instead of failing on the missing side
            // properties.
            if (!(pipe.getBlock() instanceof FluidPipeBlock)) continue;
            for (Direction d : Direction.values()) {
                // Only BLOCK sides are plugs; sides that lead to another pipe are links inside the
                // network.
                if (pipe.getValue(FluidPipeBlock.SIDES.get(d)) == PipeSide.BLOCK)
                    found.add(new Plug(at.relative(d), d.getOpposite()));
            }
        }
        // The cached list is immutable so callers cannot change what later calls see.
        List<Plug> list = List.copyOf(found);
        CACHE.put(grid, new Plugs(list, now));
        return list;
    }

    /**
     * Push up to {@code amount} mB of {@code fluid} from {@code from} into
     * whatever tanks are hanging off the pipe network next to it.
     *
     * @return the amount actually accepted (≤ {@code amount})
     */
    public static int push(ServerLevel level, BlockPos from, Fluid fluid, int amount) {
        if (amount <= 0) return 0;
        List<ResourceHandler<FluidResource>> targets = new ArrayList<>();
        List<Grid> seen = new ArrayList<>();
        GridManager manager = GridManager.of(level);
        for (Direction d : Direction.values()) {
            Grid grid = manager.get(FLUID_PIPES, from.relative(d));
            // Two sides of the source may touch the same grid; each grid is scanned only once.
            if (grid == null || seen.contains(grid)) continue;
            seen.add(grid);
            for (Plug plug : plugs(level, grid)) {
                // Never feed back into the tank we're drawing from.
                if (plug.pos().equals(from) || !level.isLoaded(plug.pos())) continue;
                ResourceHandler<FluidResource> h = level.getCapability(
                        Capabilities.Fluid.BLOCK, plug.pos(), plug.face());
                // A handler reached through several pipes is added once, so it does not get
                // several shares.
                if (h != null && !targets.contains(h)) targets.add(h);
            }
        }
        if (targets.isEmpty()) return 0;

        FluidResource resource = FluidResource.of(fluid);
        // All inserts share one root transaction and are committed together after the split.
        try (Transaction tx = Transaction.openRoot()) {
            int moved = share(amount, targets.size(),
                    (i, share) -> targets.get(i).insert(resource, share, tx));
            tx.commit();
            return moved;
        }
    }

    @FunctionalInterface
    public interface Target { int take(int target, int amount); }

    /**
     * Split {@code amount} between {@code targets} by taking asks. Tanks are
     * not symmetric — a nearly-full one returns almost nothing for its share
     * — so when shares leave fluid behind a second pass pours the remainder
     * into whoever can still take it.
     */
    public static int share(int amount, int targets, Target target) {
        int moved = 0;
        // At most two passes; the loops stop early once the full amount is placed.
        for (int round = 0; round < 2 && moved < amount; round++) {
            for (int i = 0; i < targets && moved < amount; i++) {
                int left = amount - moved;
                // First pass gives each remaining target an even share of what is left, at least
                // 1: 100 mB over 3 tanks asks 33, then 33, then whatever remains. Second pass
                // offers all that is left to each in turn.
                int share = round == 0 ? Math.max(1, left / (targets - i)) : left;
                moved += target.take(i, share);
            }
        }
        return moved;
    }
}
