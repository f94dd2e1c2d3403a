package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * The tank's GUI menu.  The items a player sees are assembled on the server
 * (from {@link #writeSnapshot}) and shipped to the client in the open-menu
 * payload, so the client never reads the tank blocks itself.
 * The few live numbers (used, capacity, …) ride along as {@link ContainerData}.
 */
public final class ItemTankMenu extends AbstractContainerMenu {

    public static final int WIDTH = 224;
    public static final int HEIGHT = 178;
    /**
     * Most item types sent to the client.
     */
    public static final int MAX_ENTRIES = 27;

    public static final int ONLINE = 0, USED = 1, CAPACITY = 2,
            BLOCKS = 3, FEEDERS = 4, DECIWATTS = 5;
    public static final int DATA_COUNT = 6;

    public record Entry(ItemStack item, int count) {}

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final List<Entry> entries;
    /**
     * The tank's full type count — may exceed the size of {@link #entries}
     * (the display cap).
     */
    private final int kinds;

    /**
     * Client side, from the open-menu payload.
     */
    public ItemTankMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(LogisticsContent.TANK_MENU.get(), id);
        // The position is read only to keep the buffer aligned with writeSnapshot, which writes it
        // first; the value itself is unused here.
        buf.readBlockPos();
        // Reads in the exact order writeSnapshot writes: position, total type count, shown count,
        // then stack and count pairs. Changing one side alone corrupts every later field.
        kinds = buf.readVarInt();
        int n = buf.readVarInt();
        entries = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            entries.add(new Entry(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarInt()));
        }
        // A plain store that the vanilla data slot sync fills with the server's values; until the
        // first sync every field reads 0.
        this.data = new SimpleContainerData(DATA_COUNT);
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /**
     * Server side, reading the live numbers from the tank group.
     */
    public ItemTankMenu(int id, Inventory inv, BlockPos pos) {
        super(LogisticsContent.TANK_MENU.get(), id);
        // The server never draws the item list, so it keeps an empty one and a zero type count;
        // only the client copy carries the snapshot.
        this.entries = List.of();
        this.kinds = 0;
        this.access = ContainerLevelAccess.create(inv.player.level(), pos);
        ServerLevel level = (ServerLevel) inv.player.level();
        this.data = new ContainerData() {
            @Override
            public int get(int index) {
                // The group is looked up again on every read, so a tank broken or regrouped while
                // the menu is open is seen on the next sync; a missing group reads as all zeros.
                TankGroup g = TankGroup.of(level, pos);
                if (g == null) return 0;
                int[] cu = g.capacityAndUsed(level);
                return switch (index) {
                    case ONLINE -> g.online() ? 1 : 0;
                    // Values are capped at Short.MAX_VALUE because data slots are synced as
                    // shorts; larger numbers would wrap to negatives on the client.
                    case USED -> Math.min(Short.MAX_VALUE, cu[1]);
                    case CAPACITY -> Math.min(Short.MAX_VALUE, cu[0]);
                    case BLOCKS -> Math.min(Short.MAX_VALUE, g.size());
                    case FEEDERS -> g.feeders();
                    // Milliwatts divided by 100 gives tenths of a watt, e.g. 12345 mW becomes 123,
                    // which watts() shows as 12.3.
                    case DECIWATTS -> (int) Math.min(Short.MAX_VALUE, g.drawMilliwatts() / 100);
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

    /**
     * Builds a menu from an already known snapshot and data source.
     */
    public ItemTankMenu(int id, List<Entry> entries, int kinds, ContainerData data) {
        super(LogisticsContent.TANK_MENU.get(), id);
        this.entries = entries;
        this.kinds = kinds;
        this.data = data;
        this.access = ContainerLevelAccess.NULL;
        addDataSlots(data);
    }

    /**
     * Writes the open-menu payload read by the client constructor: the tank
     * group's items merged by type, largest counts first.
     */
    static void writeSnapshot(RegistryFriendlyByteBuf buf, ServerLevel level, BlockPos pos) {
        buf.writeBlockPos(pos);
        Map<ItemStack, Integer> merged = new LinkedHashMap<>();
        TankGroup group = TankGroup.of(level, pos);
        if (group != null) {
            for (BlockPos member : group.members()) {
                if (level.getBlockEntity(member) instanceof ItemTankBlockEntity tank) {
                    for (int i = 0; i < tank.storage().size(); i++) {
                        ItemStack s = tank.storage().stack(i);
                        if (s.isEmpty()) continue;
                        ItemStack key = null;
                        // Stacks are matched by item and components with a linear scan, not by map
                        // lookup, because ItemStack has no value-based equals or hash.
                        for (ItemStack k : merged.keySet()) {
                            if (ItemStack.isSameItemSameComponents(k, s)) {
                                key = k;
                                break;
                            }
                        }
                        // The key is a copy of count 1 so the map never shares or depends on a
                        // stack the tank still holds.
                        if (key == null) merged.put(s.copyWithCount(1), s.getCount());
                        else merged.merge(key, s.getCount(), Integer::sum);
                    }
                }
            }
        }
        List<Map.Entry<ItemStack, Integer>> sorted = new ArrayList<>(merged.entrySet());
        // Sorted by total count, largest first, so the cap below keeps the most plentiful types;
        // the stable sort leaves ties in discovery order.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        // The full type count is sent before capping so the screen can tell when more types exist
        // than are listed.
        buf.writeVarInt(sorted.size()); // the total number of item types
        int n = Math.min(MAX_ENTRIES, sorted.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, sorted.get(i).getKey());
            buf.writeVarInt(sorted.get(i).getValue());
        }
    }

    public List<Entry> entries() {
        return entries;
    }

    public int kinds() {
        return kinds;
    }

    public boolean online() {
        return data.get(ONLINE) != 0;
    }

    public int used() {
        return data.get(USED);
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
        return data.get(DECIWATTS) / 10F;
    }

    @Override
    public boolean stillValid(Player player) {
        // With ContainerLevelAccess.NULL the default true is returned, so client-side and snapshot
        // menus are never closed here. The server closes once the tank is gone or the player is
        // more than 8 blocks from its centre (64 is 8 squared).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof ItemTankBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // the menu has no slots
    }
}
