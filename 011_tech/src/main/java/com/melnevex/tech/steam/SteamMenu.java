package com.melnevex.tech.steam;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * A slotless menu for a steam machine. It only syncs the machine's data to
 * the client and checks that the machine is still there and the player is
 * still in reach.
 */
public final class SteamMenu extends AbstractContainerMenu {

    /** Reach from the machine, in blocks. */
    private static final double REACH = 8.0;

    /** Number of data values the pump's panel reads. */
    public static final int PUMP_DATA = 5;
    /** Number of data values the turbine's panel reads. */
    public static final int TURBINE_DATA = 8;

    /**
     * On the server this is the live machine data. On the client it is a blank SimpleContainerData
     * that the data slots fill in.
     */
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * addDataSlots registers every value in data. The client's data size (PUMP_DATA or
     * TURBINE_DATA) must match the server's count, or the slots do not line up.
     */
    public SteamMenu(MenuType<?> type, int windowId, ContainerData data, ContainerLevelAccess access) {
        super(type, windowId);
        this.data = data;
        this.access = access;
        addDataSlots(data);
    }

    /** The pump's client-side menu; the position sent along is read and discarded. */
    public static SteamMenu pump(int windowId, RegistryFriendlyByteBuf input) {
        // The server writes the position into the open buffer. It must be consumed here even
        // though the client does not use it.
        input.readBlockPos();
        return new SteamMenu(SteamContent.PUMP_MENU.get(), windowId,
                new SimpleContainerData(PUMP_DATA), ContainerLevelAccess.NULL);
    }

    /** The turbine's client-side menu; the position sent along is read and discarded. */
    public static SteamMenu turbine(int windowId, RegistryFriendlyByteBuf input) {
        // Same buffer layout as pump(): a single BlockPos.
        input.readBlockPos();
        return new SteamMenu(SteamContent.TURBINE_MENU.get(), windowId,
                new SimpleContainerData(TURBINE_DATA), ContainerLevelAccess.NULL);
    }

    /**
     * Index into the synced values. For the turbine the order is set by
     * SteamTurbineBlockEntity.data.
     */
    public int get(int index) {
        return data.get(index);
    }

    /**
     * On the client the access is NULL, so evaluate falls back to true. On the server the menu
     * closes once the block at pos is no longer a steam machine, or once the player is more than 8
     * blocks from its centre (the check compares squared distances, 64).
     */
    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof SteamMachineBlock.Machine
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                        <= REACH * REACH, true);
    }

    /**
     * There are no slots, so shift-clicking never moves anything.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
