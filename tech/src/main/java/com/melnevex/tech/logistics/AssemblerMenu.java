/*
 * Presents the assembler's synced values on a screen that has no item slots. On the server it
 * wraps the block entity's data; on the client it fills an empty data store of the same size from
 * the sync, and the getters turn each index into display units. `stillValid` closes the server
 * side once the block entity is gone or the player moves too far away.
 */
package com.melnevex.tech.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Menu showing the assembler's status, power and storage; it holds no slots.
 */
public final class AssemblerMenu extends AbstractContainerMenu {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 190;

    /**
     * Indices into the synced data; each must match the position of the matching entry in
     * `AssemblerBlockEntity.data`.
     */
    public static final int STATUS = 0;
    public static final int DECIWATTS = 1;
    public static final int STORED_J = 2;
    public static final int CAPACITY_J = 3;
    public static final int SUPPLIED = 4;
    public static final int TANK_GROUPS = 5;
    public static final int CRAFTED = 6;
    public static final int LAST_ITEM = 7;
    /**
     * Size of the client's data store; the server constructor checks that the entity's data has at
     * least this many entries.
     */
    public static final int DATA_COUNT = 8;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * Client constructor: the position is read only to consume it from the buffer, and the NULL
     * access makes `stillValid` return its default of true.
     */
    public AssemblerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
        buf.readBlockPos();
    }

    public AssemblerMenu(int id, Inventory inv, ContainerData data, BlockPos pos) {
        this(id, data, ContainerLevelAccess.create(inv.player.level(), pos));
        checkContainerDataCount(data, DATA_COUNT);
    }

    public AssemblerMenu(int id, ContainerData data, ContainerLevelAccess access) {
        super(LogisticsContent.ASSEMBLER_MENU.get(), id);
        this.data = data;
        this.access = access;
        addDataSlots(data);
    }

    public AssemblerBlockEntity.Status status() {
        AssemblerBlockEntity.Status[] values = AssemblerBlockEntity.Status.values();
        // Clamps the ordinal, so an out-of-range synced value reads as the first or last status
        // instead of throwing.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    public float watts() {
        // The data carries tenths of a watt, so 125 reads as 12.5 W.
        return data.get(DECIWATTS) / 10.0f;
    }

    public int storedJoules() {
        return data.get(STORED_J);
    }

    public int capacityJoules() {
        return data.get(CAPACITY_J);
    }

    public boolean supplied() {
        return data.get(SUPPLIED) != 0;
    }

    public int tankGroups() {
        return data.get(TANK_GROUPS);
    }

    public int crafted() {
        return data.get(CRAFTED);
    }

    public ItemStack lastMade() {
        // Decodes the integer registry id synced from the block entity's last made item.
        return new ItemStack(BuiltInRegistries.ITEM.byId(data.get(LAST_ITEM)));
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the block entity at the position to still be an assembler and the player to be
        // within 8 blocks of its centre (distance squared 64).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof AssemblerBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move, so shift-clicks always return EMPTY.
        return ItemStack.EMPTY;
    }
}
