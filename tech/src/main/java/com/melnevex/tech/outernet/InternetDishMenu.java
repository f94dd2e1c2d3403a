/*
 * Carries the dish's screen state in two parts: twelve synced integer slots addressed by the
 * constants below, and a list of recent hosts sent once when the screen opens. The server builds
 * the menu from the block entity's live MachineData and host list. The client builds it from the
 * opening buffer, which writeOpening fills with the block position and then the hosts, in the
 * order the client constructor reads them. On the client the level is null, so stillValid has no
 * world to check and returns true.
 */
package com.melnevex.tech.outernet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The dish's screen. Opening it brings the machine data and the hosts this dish has
 * recently reached to the client.
 */
public final class InternetDishMenu extends AbstractContainerMenu {

    // Data slots the screen reads.

    public static final int ONLINE = 0;

    /**
     * Each index is the previous one plus one and must follow the supplier order of the block
     * entity's MachineData.
     */
    public static final int REASON = 0 + 1;

    public static final int QUEUED = REASON + 1;

    public static final int ACTIVE = QUEUED + 1;

    public static final int DONE = ACTIVE + 1;
    public static final int FAILED = DONE + 1;

    /** Kilobytes today, split into two 15-bit halves. */
    public static final int KB_LOW = FAILED + 1;
    public static final int KB_HIGH = KB_LOW + 1;
    public static final int STORED_J = KB_HIGH + 1;
    public static final int CAPACITY_J = STORED_J + 1;
    public static final int SUPPLIED = CAPACITY_J + 1;

    /** The tick's draw, in tenths of a watt. */
    public static final int DECIWATTS = SUPPLIED + 1;
    /**
     * Twelve slots in all; the client's SimpleContainerData is sized by this.
     */
    public static final int DATA_COUNT = DECIWATTS + 1;

    /** Longest host a packet will carry. */
    private static final int MAX_HOST = 253;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final List<String> hosts;

    /** Client side. */
    public InternetDishMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, new SimpleContainerData(DATA_COUNT), buf.readBlockPos(), readHosts(buf), null);
    }

    public InternetDishMenu(int id, ContainerData data, BlockPos pos, List<String> hosts,
                            net.minecraft.world.level.Level level) {
        super(OuternetContent.DISH_MENU.get(), id);
        this.data = data;
        // Copied, so later changes to the core's list do not show in an open screen.
        this.hosts = List.copyOf(hosts);
        this.access = level == null ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(level, pos);
        addDataSlots(data);
    }

    static void writeOpening(RegistryFriendlyByteBuf buf, BlockPos pos, InternetDishBlockEntity dish) {
        buf.writeBlockPos(pos);
        List<String> hosts = dish.core().recentHosts();
        buf.writeVarInt(hosts.size());
        for (String h : hosts) {
            // Longer hosts are cut to MAX_HOST characters before writing, because writeUtf rejects
            // strings over its limit.
            buf.writeUtf(h.length() > MAX_HOST ? h.substring(0, MAX_HOST) : h, MAX_HOST);
        }
    }

    private static List<String> readHosts(RegistryFriendlyByteBuf buf) {
        // At most 16 hosts are read, whatever count was sent.
        int n = Math.min(buf.readVarInt(), 16);
        List<String> out = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(buf.readUtf(MAX_HOST));
        }
        return out;
    }

    public int get(int index) {
        return data.get(index);
    }

    /** Kilobytes the dish has fetched today, joined from its two 15-bit slots. */
    public long kilobytesToday() {
        // Each half is at most 0x7FFF, so shifting the high half by 15 leaves room for the low
        // half and the OR does not overlap.
        return ((long) get(KB_HIGH) << 15) | get(KB_LOW);
    }

    /** The hosts this dish has recently reached. */
    public List<String> hosts() {
        return hosts;
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the block at the position is still a dish and the player is within 8 blocks
        // of its centre, since 64 is 8 squared. With ContainerLevelAccess.NULL the default true is
        // used.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos)
                instanceof InternetDishBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
