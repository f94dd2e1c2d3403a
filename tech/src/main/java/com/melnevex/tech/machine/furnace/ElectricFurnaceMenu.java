package com.melnevex.tech.machine.furnace;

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

/**
 * The electric furnace menu, built for its tier: one smelting lane per tier, each with an input
 * and an output slot. Tier 1 is a single row; more lanes are split into two columns, and the
 * player's inventory sits beneath the lowest lane row.
 *
 * Every status figure comes from a synced {@link ContainerData} slot.
 */
public final class ElectricFurnaceMenu extends AbstractContainerMenu {

    /** Upper bound on lanes; also the number of per-lane progress data slots. */
    public static final int MAX_LANES = 10;

    // Base panel width.
    public static final int WIDTH = 256;

    // Base widget geometry.
    public static final int POWER_X = 188, POWER_W = 58;

    public static final int INPUT_X = 34;
    public static final int OUTPUT_X = 138;
    public static final int LANE_Y = 54;

    // Multi-lane geometry: two columns for 2..10 lanes.
    public static final int COLUMN_A = 12, COLUMN_B = 100, COLUMN_SPAN = 64, ROW_STEP = 20, LANES_TOP = 46;

    // ContainerData slots, in sync order.
    public static final int
        PROGRESS         = 0,
        TOTAL            = 1,
        STATUS           = 2,
        DECIWATTS        = 3,
        STORED_J         = 4,
        CAPACITY_J       = 5,
        SUPPLIED         = 6,
        BUSY_LANES       = 7,
        LANE_PROGRESS    = 8,   // one per lane, each in ticks of `TOTAL`
        REBUILD_LEFT     = LANE_PROGRESS + MAX_LANES, // rebuild ticks left
        DATA_COUNT       = REBUILD_LEFT + 1;  // = 19

    private final FurnaceTier tier;
    private final Layout layout;
    private final int machineSlots;
    private final MachineSlots handler;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * Where every widget sits, derived once from a lane count.
     */
    public record Layout(int lanes, int columns, int[] inX, int[] outX, int[] y, int inventoryX, int inventoryY, int height) {
        public static Layout of(int lanes) {
            // Out-of-range counts are clamped to 1..MAX_LANES, so a bad tier never yields empty or
            // oversized arrays.
            lanes = Math.clamp(lanes, 1, MAX_LANES);
            int columns = lanes == 1 ? 1 : 2;
            // Rows round up, so an odd count leaves the last row with one lane in column A.
            int rows    = (lanes + columns - 1) / columns;

            int[] inX = new int[lanes], outX = new int[lanes], y = new int[lanes];
            if (lanes == 1) {
                inX[0] = INPUT_X;
                outX[0] = OUTPUT_X;
                y[0] = LANE_Y;
            } else {
                // Lane rows are 16 px tall, so the block is the rows' span minus the final 4 px
                // gap.
                int block = rows * ROW_STEP - 4;
                int bandBottom = 93;
                // One or two rows are centred in the band below LANES_TOP; taller stacks start at
                // the top. Two lanes: block 16, top max(46, (46+93-16)/2) = 61.
                int top = rows <= 2
                    ? Math.max(LANES_TOP, (LANES_TOP + bandBottom - block) / 2)
                    : LANES_TOP;
                for (int lane = 0; lane < lanes; lane++) {
                    // Even lanes go in column A and odd lanes in column B, so each pair of lanes
                    // shares a row.
                    inX[lane]  = (lane % 2 == 0) ? COLUMN_A : COLUMN_B;
                    outX[lane] = inX[lane] + COLUMN_SPAN;
                    y[lane]    = top + (lane / 2) * ROW_STEP;
                }
            }

            // The inventory starts at y=112 at minimum, or 4 px plus a 15 px label gap below the
            // lowest slot. Ten lanes: last y 126, bottom 142, inventory at 161, height 245.
            int bottom = 0;
            for (int ly : y) bottom = Math.max(bottom, ly + 16);
            int inventoryY = Math.max(112, bottom + 4 + 15);
            // The 84 px added to the inventory's y covers the three inventory rows and the hotbar.
            return new Layout(lanes, columns, inX, outX, y, 47, inventoryY, inventoryY + 84);
        }

        /** Where lane {@code lane}'s track starts and ends, between its input and output slots. */
        public int trackX0(int lane) { return inX[lane] + 18 + 4; }

        public int trackX1(int lane) { return outX[lane] - 6; }
    }

    /** Client side: reads the tier from the open packet and uses placeholder slots and data. */
    public ElectricFurnaceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client has no block entity, so it builds a placeholder handler and a data array of
        // DATA_COUNT, which passes the count check.
        this(id, inv, readTier(buf), null, new SimpleContainerData(DATA_COUNT), null);
    }

    private static int readTier(RegistryFriendlyByteBuf buf) {
        // The open packet carries the position before the tier, so the position must be read and
        // dropped first or the tier read goes wrong.
        buf.readBlockPos();
        return buf.readVarInt();
    }

    /** Server side: bound straight to the block entity's live data and inventory. */
    public ElectricFurnaceMenu(int id, Inventory inv, int tierNumber, MachineSlots slots,
                               ContainerData data, BlockPos pos) {
        super(FactoryContent.FURNACE_MENU.get(), id);
        this.tier = FurnaceTier.of(tierNumber);
        this.layout = Layout.of(tier.lanes());
        this.data = data;
        // On the client there is no position, so ContainerLevelAccess.NULL makes stillValid fall
        // back to true.
        this.access = pos == null ? ContainerLevelAccess.NULL
            : ContainerLevelAccess.create(inv.player.level(), pos);

        checkContainerDataCount(data, DATA_COUNT);

        if (slots == null) {
            // The placeholder roles alternate input and output, matching the server's slot index
            // lane*2 for input and lane*2+1 for output.
            MachineSlots.Role[] roles = new MachineSlots.Role[tier.lanes() * 2];
            for (int i = 0; i < roles.length; i++) roles[i] = (i % 2 == 0) ? MachineSlots.Role.INPUT : MachineSlots.Role.OUTPUT;
            slots = new MachineSlots(() -> { }, roles);
        }
        this.handler = slots;
        // Machine slots come first in the menu's slot list, so this count is also where the
        // player's slots begin.
        this.machineSlots = tier.lanes() * 2;

        for (int lane = 0; lane < tier.lanes(); lane++) {
            // Each slot writes back through the machine's handler.
            addSlot(new ResourceHandlerSlot(slots, slots::set,
                lane * 2, layout.inX()[lane], layout.y()[lane]));
            addSlot(new ResourceHandlerSlot(slots, slots::set,
                lane * 2 + 1, layout.outX()[lane], layout.y()[lane]));
        }
        // The player inventory is added after every lane, so its 36 slots follow the machine slots
        // in that order.
        addStandardInventorySlots(inv, layout.inventoryX(), layout.inventoryY());
        addDataSlots(data);
    }

    public FurnaceTier tier() { return tier; }

    public Layout layout() { return layout; }

    // ---- data accessors ----------------------------------------------------------------------

    public int progress() { return data.get(PROGRESS); }

    /**
     * A TOTAL of 0 means nothing has synced yet, so it reads as 1.
     */
    public int total() { return Math.max(1, data.get(TOTAL)); } // never divide by zero

    /** One lane's progress 0..1 — its own ticks out of the shared recipe time. */
    public float laneProgress(int lane) {
        if (lane < 0 || lane >= MAX_LANES) return 0;
        // The value is clamped, so a lane counter that briefly overshoots TOTAL still draws a full
        // bar.
        return Math.clamp(data.get(LANE_PROGRESS + lane) / (float) total(), 0f, 1f);
    }

    /** Ticks this lane has left on the current recipe. */
    public int laneTicksLeft(int lane) {
        return Math.max(0, total() - data.get(LANE_PROGRESS + lane));
    }

    public ElectricFurnaceBlockEntity.Status status() {
        ElectricFurnaceBlockEntity.Status[] all = ElectricFurnaceBlockEntity.Status.values();
        // Out-of-range status values are clamped to a valid enum entry instead of throwing.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    /**
     * Power is synced in tenths of a watt; 415 reads as 41.5 W.
     */
    public float watts() { return data.get(DECIWATTS) / 10f; }

    public int storedJoules() { return data.get(STORED_J); }

    public int capacityJoules() { return data.get(CAPACITY_J); }

    public boolean supplied() { return data.get(SUPPLIED) != 0; }

    public int busyLanes() { return data.get(BUSY_LANES); }

    /** Ticks left on the current rebuild; 0 normally. */
    public int rebuildTicksLeft() { return data.get(REBUILD_LEFT); }

    // ---- slot contents -----------------------------------------------------------------------

    public ItemStack input(int lane)  { return slots.get(lane * 2).getItem(); }

    public ItemStack output(int lane) { return slots.get(lane * 2 + 1).getItem(); }

    public boolean allInputsEmpty() {
        for (int lane = 0; lane < tier.lanes(); lane++) {
            if (!input(lane).isEmpty()) return false;
        }
        return true;
    }

    // ---- menu plumbing -----------------------------------------------------------------------

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) ->
            level.getBlockEntity(pos) instanceof ElectricFurnaceBlockEntity be
                && be.slots() == handler
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
            true);
    }

    /** Shift-click: machine -> inventory, inventory -> whatever lanes will take it. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy  = stack.copy();
        int playerStart = machineSlots;
        // The standard player inventory adds 36 slots: 27 main slots and 9 hotbar slots.
        int playerEnd   = machineSlots + 36;

        if (index < machineSlots) {
            // The reverse fill tries the last player slots first.
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            for (int lane = 0; lane < tier.lanes() && !stack.isEmpty(); lane++) {
                Slot in = slots.get(lane * 2);
                // Only each lane's input slot is a target, since the end index lane*2+1 is
                // exclusive, and lanes are filled in order until the stack runs out.
                if (in.mayPlace(stack)) moved |= moveItemStackTo(stack, lane * 2, lane * 2 + 1, false);
            }
            // Returning EMPTY when nothing moved stops the caller from repeating the shift-click.
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
