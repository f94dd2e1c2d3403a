/*
 * The server builds it around the machine's own data and block access, while the client factories
 * build it around empty data of the matching size that addDataSlots fills from server updates.
 * Client menus use NULL access, so only the server checks distance and that the machine still
 * exists.
 */
package com.melnevex.tech.steam;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

// Data-only menu shared by the steam machines: it syncs the machine's data slots and holds no items.
public final class SteamMenu extends AbstractContainerMenu {
    public static final int PUMP_DATA = 5;
    /**
     * Must match the turbine's MachineData, which adds nine values.
     */
    public static final int TURBINE_DATA = 9;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    public SteamMenu(MenuType<?> type, int id, ContainerData data, ContainerLevelAccess access) {
        super(type, id);
        this.data = data;
        this.access = access;
        addDataSlots(data);
    }

    public static SteamMenu pump(int id, RegistryFriendlyByteBuf buf) {
        // The position is read only to consume it from the buffer.
        buf.readBlockPos();
        return new SteamMenu(SteamContent.PUMP_MENU.get(), id, new SimpleContainerData(PUMP_DATA), ContainerLevelAccess.NULL);
    }

    public static SteamMenu turbine(int id, RegistryFriendlyByteBuf buf) {
        buf.readBlockPos();
        return new SteamMenu(SteamContent.TURBINE_MENU.get(), id, new SimpleContainerData(TURBINE_DATA), ContainerLevelAccess.NULL);
    }

    /** One synced data slot of the machine. */
    public int get(int index) {
        return data.get(index);
    }

    @Override
    public boolean stillValid(Player player) {
        // NULL access returns the fallback true; 64.0 is 8 blocks squared, measured to the block
        // centre.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof SteamMachineBlock.Machine
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }
}
