/*
 * Builds the gas machine's screen model on both sides. On the server, the block entity's slots and
 * live data are passed in. On the client, the machine and tier are read from the open packet, and
 * local slots plus a blank data array stand in until sync fills them. Machine slots are added
 * first and the player inventory after them, so indices below machineSlots() are the machine's.
 * The getters undo fixed integer scalings that must match how the block entity packs each value.
 */
package com.melnevex.tech.pressure;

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
 * The menu of a gas machine: its vessel drawers (laid out per machine, see
 * {@link #positions}), the player's inventory, and the machine's numbers
 * synced through {@link ContainerData} in the order the block entity builds
 * them.
 */
public final class GasMachineMenu extends AbstractContainerMenu {
    /** Synced numbers, in the block entity's order. */
    public static final int PROGRESS = 0, STATUS = 1, DECIWATTS = 2, STORED_J = 3, CAPACITY_J = 4, SUPPLIED = 5,
            REBUILD = 6, WATCHED = 7, TARGET = 8, INTAKE = 9, MIX_O2 = 10, MIX_HE = 11, STEP = 12, MADE = 13;
    /**
     * This must equal the number of indices above, and the constructor checks the data array
     * against it.
     */
    public static final int DATA_COUNT = 14;

    public static final int INVENTORY_X = 48, INVENTORY_Y = 124;

    private final GasMachine machine;
    private final GasMachineTier tier;
    private final MachineSlots machineSlots;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client side: machine and tier come off the wire, in the order the block writes them. */
    public GasMachineMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Arguments evaluate left to right, so readMachine consumes the position and the machine
        // before the tier is read. The position is discarded, which leaves access as NULL on the
        // client.
        this(id, inv, readMachine(buf), Tier.clamp(buf.readVarInt()), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static GasMachine readMachine(RegistryFriendlyByteBuf buf) {
        buf.readBlockPos();
        GasMachine[] all = GasMachine.values();
        // An out-of-range ordinal is clamped to a valid machine instead of throwing.
        return all[Math.clamp(buf.readVarInt(), 0, all.length - 1)];
    }

    public GasMachineMenu(int id, Inventory inv, GasMachine machine, Tier tier, @Nullable MachineSlots slots,
                          ContainerData data, @Nullable BlockPos pos) {
        super(PressureContent.GAS_MACHINE_MENU.get(), id);
        this.machine = machine;
        this.tier = GasMachineTier.of(machine, tier);
        // Without server slots, a local MachineSlots is built with an empty change callback and
        // this machine's slot roles.
        this.machineSlots = slots != null ? slots
                : new MachineSlots(() -> { }, GasMachineBlockEntity.roles(machine));
        this.data = data;
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        checkContainerDataCount(data, DATA_COUNT);
        int[][] at = positions(machine);
        MachineSlots s = this.machineSlots;
        // Only as many slots as both the layout and the slot store allow are added.
        for (int i = 0; i < at.length && i < s.size(); i++) {
            addSlot(new ResourceHandlerSlot(s, s::set, i, at[i][0], at[i][1]));
        }
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    /** Where each machine drawer sits, {x, y} by slot index. */
    public static int[][] positions(GasMachine machine) {
        return switch (machine) {
            // One vessel in, one out.
            case COMPRESSOR -> new int[][]{{40, 56}, {200, 56}};
            // Oxygen, nitrogen and helium: a row each, in then out.
            case AIR_SEPARATOR -> new int[][]{{40, 22}, {200, 22}, {40, 52}, {200, 52}, {40, 82}, {200, 82}};
            // The oxygen and helium supplies on the left, the vessel in the middle, the done vessel out.
            case GAS_BLENDER -> new int[][]{{24, 34}, {24, 78}, {100, 56}, {200, 56}};
        };
    }

    public GasMachine machine() {
        return machine;
    }

    public GasMachineTier tier() {
        return tier;
    }

    /** How many of the menu's slots are the machine's (they come first). */
    public int machineSlots() {
        // This uses the same minimum as the constructor's slot loop, so it counts exactly the
        // slots that were added.
        return Math.min(machineSlots.size(), positions(machine).length);
    }

    public ItemStack stack(int slot) {
        // Indices outside the machine slots give an empty stack rather than throwing.
        return slot >= 0 && slot < machineSlots() ? slots.get(slot).getItem() : ItemStack.EMPTY;
    }

    public GasMachineBlockEntity.Status status() {
        GasMachineBlockEntity.Status[] all = GasMachineBlockEntity.Status.values();
        // Clamping keeps an out-of-range status number from indexing past the enum.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    public float progress() {
        // Progress is synced in thousandths, so 500 reads as 0.5.
        return data.get(PROGRESS) / 1000f;
    }

    public float watts() {
        // Power is synced in tenths of a watt, so 15,000 reads as 1,500 W.
        return data.get(DECIWATTS) / 10.0f;
    }

    public float storedJoules() {
        return data.get(STORED_J);
    }

    public int capacityJoules() {
        return data.get(CAPACITY_J);
    }

    public boolean supplied() {
        return data.get(SUPPLIED) != 0;
    }

    public int rebuildTicks() {
        return data.get(REBUILD);
    }

    public double targetAtm() {
        // The target pressure is synced in tenths of an atm, so 2,000 reads as 200.0.
        return data.get(TARGET) / 10.0;
    }

    public double intakeAtm() {
        // The intake pressure is synced in hundredths, so 100 reads as 1.00 atm.
        return data.get(INTAKE) / 100.0;
    }

    public GasMix.Gas mix() {
        // The shares are synced in thousandths, so 320 and 0 give Nitrox 32. The Gas constructor
        // clamps any stray values.
        return new GasMix.Gas(data.get(MIX_O2) / 1000.0, data.get(MIX_HE) / 1000.0);
    }

    /** Which supply the blender is drawing: 0 none, 1 helium, 2 oxygen, 3 air. */
    public int step() {
        return data.get(STEP);
    }

    public double madeLitres() {
        // Made gas is synced in hundreds of litres, so 12 reads as 1,200 L.
        return data.get(MADE) * 100.0;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu is valid while a gas machine entity still stands at the position and the player
        // is within 8 blocks (64 squared). With no position, the default true applies.
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof GasMachineBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves items between the machine slots and the player inventory in both
        // directions. Indices outside the menu and empty slots move nothing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int machineEnd = machineSlots();
        if (index < machineEnd) {
            // Machine items go into the player inventory, trying its last slots first.
            if (!moveItemStackTo(stack, machineEnd, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // Player items try one machine slot at a time and stop at the first slot that takes
            // any of the stack. An item no machine slot accepts stays put.
            for (int i = 0; i < machineEnd && !moved; i++) {
                if (slots.get(i).mayPlace(stack)) moved = moveItemStackTo(stack, i, i + 1, false);
            }
            if (!moved) return ItemStack.EMPTY;
        }
        // The moves changed the stack in place. An emptied slot is cleared, and any other slot is
        // marked changed. Returning the pre-move copy rather than EMPTY signals that something
        // moved.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
