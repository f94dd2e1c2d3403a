package com.melnevex.tech.machine.leach;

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

/**
 * The leach's container: three machine slots (input, acid, output), the
 * player inventory, and a {@link ContainerData} mirror of the values the
 * screen draws.
 */
public final class LeachMenu extends AbstractContainerMenu {
    public static final int WIDTH = 256;
    public static final int HEIGHT = 196;
    public static final int POWER_X = 188;
    public static final int POWER_W = 58;

    /** The slot columns: the input and acid on the left, the output on the right. */
    public static final int INPUT_X = 34;
    public static final int OUTPUT_X = 138;
    /** The row of the input and output slots. */
    public static final int SLOT_Y = 50;

    /** The acid slot, under the input. */
    public static final int ACID_Y = 78;

    public static final int INVENTORY_Y = 112;

    // Indices into the ContainerData mirror.
    public static final int PROGRESS = 0;
    public static final int STATUS = 1;
    public static final int DECIWATTS = 2;
    public static final int STORED_J = 3;
    public static final int CAPACITY_J = 4;
    /** Non-zero when power is supplied. */
    public static final int SUPPLIED = 5;
    /** Ticks left until the rebuild is done. */
    public static final int REBUILD_LEFT = 6;
    public static final int BATCH = 7;
    public static final int LOADED = 8;
    public static final int ACID_NEED = 9;
    public static final int TICKS_LEFT = 10;
    public static final int RESULT_COUNT = 11;
    /** The recipe's work, in thousandths. */
    public static final int WORK_PERMILLE = 12;
    public static final int DATA_COUNT = 13;

    private final LeachTier tier;
    private final int machineSlots;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    /** The slot handler, compared against the block entity's own in {@code stillValid}. */
    private final MachineSlots handler;

    /** The client constructor: the tier comes from the buffer, the handler is a detached one. */
    public LeachMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // A client menu has no position, so its access is NULL and stillValid's fallback of true
        // applies.
        this(id, inv, readTier(buf), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static Tier readTier(RegistryFriendlyByteBuf buf) {
        // The position is read and thrown away only to move the buffer past it; the tier comes
        // after it.
        buf.readBlockPos();
        return Tier.clamp(buf.readVarInt());
    }

    /**
     * The server constructor: the slots sit over the block entity's handler,
     * and {@code pos} ties the menu's validity to the block.
     */
    public LeachMenu(int id, Inventory inv, Tier tier, @Nullable MachineSlots slots,
                     ContainerData data, @Nullable BlockPos pos) {
        super(LeachContent.MENU.get(), id);
        this.tier = LeachTier.of(tier);
        this.data = data;
        this.access = pos == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inv.player.level(), pos);
        // Fails fast if the mirror has fewer than DATA_COUNT entries, so every index constant
        // below stays in range for both the client's SimpleContainerData and the server's mirror.
        checkContainerDataCount(data, DATA_COUNT);

        // A client menu gets a detached handler with the same three roles, so slot indices 0..2
        // line up with the server's even though nothing reaches the block entity.
        if (slots == null) slots = new MachineSlots(() -> {},
                MachineSlots.Role.INPUT, MachineSlots.Role.INPUT, MachineSlots.Role.OUTPUT);
        handler = slots;

        addSlot(new ResourceHandlerSlot(slots, slots::set, 0, INPUT_X, SLOT_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, 1, INPUT_X, ACID_Y));
        addSlot(new ResourceHandlerSlot(slots, slots::set, 2, OUTPUT_X, SLOT_Y));
        // Taken right after the three machine slots and before the player's, so it marks where the
        // player inventory begins; quickMoveStack depends on that boundary.
        this.machineSlots = this.slots.size();

        addStandardInventorySlots(inv, 47, INVENTORY_Y);

        addDataSlots(data);
    }

    public LeachTier tier() {
        return tier;
    }

    /** Where the player's slots begin. */
    public int machineSlots() {
        return machineSlots;
    }

    /** The progress bar, 0..1. */
    public float progress() {
        // PROGRESS is sent in thousandths, so 500 draws a half bar; values outside 0..1000 are
        // clamped.
        return Math.clamp(data.get(PROGRESS) / 1000f, 0f, 1f);
    }

    /**
     * The status line. An ordinal out of range clamps to the nearest known
     * status instead of throwing.
     */
    public LeachBlockEntity.Status status() {
        var values = LeachBlockEntity.Status.values();
        return values[Math.clamp(data.get(STATUS), 0, values.length - 1)];
    }

    public float watts() {
        // DECIWATTS holds tenths of a watt, so 4005 reads as 400.5 W.
        return data.get(DECIWATTS) / 10f;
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

    public int rebuildTicksLeft() {
        return data.get(REBUILD_LEFT);
    }

    public int batch() {
        return data.get(BATCH);
    }

    public int loaded() {
        return data.get(LOADED);
    }

    public int acidNeed() {
        return data.get(ACID_NEED);
    }

    public int ticksLeft() {
        return data.get(TICKS_LEFT);
    }

    public int resultCount() {
        return data.get(RESULT_COUNT);
    }

    /** The recipe's work, converted back from thousandths. */
    public double work() {
        // 1500 reads back as 1.5.
        return data.get(WORK_PERMILLE) / 1000d;
    }

    public ItemStack input() {
        return slots.get(0).getItem();
    }

    public ItemStack acid() {
        return slots.get(1).getItem();
    }

    public ItemStack output() {
        return slots.get(2).getItem();
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid while the same block entity is there and the player is within eight blocks.
        return access.evaluate((level, pos) -> {
            // Comparing handlers by identity makes the menu invalid once the block entity is
            // replaced, even when a new leach stands at the same position.
            if (!(level.getBlockEntity(pos) instanceof LeachBlockEntity be) || be.slots() != handler) return false;
            // 64 is eight squared, measured from the block's centre.
            return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // An out-of-range index returns EMPTY instead of throwing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack existing = slot.getItem();
        ItemStack copy = existing.copy();

        // The standard inventory adds 36 slots: 27 storage plus 9 hotbar, all starting at
        // machineSlots.
        int playerStart = machineSlots, playerEnd = machineSlots + 36;
        if (index < machineSlots) {
            // Machine-to-player moves fill from the end of the range first, because the reverse
            // flag is true.
            if (!moveItemStackTo(existing, playerStart, playerEnd, true)) return ItemStack.EMPTY;
        } else if (slots.get(1).mayPlace(existing)) {
            // Acid goes to its own slot before the input is tried.
            if (!moveItemStackTo(existing, 1, 2, false)) return ItemStack.EMPTY;
        } else if (slots.get(0).mayPlace(existing)) {
            if (!moveItemStackTo(existing, 0, 1, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }

        // Clearing the emptied source through setByPlayer instead of leaving a zero-count stack; a
        // partial move only marks the slot changed.
        if (existing.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the original copy tells the caller the move happened; EMPTY stops the repeated
        // shift-click loop.
        return copy;
    }
}
