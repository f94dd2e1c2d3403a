/*
 * Both sides build this screen over a ContainerData. The server passes the block entity's mirror,
 * and the client gets a blank SimpleContainerData that syncing fills in. The accessors decode the
 * six indices: they clamp ordinals into their enums, scale joules up by SYNC_JOULES and divide
 * deciwatts by ten.
 */
package com.melnevex.tech.electricity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * The battery bank's screen, over the {@link ContainerData} the block entity
 * syncs; it has no slots.
 *
 * <p>Joules travel in units of {@link BatteryBankBlockEntity#SYNC_JOULES} and
 * watts as deciwatts.
 */
public final class BatteryBankMenu extends AbstractContainerMenu {

    /**
     * These indices follow the order in which the block entity adds values to its MachineData.
     */
    public static final int STATUS = 0; // BatteryBankBlockEntity.Status ordinal
    public static final int STORED = 1; // units of SYNC_JOULES
    public static final int CAPACITY = 2; // units of SYNC_JOULES
    public static final int DECIWATTS_IN = 3;
    public static final int DECIWATTS_OUT = 4;
    public static final int LINK = 5; // BatteryBankBlockEntity.Link ordinal
    /**
     * The slot count, which also sizes the client's blank data.
     */
    public static final int DATA = 6;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    public BatteryBankMenu(int id, ContainerData data, ContainerLevelAccess access) {
        super(ElectricityContent.BATTERY_BANK_MENU.get(), id);
        this.data = data;
        this.access = access;
        addDataSlots(data);
    }

    /** Client side: the position is read off the buffer and dropped. */
    public BatteryBankMenu(int id, Inventory inventory, RegistryFriendlyByteBuf extra) {
        this(id, new SimpleContainerData(DATA), ContainerLevelAccess.NULL);
        extra.readBlockPos();
    }

    public int get(int index) {
        return data.get(index);
    }

    public BatteryBankBlockEntity.Status status() {
        var values = BatteryBankBlockEntity.Status.values();
        // Clamping maps any out-of-range ordinal to the nearest end. A blank value of 0 reads as
        // CHARGING, and 9 reads as NO_WIRE.
        return values[Math.clamp(get(STATUS), 0, values.length - 1)];
    }

    public BatteryBankBlockEntity.Link link() {
        var values = BatteryBankBlockEntity.Link.values();
        return values[Math.clamp(get(LINK), 0, values.length - 1)];
    }

    public float storedJoules() {
        // For example, 1234 synced units read as 12340 J.
        return get(STORED) * (float) BatteryBankBlockEntity.SYNC_JOULES;
    }

    public float capacityJoules() {
        // The floor of 1 makes a blank capacity read as 10 J rather than zero.
        return Math.max(1, get(CAPACITY)) * (float) BatteryBankBlockEntity.SYNC_JOULES;
    }

    public float wattsIn() {
        // The block entity sends milliwatts / 100, so 12345 mW syncs as 123 and reads as 12.3 W.
        return get(DECIWATTS_IN) / 10.0F;
    }

    public float wattsOut() {
        return get(DECIWATTS_OUT) / 10.0F;
    }

    @Override
    public boolean stillValid(Player player) {
        // With NULL access, the client gets the default true. The server checks that the bank
        // still stands and that the player is within 8 blocks of its centre (8 squared is 64).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof BatteryBankBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY; // no slots, no shuffling
    }
}
