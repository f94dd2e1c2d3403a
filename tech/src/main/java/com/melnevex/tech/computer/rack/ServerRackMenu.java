package com.melnevex.tech.computer.rack;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Server Rack menu: one slot per bay, for the chassis that goes there.
 *
 * The {@link #DATA_COUNT} data slots carry one light per bay, the draw, the stored
 * and capacity joules, whether the rack is supplied, a switch per bay and the
 * setup bits.
 */
public final class ServerRackMenu extends AbstractContainerMenu {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 236;

    /** A row per bay, up the side; the slot sits at the row's left. */
    public static final int SLOT_X = 22;
    public static final int INVENTORY_X = 47;
    public static final int INVENTORY_Y = 154;
    /** Where each chassis starts, bottom row first, and how tall a bay's row is. */
    public static final int[] ROW_Y = {112, 88, 58, 34};
    public static final int ROW_H = 24;

    /**
     * Layout of the synced data: lights 0-3, draw 4, stored 5, capacity 6, supplied 7, switches
     * 8-11, setup 12, so DATA_COUNT is 13.
     */
    public static final int LIGHTS = 0; // one per bay
    public static final int DECIWATTS = LIGHTS + 4;
    public static final int STORED_J = DECIWATTS + 1;
    public static final int CAPACITY_J = DECIWATTS + 2;
    public static final int SUPPLIED = DECIWATTS + 3;
    public static final int SWITCHES = DECIWATTS + 4; // one per bay
    public static final int SETUP = SWITCHES + 4;
    public static final int DATA_COUNT = SETUP + 1;

    private final Container rack;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: the position is read off the buffer and dropped; the client works off plain copies. */
    public ServerRackMenu(int id, Inventory inventory, RegistryFriendlyByteBuf extra) {
        // The position is consumed so the buffer stays in step, and null makes the access NULL, so
        // stillValid always holds on the client.
        this(id, inventory, new SimpleContainer(4), new SimpleContainerData(DATA_COUNT), readPos(extra));
    }

    private static BlockPos readPos(RegistryFriendlyByteBuf extra) {
        extra.readBlockPos();
        return null;
    }

    public ServerRackMenu(int id, Inventory inventory, Container rack, ContainerData data, BlockPos pos) {
        super(RackContent.RACK_MENU.get(), id);
        this.rack = rack;
        this.data = data;
        // Only a real rack entity with a position gets a level check; a plain container, as on the
        // client, never expires.
        this.access = pos != null && rack instanceof ServerRackBlockEntity
                ? ContainerLevelAccess.create(inventory.player.level(), pos)
                : ContainerLevelAccess.NULL;
        // Throws unless the data has at least DATA_COUNT slots, so every index below is in range.
        checkContainerDataCount(data, DATA_COUNT);
        // The four bay slots come first, indices 0 to 3, before the player inventory;
        // quickMoveStack and chassis(bay) rely on that order.
        for (int bay = 0; bay < 4; bay++) addSlot(bay(bay));
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    private Slot bay(int bay) {
        // Centred vertically in the bay's row.
        return new Slot(rack, bay, SLOT_X, ROW_Y[bay] + 4) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Whether the stack fits is left to the rack, per bay, so the menu and the block
                // entity agree.
                return ServerRackBlockEntity.fits(rack, index, stack);
            }

            @Override
            public int getMaxStackSize() {
                // A bay holds one chassis.
                return 1;
            }

            /** A covered bay shows nothing to drop at, nor to take. */
            @Override
            public boolean isActive() {
                return !ServerRackBlockEntity.covered(rack, index);
            }
        };
    }

    /** The bay's light, clamped into the known values. */
    public ServerRackBlockEntity.Light light(int bay) {
        var lights = ServerRackBlockEntity.Light.values();
        // A stray synced value shows as the nearest end of the enum instead of throwing.
        return lights[Math.clamp(data.get(LIGHTS + bay), 0, lights.length - 1)];
    }

    public float watts() {
        // Synced as tenths of a watt: 125 reads as 12.5 W.
        return data.get(DECIWATTS) / 10.0F;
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

    public boolean switchOn(int bay) {
        return data.get(SWITCHES + bay) != 0;
    }

    /** The setup switches, as bits. */
    public int setupBits() {
        return data.get(SETUP);
    }

    public ItemStack chassis(int bay) {
        return slots.get(bay).getItem();
    }

    /** How many units the bay's chassis takes. */
    public int units(int bay) {
        return ChassisItem.unitsOf(chassis(bay));
    }

    /** Whether the bay's front is in place. */
    public boolean covered(int bay) {
        return ServerRackBlockEntity.covered(rack, bay);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only a live rack entity can toggle; on the client the container is a plain copy and the
        // press is refused.
        if (!stillValid(player) || !(rack instanceof ServerRackBlockEntity be)) return false;
        // Button ids 0 to 3 are the bay switches; anything else is ignored.
        if (id < 0 || id >= 4) return false;

        be.toggle(id);
        // Pushes the toggled switch to the watching client now, not on the next sync.
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof ServerRackBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;

        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // The first four slots are the bays; everything after is the player's inventory.
        int bays = 4;

        if (index < bays) {
            // A chassis back to the player.
            if (!moveItemStackTo(stack, bays, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Into the first empty bay that takes it.
            boolean moved = false;
            // Stops at the first bay that took the stack; an occupied or unfitting bay is skipped.
            for (int bay = 0; bay < bays && !moved; bay++) {
                if (!slots.get(bay).hasItem() && ServerRackBlockEntity.fits(rack, bay, stack)) {
                    moved = moveItemStackTo(stack, bay, bay + 1, false);
                }
            }
            // An empty result tells the caller nothing moved, ending the shift-click loop.
            if (!moved) return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
