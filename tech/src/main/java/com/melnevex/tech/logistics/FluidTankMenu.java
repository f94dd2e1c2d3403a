/*
 * Shows one tank group in a menu that has no item slots. The server opens it through the position
 * constructor, whose ContainerData reads the group live on each get; its six values reach the
 * client through data slots. The client constructor reads the buffer that writeSnapshot fills: the
 * position first, then up to four fluid entries, in exactly that order. A third constructor takes
 * entries and data as given. The accessors turn the synced ints into display values.
 */
package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

/**
 * The tank menu: the fluids a tank group holds, snapshotted when it opens,
 * and the group's numbers, synced live while it is open.
 */
public final class FluidTankMenu extends AbstractContainerMenu {

    public static final int WIDTH = 224;
    public static final int HEIGHT = 150;

    /**
     * Indices into the synced data; DATA_COUNT has to stay one past the highest.
     */
    public static final int ONLINE = 0;
    public static final int BUCKETS = 1;
    public static final int CAPACITY = 2;
    public static final int BLOCKS = 3;
    public static final int FEEDERS = 4;
    /** Draw in tenths of a Watt. */
    public static final int DECIWATTS = 5;
    public static final int DATA_COUNT = 6;

    /** One held fluid: its display name, blockstate liquid index, amount held. */
    public record Entry(Component name, int liquid, int amount) {
    }

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final List<Entry> entries;

    /** Client side, straight off the wire. */
    public FluidTankMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(LogisticsContent.FLUID_TANK_MENU.get(), id);
        // Reads the position and throws it away, only to stay in step with writeSnapshot.
        buf.readBlockPos();
        int count = buf.readVarInt();
        this.entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the name, liquid and amount are read in
            // the order writeSnapshot wrote them.
            this.entries.add(new Entry(ComponentSerialization.STREAM_CODEC.decode(buf),
                    buf.readVarInt(), buf.readVarInt()));
        }
        this.data = new SimpleContainerData(DATA_COUNT);
        // With a NULL access, stillValid gets its default of true on the client.
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /** Server side, reading the group at pos live. */
    public FluidTankMenu(int id, Inventory inv, BlockPos pos) {
        super(LogisticsContent.FLUID_TANK_MENU.get(), id);
        this.entries = List.of();
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        ServerLevel level = (ServerLevel) inv.player.level();
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                // The group and its totals are looked up again for every index read; cu[0] is
                // capacity and cu[1] is used, both in mB.
                TankGroup g = TankGroup.fluidAt(level, pos);
                if (g == null) {
                    return 0;
                }
                int[] cu = g.capacityAndUsed(level);
                return switch (index) {
                    case ONLINE -> g.online() ? 1 : 0;
                    // Values are capped at Short.MAX_VALUE because vanilla syncs data slots as
                    // shorts. Millibuckets are cut down to whole buckets, so 1999 mB shows as 1.
                    case BUCKETS -> Math.min(Short.MAX_VALUE, cu[1] / 1000);
                    case CAPACITY -> Math.min(Short.MAX_VALUE, cu[0] / 1000);
                    case BLOCKS -> Math.min(Short.MAX_VALUE, g.size());
                    case FEEDERS -> g.feeders();
                    // Milliwatts divided by 100 give deciwatts, e.g. 12345 mW becomes 123, which
                    // watts() shows as 12.3.
                    case DECIWATTS -> (int) Math.min(Short.MAX_VALUE, g.drawMilliwatts() / 100L);
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
        addDataSlots(data);
    }

    /** Built from given entries and data. */
    public FluidTankMenu(int id, List<Entry> entries, ContainerData data) {
        super(LogisticsContent.FLUID_TANK_MENU.get(), id);
        this.entries = entries;
        this.data = data;
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /**
     * Writes the position and the distinct {@link FluidResource}s the group
     * holds (up to 4), most plentiful first.
     */
    static void writeSnapshot(RegistryFriendlyByteBuf buf, ServerLevel level, BlockPos pos) {
        buf.writeBlockPos(pos);
        // Keeps the order in which members were first seen; the stable sort below keeps that order
        // for equal amounts.
        Map<FluidResource, Integer> merged = new LinkedHashMap<>();
        TankGroup group = TankGroup.fluidAt(level, pos);
        if (group != null) {
            for (BlockPos member : group.members()) {
                if (level.getBlockEntity(member) instanceof FluidTankBlockEntity tank
                        && tank.storage().amount() > 0) {
                    // Adds up amounts for each distinct FluidResource, so members holding the same
                    // fluid become one entry.
                    merged.merge(tank.storage().fluid(), tank.storage().amount(), Integer::sum);
                }
            }
        }
        List<Map.Entry<FluidResource, Integer>> sorted = new ArrayList<>(merged.entrySet());
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // At most four entries are sent; any rarer fluids are left out.
        int n = Math.min(4, sorted.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            FluidResource r = sorted.get(i).getKey();
            ComponentSerialization.STREAM_CODEC.encode(buf, r.getHoverName());
            buf.writeVarInt(FluidTankBlockEntity.liquidOf(r.getFluid()));
            buf.writeVarInt(sorted.get(i).getValue());
        }
    }

    public List<Entry> entries() {
        return entries;
    }

    public boolean online() {
        return data.get(ONLINE) != 0;
    }

    public int buckets() {
        return data.get(BUCKETS);
    }

    public int capacity() {
        return data.get(CAPACITY);
    }

    public int blocks() {
        return data.get(BLOCKS);
    }

    public int feeders() {
        return data.get(FEEDERS);
    }

    public float watts() {
        return data.get(DECIWATTS) / 10f;
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open while a tank is still at the position and the player is within 8 blocks (64
        // is 8 squared) of its centre.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof FluidTankBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
