/*
 * Builds the screen-side view of one ore-line machine: its input, output and by-product slots, the
 * player's 36 inventory slots, and eleven integers synced through container data. On the server it
 * is built over the block entity's own slot handler, data and position. On the client it is built
 * from the open packet, with placeholder slots and a SimpleContainerData that the sync fills in.
 * The accessors turn the raw integers back into fractions, watts and a status. stillValid closes
 * the menu once the block entity no longer holds the same handler, and quickMoveStack moves stacks
 * between the machine slots and the player's inventory.
 */
package com.melnevex.tech.machine.ore;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.machine.base.MachineSlots;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/** The menu of an ore-line machine: input, output and by-product slots, and eleven values. */
public final class OreMachineMenu extends AbstractContainerMenu {
    public static final int INPUT_X = 34;
    public static final int OUTPUT_X = 138;
    public static final int BYPRODUCT_X = 162;
    public static final int SLOT_Y = 50;
    public static final int INVENTORY_Y = 112;

    /**
     * Indices into the synced data, which must match the order the server fills it;
     * checkContainerDataCount rejects data of any size other than DATA_COUNT.
     */
    public static final int PROGRESS = 0;
    public static final int STATUS = 1;
    public static final int DECIWATTS = 2;
    public static final int STORED_J = 3;
    public static final int CAPACITY_J = 4;
    public static final int SUPPLIED = 5;
    public static final int REBUILD_LEFT = 6;
    public static final int NEEDS = 7;
    public static final int BYPRODUCT_EVERY = 8;
    public static final int BYPRODUCT_COUNT = 9;
    public static final int TICKS_LEFT = 10;
    public static final int DATA_COUNT = 11;

    private final OreMachine machine;
    private final OreMachineTier tier;
    private final int machineSlots;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final MachineSlots handler;

    /** Client side: the open packet carries the position, the machine and the tier. */
    public OreMachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the buffer is read in the order it was
        // written: position and machine index inside readMachine, then the tier.
        this(id, inv, readMachine(buf), Tier.clamp(buf.readVarInt()), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static OreMachine readMachine(RegistryFriendlyByteBuf buf) {
        // The position is read only to move past it; the client menu keeps no level access.
        buf.readBlockPos();
        OreMachine[] all = OreMachine.values();
        // A machine index outside the enum is clamped rather than thrown on: with five machines,
        // index 9 gives the last and -1 gives the first.
        return all[Math.clamp(buf.readVarInt(), 0, all.length - 1)];
    }

    public OreMachineMenu(int id, Inventory inv, OreMachine machine, Tier tier, @Nullable MachineSlots slots,
                          ContainerData data, @Nullable BlockPos pos) {
        super(OreContent.MACHINE_MENU.get(), id);
        this.machine = machine;
        this.tier = OreMachineTier.of(machine, tier);
        this.data = data;
        // Without a position the access is NULL, whose evaluate returns the default true, so a
        // client menu never closes itself.
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        checkContainerDataCount(data, DATA_COUNT);

        // The client placeholder uses the same three roles in the same order, so slot indices line
        // up with the server's; its change callback does nothing.
        if (slots == null) slots = new MachineSlots(() -> {},
                MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT, MachineSlots.Role.OUTPUT);
        handler = slots;

        addSlot(new ResourceHandlerSlot(slots, slots::set, OreMachineBlockEntity.INPUT, INPUT_X, SLOT_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, OreMachineBlockEntity.OUTPUT, OUTPUT_X, SLOT_Y));
        // Only the washer frees by-products, but every machine keeps the slot so the layout is one.
        addSlot(new ResourceHandlerSlot(slots, slots::set, OreMachineBlockEntity.BYPRODUCT, BYPRODUCT_X, SLOT_Y));
        // Counted before the player slots are added, so this is 3, the boundary quickMoveStack
        // splits on.
        this.machineSlots = this.slots.size();

        // Adds the 27 main and 9 hotbar slots, 36 in all, after the machine slots.
        addStandardInventorySlots(inv, 47, INVENTORY_Y);
        addDataSlots(data);
    }

    public OreMachine machine() { return machine; }
    public OreMachineTier tier() { return tier; }
    public int machineSlots() { return machineSlots; }

    public float progress() {
        // Progress travels as thousandths: 437 becomes 0.437, and anything out of range is held to
        // 0–1.
        return Math.clamp(data.get(PROGRESS) / 1000f, 0f, 1f);
    }

    public OreMachineBlockEntity.Status status() {
        var values = OreMachineBlockEntity.Status.values();
        // An ordinal outside the enum is clamped to the first or last status instead of throwing.
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    /**
     * Draw travels in tenths of a watt: 125 becomes 12.5 W.
     */
    public float watts() { return data.get(DECIWATTS) / 10f; }
    public int storedJoules() { return data.get(STORED_J); }
    public int capacityJoules() { return data.get(CAPACITY_J); }
    public boolean supplied() { return data.get(SUPPLIED) != 0; }
    public int rebuildTicksLeft() { return data.get(REBUILD_LEFT); }
    /** Inputs one batch of the present recipe takes. */
    public int needs() { return data.get(NEEDS); }
    /** Inputs per by-product of the present recipe; 0 when it frees none. */
    public int byproductEvery() { return data.get(BYPRODUCT_EVERY); }
    /** Inputs washed toward the next by-product. */
    public int byproductCount() { return data.get(BYPRODUCT_COUNT); }
    public int ticksLeft() { return data.get(TICKS_LEFT); }

    public ItemStack input() {
        return slots.get(OreMachineBlockEntity.INPUT).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> {
            // The menu dies if the block entity is gone, replaced, or holds a different handler
            // than this menu was built with; otherwise the player must stay within 8 blocks (64 is
            // 8 squared) of the block's centre.
            if (!(level.getBlockEntity(pos) instanceof OreMachineBlockEntity be) || be.slots() != handler) return false;
            return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack existing = slot.getItem();
        ItemStack copy = existing.copy();

        // With three machine slots, the player's slots run from index 3 up to, but not including,
        // 39.
        int playerStart = machineSlots, playerEnd = machineSlots + 36;
        if (index < machineSlots) {
            // From a machine slot, the stack goes into the player's inventory, filling from the
            // far end first because reverse is true.
            if (!moveItemStackTo(existing, playerStart, playerEnd, true)) return ItemStack.EMPTY;
        } else if (slots.get(OreMachineBlockEntity.INPUT).mayPlace(existing)) {
            if (!moveItemStackTo(existing, OreMachineBlockEntity.INPUT, OreMachineBlockEntity.INPUT + 1, false))
                return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is cleared through setByPlayer; a partly moved one is only marked
        // changed. The copy taken before the move is returned, and EMPTY signals that nothing
        // moved.
        if (existing.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
