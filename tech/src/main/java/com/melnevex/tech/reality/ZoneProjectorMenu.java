/*
 * Holds the projector panel's nine synced integers and checks that the player is still near a
 * projector. The server builds it with the block entity's MachineData and level; the client builds
 * it from the buffer with fresh storage that data-slot syncing fills.
 */
package com.melnevex.tech.reality;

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
 * The projector's panel menu. It has no slots; it only carries the projector's synced data values.
 */
public final class ZoneProjectorMenu extends AbstractContainerMenu {

    // Data indices, in the order the block entity's MachineData adds them.
    public static final int STATUS = 0;
    /**
     * Joules, since MachineData divides stored millijoules by 1000.
     */
    public static final int STORED_J = 1;
    public static final int CAPACITY_J = 2;
    public static final int SUPPLIED = 3;
    public static final int RADIUS = 4;
    public static final int GROWTH = 5;
    public static final int NO_SPAWNS = 6;
    public static final int LOW_GRAVITY = 7;
    /**
     * Draw in tenths of a watt: 16000 mW arrives as 160.
     */
    public static final int DECIWATTS = 8;

    public static final int DATA_COUNT = 9;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    public ZoneProjectorMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // On the client only the position is read; with a null level, access is NULL.
        this(id, new SimpleContainerData(DATA_COUNT), buf.readBlockPos(), null);
    }

    public ZoneProjectorMenu(int id, ContainerData data, BlockPos pos, Level level) {
        super(RealityContent.ZONE_MENU.get(), id);
        this.data = data;
        // With NULL access, stillValid falls back to true, so client menus are never closed by
        // that check.
        this.access = level == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(level, pos);
        addDataSlots(data);
    }

    public int get(int index) {
        return data.get(index);
    }

    public ZoneProjectorBlockEntity.Status status() {
        var values = ZoneProjectorBlockEntity.Status.values();
        // The clamp keeps an out-of-range synced value from indexing past the Status values.
        return values[Math.clamp(get(STATUS), 0, values.length - 1)];
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared, so the panel stays open within 8 blocks of the block's centre.
        return access.evaluate((level, pos) ->
                level.getBlockEntity(pos) instanceof ZoneProjectorBlockEntity
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots, so nothing to move.
        return ItemStack.EMPTY;
    }
}
