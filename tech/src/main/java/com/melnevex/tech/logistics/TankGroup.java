package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.CircuitSolver;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.grid.GridManager;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * A connected run of tanks treated as one powered cell. Each tick the members report the
 * power fed into them, a shared buffer settles that against the group's draw, the stored
 * charge is spread back over the members, and the online state is pushed to every member
 * when it changes.
 */
public final class TankGroup {
    /** The idle draw of a tank member, per block on the grid. */
    public static final long IDLE_MILLIWATTS_PER_BLOCK = 250;
    /** What the buffer can hold, per member. */
    public static final long CHARGE_MJ_PER_BLOCK = 2_000;
    /** Extra current requested while the buffer is not full. */
    private static final int CHARGE_MILLIAMPS = 100;

    /**
     * Members are the grid's nodes at the moment of construction; the group stays cached until the
     * grid is forgotten.
     */
    private final Grid grid;
    private final List<BlockPos> members;
    private final EnergyBuffer energy;
    private long lastTick = Long.MIN_VALUE;
    private boolean online;
    // False until the first tick has painted the online state onto every member.
    private boolean shown;
    private int feeders;

    /**
     * Seeds the buffer from the charges the loaded members already hold, so the stored charge
     * persists across reloads.
     */
    private TankGroup(ServerLevel level, Grid grid) {
        this.grid = grid;
        this.members = new ArrayList<>();
        for (LongIterator it = grid.nodes().iterator(); it.hasNext(); ) {
            members.add(BlockPos.of(it.nextLong()));
        }
        // Sorting fixes the member order, so spare remainder charge always lands on the same
        // members.
        this.members.sort(BlockPos::compareTo);
        // Capacity is per member, with at least one slot; for example, 3 members hold 6000 mJ.
        this.energy = new EnergyBuffer(CHARGE_MJ_PER_BLOCK * Math.max(1, members.size()));
        long charge = 0;
        for (TankMember tank : loaded(level)) {
            charge += tank.charge();
        }
        energy.setStoredMillijoules(charge);
        // Starts online when the stored charge covers one second of draw: charge times 20 ticks
        // must reach the draw in milliwatts.
        this.online = charge * 20L >= drawMilliwatts();
        // `shown` stays false: the first tick() paints every member from the seed above.
    }

    /** Per-level cache of groups by grid id, dropped when a grid is forgotten. */
    private static final class Groups implements GridManager.Listener {
        private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<TankGroup> byGrid =
                new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

        @Override
        public void blocksChanged(BlockPos pos, int reach) {
        }

        @Override
        public void chunkChanged(ChunkPos chunk) {
        }

        /**
         * Removing the entry stops a stale group from outliving a grid that has been rebuilt.
         */
        @Override
        public void gridForgotten(Grid grid) {
            byGrid.remove(grid.id());
        }
    }

    public static @Nullable TankGroup of(ServerLevel level, BlockPos pos) {
        return of(level, LogisticsGrids.ITEM_TANKS, pos);
    }

    public static @Nullable TankGroup fluidAt(ServerLevel level, BlockPos pos) {
        return of(level, LogisticsGrids.FLUID_TANKS, pos);
    }

    /**
     * Returns null when the position is on no grid of this kind; otherwise the group is made
     * lazily and cached per grid id.
     */
    private static @Nullable TankGroup of(ServerLevel level, com.melnevex.tech.grid.GridKind kind, BlockPos pos) {
        GridManager grids = GridManager.of(level);
        Grid grid = grids.get(kind, pos);
        if (grid == null) {
            return null;
        }
        Groups groups = grids.attach(Groups.class, Groups::new);
        TankGroup group = groups.byGrid.get(grid.id());
        if (group == null) {
            group = new TankGroup(level, grid);
            groups.byGrid.put(grid.id(), group);
        }
        return group;
    }

    public long id() {
        return grid.id();
    }

    public int size() {
        return members.size();
    }

    public boolean online() {
        return online;
    }

    public int feeders() {
        return feeders;
    }

    public long drawMilliwatts() {
        return IDLE_MILLIWATTS_PER_BLOCK * members.size();
    }

    /** The buffer's charge. */
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    /** The member positions, sorted. */
    public List<BlockPos> members() {
        return members;
    }

    /** One game tick of the cell, run at most once per tick: supply, account, rescue, restore, reveal. */
    public void tick(ServerLevel level) {
        // Several members may call tick in the same game tick; only the first call does any work.
        long now = level.getGameTime();
        if (lastTick == now) {
            return;
        }
        lastTick = now;
        List<TankMember> tanks = loaded(level);
        long in = 0;
        int fed = 0;
        for (TankMember tank : tanks) {
            // Drains this member's supply; only members that supplied power count as feeders.
            long mw = tank.takeSupply();
            if (mw > 0) {
                in += mw;
                fed++;
            }
        }
        feeders = fed;
        // When the draw is not met, the incoming power is still banked so the group can recover on
        // a later tick.
        boolean paid = energy.settlePower(in, drawMilliwatts(), 1);
        if (!paid) {
            energy.receivePower(in, 1);
        }
        long stored = energy.storedMillijoules();
        // Spreads the charge evenly, with the remainder going one each to the first members; for
        // example, 10 spread over 3 gives 4, 3, 3. Each share is capped at what one block holds.
        long n = Math.max(1, tanks.size());
        for (int i = 0; i < tanks.size(); i++) {
            tanks.get(i).charge(Math.min(CHARGE_MJ_PER_BLOCK, stored / n + (i < stored % n ? 1 : 0)));
        }
        // On the first tick `shown` is false, so every member is painted whatever its state.
        if (paid != online || !shown) {
            online = paid;
            shown = true;
            // Members are repainted only when the online state changes, or on the first tick.
            for (TankMember tank : tanks) {
                tank.showOnline(online);
            }
        }
    }

    /**
     * Skips unloaded or replaced members, so the result may be shorter than the member list.
     */
    private List<TankMember> loaded(ServerLevel level) {
        List<TankMember> tanks = new ArrayList<>(members.size());
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                tanks.add(tank);
            }
        }
        return tanks;
    }

    /** Each feeder's share of the group's base draw, rounded up. */
    public int baseMilliamps(int sourceMillivolts) {
        int whole = CircuitSolver.baseMilliamps(drawMilliwatts(), sourceMillivolts);
        int n = Math.max(1, feeders);
        return (whole + n - 1) / n;
    }

    /**
     * Adds an equal share of the charging current only while the buffer has room.
     */
    public int requestedMilliamps(int sourceMillivolts) {
        int base = baseMilliamps(sourceMillivolts);
        int n = Math.max(1, feeders);
        int charge = energy.isFull() ? 0 : (CHARGE_MILLIAMPS + n - 1) / n;
        return base + charge;
    }

    /** The loaded item tanks as one store; empty while the group is offline. */
    public net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> items(ServerLevel level) {
        if (!online) {
            return net.neoforged.neoforge.transfer.EmptyResourceHandler.instance();
        }
        List<net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource>> parts = new ArrayList<>();
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ItemTankBlockEntity tank) {
                parts.add(tank.storage());
            }
        }
        return parts.isEmpty() ? net.neoforged.neoforge.transfer.EmptyResourceHandler.instance()
                : new net.neoforged.neoforge.transfer.CombinedResourceHandler<>(parts);
    }

    /** The group's fluids; empty while the group is offline. */
    public net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> fluids(ServerLevel level) {
        return online ? contents(level) : net.neoforged.neoforge.transfer.EmptyResourceHandler.instance();
    }

    /** The loaded fluid tanks as one store, whether or not the group is online. */
    public net.neoforged.neoforge.transfer.ResourceHandler<FluidResource> contents(ServerLevel level) {
        List<net.neoforged.neoforge.transfer.ResourceHandler<FluidResource>> parts = new ArrayList<>();
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
                parts.add(tank.storage());
            }
        }
        return parts.isEmpty() ? net.neoforged.neoforge.transfer.EmptyResourceHandler.instance()
                : new OneFluidHandler(new net.neoforged.neoforge.transfer.CombinedResourceHandler<>(parts));
    }

    /** The group's fluid: the first loaded fluid tank with contents answers. */
    public FluidResource fluid(ServerLevel level) {
        // The first match in sorted position order decides the fluid.
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank
                    && !tank.storage().fluid().isEmpty()) {
                return tank.storage().fluid();
            }
        }
        return FluidResource.EMPTY;
    }

    /** (capacity, used) summed over the loaded members, each clamped to int. */
    public int[] capacityAndUsed(ServerLevel level) {
        long capacity = 0;
        long used = 0;
        for (BlockPos pos : members) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof TankMember tank) {
                capacity += tank.capacity();
                used += tank.used();
            }
        }
        // Sums are kept in long, then clamped, so many large tanks cannot overflow the int
        // results.
        return new int[]{(int) Math.min(Integer.MAX_VALUE, capacity), (int) Math.min(Integer.MAX_VALUE, used)};
    }
}
