/*
 * Gives the client screen its view of the hearth: metal, coke and steel slots, the player's 36
 * inventory slots, and nine synced integers. On the server it is built over the block entity's
 * slots, data and position; on the client it uses placeholder slots and a SimpleContainerData that
 * the sync fills. stillValid closes it once the block entity no longer holds the same handler, and
 * quickMoveStack sends items between the player's inventory and the furnace.
 */
package com.melnevex.tech.machine.steel;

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

/** The hearth's menu: metal, coke and steel slots, and nine values. */
public final class BlastFurnaceMenu extends AbstractContainerMenu {
    public static final int METAL_X = 34;
    public static final int COKE_X = 58;
    public static final int OUTPUT_X = 138;
    public static final int SLOT_Y = 50;
    public static final int INVENTORY_Y = 112;

    /**
     * Indices follow the order the block entity adds its MachineData entries: status, progress,
     * temperature, correct, metal need, coke need, ticks left, wrong, tapped.
     */
    public static final int STATUS = 0;
    public static final int PROGRESS = 1;
    public static final int TEMPERATURE = 2;
    public static final int CORRECT = 3;
    public static final int METAL_NEED = 4;
    public static final int COKE_NEED = 5;
    public static final int TICKS_LEFT = 6;
    public static final int WRONG = 7;
    public static final int TAPPED = 8;
    public static final int DATA_COUNT = 9;

    private final int machineSlots;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final MachineSlots handler;

    /** Client side: the open packet carries the hearth's position. */
    public BlastFurnaceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, null, new SimpleContainerData(DATA_COUNT), readPos(buf));
    }

    private static @Nullable BlockPos readPos(RegistryFriendlyByteBuf buf) {
        // The position must still be read to consume what the hearth wrote.
        buf.readBlockPos();
        // The client has no block entity to check against, so it keeps no position.
        return null;
    }

    public BlastFurnaceMenu(int id, Inventory inv, @Nullable MachineSlots slots, ContainerData data, @Nullable BlockPos pos) {
        super(SteelContent.HEARTH_MENU.get(), id);
        this.data = data;
        // Without a position the access is NULL and stillValid always answers true.
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        checkContainerDataCount(data, DATA_COUNT);
        // Placeholder slots with the block entity's role order, so indices 0–2 match the server's.
        if (slots == null) slots = new MachineSlots(() -> {},
                MachineSlots.Role.INPUT, MachineSlots.Role.FUEL, MachineSlots.Role.OUTPUT);
        handler = slots;
        addSlot(new ResourceHandlerSlot(slots, slots::set, BlastFurnaceBlockEntity.METAL, METAL_X, SLOT_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, BlastFurnaceBlockEntity.COKE, COKE_X, SLOT_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, BlastFurnaceBlockEntity.OUTPUT, OUTPUT_X, SLOT_Y));
        // Three machine slots, so the player's slots run from 3 up to, but not including, 39.
        this.machineSlots = this.slots.size();
        addStandardInventorySlots(inv, 47, INVENTORY_Y);
        addDataSlots(data);
    }

    public int machineSlots() { return machineSlots; }

    public BlastFurnaceBlockEntity.Status status() {
        var values = BlastFurnaceBlockEntity.Status.values();
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    /**
     * Thousandths back to a fraction: 500 gives 0.5.
     */
    public float progress() { return Math.clamp(data.get(PROGRESS) / 1000f, 0f, 1f); }
    public int temperature() { return data.get(TEMPERATURE); }
    /** Spots of the brickwork that hold what they should. */
    public int correct() { return data.get(CORRECT); }
    /** Spots of the brickwork still wrong. */
    public int wrong() { return data.get(WRONG); }
    public int metalNeed() { return data.get(METAL_NEED); }
    public int cokeNeed() { return data.get(COKE_NEED); }
    public int ticksLeft() { return data.get(TICKS_LEFT); }
    public int tapped() { return data.get(TAPPED); }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> {
            // The menu dies if the hearth's block entity is gone or holds a different handler;
            // otherwise the player must stay within 8 blocks of its centre.
            if (!(level.getBlockEntity(pos) instanceof BlastFurnaceBlockEntity be) || be.slots() != handler) return false;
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
        int playerStart = machineSlots, playerEnd = machineSlots + 36;
        if (index < machineSlots) {
            // A stack from the furnace goes into the player's inventory, filling from the far end
            // first.
            if (!moveItemStackTo(existing, playerStart, playerEnd, true)) return ItemStack.EMPTY;
        } else if (slots.get(BlastFurnaceBlockEntity.COKE).mayPlace(existing)) {
            if (!moveItemStackTo(existing, BlastFurnaceBlockEntity.COKE, BlastFurnaceBlockEntity.COKE + 1, false))
                return ItemStack.EMPTY;
        } else if (slots.get(BlastFurnaceBlockEntity.METAL).mayPlace(existing)) {
            if (!moveItemStackTo(existing, BlastFurnaceBlockEntity.METAL, BlastFurnaceBlockEntity.METAL + 1, false))
                return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; otherwise it is only marked
        // changed, and the copy from before the move is returned.
        if (existing.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
