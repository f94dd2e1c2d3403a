package com.melnevex.tech.reality;

import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The dimension creator's menu: one world core slot, the player's inventory, and the
 * machine's synced numbers for the screen.
 */
public final class DimensionCreatorMenu extends AbstractContainerMenu {

    /** The size the screen is drawn at. */
    public static final int WIDTH = 236;
    public static final int HEIGHT = 234;

    /** Where the core slot's frame sits; the slot itself is one pixel inside it. */
    public static final int CORE_X = 28;
    public static final int CORE_Y = 42;

    public static final int INVENTORY_X = 37;
    public static final int INVENTORY_Y = 152;

    // The indices below address the synced values.

    /** The ordinal of {@link DimensionCreatorBlockEntity.Status}. */
    public static final int STATUS = 0;
    public static final int STORED_J = 1;
    public static final int CAPACITY_J = 2;
    public static final int SUPPLIED = 3;
    public static final int MAX_SIZE = 4;
    public static final int SIZE = 5;
    public static final int TERRAIN = 6;
    public static final int CLIMATE = 7;
    public static final int OCEAN = 8;
    public static final int NEED_KJ = 9;
    public static final int CHARGED_KJ = 10;
    /** The power draw, in deciwatts. */
    public static final int DECIWATTS = 11;
    public static final int CHARGING = 12;
    public static final int WORLDS = 13;
    public static final int TIER = 14;
    public static final int SETUP = 15;

    public static final int DATA_COUNT = 16;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** The client's side, built from the opening buffer without a block entity. */
    public DimensionCreatorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client reads the position the server wrote when opening; without a block entity it
        // has no core, so the values start at zero until the server syncs them.
        this(id, inv, null, new SimpleContainerData(DATA_COUNT), buf.readBlockPos());
    }

    public DimensionCreatorMenu(int id, Inventory inv, @Nullable MachineSlots core,
                                ContainerData data, BlockPos pos) {
        super(RealityContent.CREATOR_MENU.get(), id);
        this.data = data;
        this.access = core == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inv.player.level(), pos);
        // A null core means this side is the client; a throwaway inventory keeps the
        // slot addable.
        if (core == null) {
            // The callback does nothing since nothing on the client is saved; the filter keeps
            // only world cores placeable, as on the server.
            core = new MachineSlots(() -> { }, MachineSlots.Role.UPGRADE)
                    .filter(0, s -> s.getItem() instanceof WorldCoreItem);
        }
        var coreFinal = core;
        // The slot sits one pixel inside its frame, so 28, 42 draws it at 29, 43.
        addSlot(new DimensionCreatorMenuClosure(this, core, (index, resource, amount) ->
                coreFinal.set(index, resource, amount), 0, CORE_X + 1, CORE_Y + 1));
        // This adds the 27 main and 9 hotbar slots at indices 1 to 36, after the core at 0.
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public DimensionCreatorBlockEntity.Status status() {
        var statuses = DimensionCreatorBlockEntity.Status.values();
        // The ordinal is clamped so a stale or out-of-range synced value still maps to a status
        // instead of failing the lookup.
        return statuses[Math.clamp(get(STATUS), 0, statuses.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client the access is NULL and the default true is returned; on the server the
        // menu closes once the block entity is gone or the player is more than 8 blocks away (64
        // squared).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos)
                instanceof DimensionCreatorBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        var slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        var stack = slot.getItem();
        var copy = stack.copy();
        // One slot: core out of it, core into it, nothing else belongs in this machine.
        if (index == 0) {
            // Indices 1 to 36 are the player's inventory; filling from the end puts the core in
            // the hotbar first.
            if (!moveItemStackTo(stack, 1, 1 + 27 + 9, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!(stack.getItem() instanceof WorldCoreItem)
                || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the copy tells the caller something moved; EMPTY stops its repeat loop.
        return copy;
    }
}
