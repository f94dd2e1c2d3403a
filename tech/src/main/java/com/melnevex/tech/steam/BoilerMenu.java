/*
 * On the server, this menu binds to the boiler's own slots and data. On the client it gets a
 * detached slot and a blank SimpleContainerData that the data slots fill in. The index constants
 * address the eight synced values in the order BoilerBlockEntity.data registers them, and the
 * accessors turn them into a status, gauge fractions and setup flags. Slot 0 is the fuel slot and
 * slots 1–36 are the player inventory; shift-click moves stacks between the two groups.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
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

/** One fuel slot, the gauges, and the player inventory. */
public final class BoilerMenu extends AbstractContainerMenu {
    public static final int WIDTH = 224;
    public static final int HEIGHT = 208;
    public static final int FUEL_X = 26;
    public static final int FUEL_Y = 56;
    public static final int INVENTORY_X = 31;
    public static final int INVENTORY_Y = 124;

    /**
     * These indices must follow the order of the add calls in BoilerBlockEntity.data.
     */
    public static final int STATUS = 0;
    public static final int HEAT = 1;
    public static final int FUEL = 2;
    public static final int FUEL_TOTAL = 3;
    public static final int WATER = 4;
    public static final int STEAM = 5;
    public static final int MADE = 6;
    public static final int SETUP = 7;
    public static final int DATA_COUNT = 8;

    private final ContainerData data;
    private final ContainerLevelAccess access;

    /** Client-side constructor; the synced position is read but not kept. */
    public BoilerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, null, new SimpleContainerData(DATA_COUNT), readPos(buf));
    }

    /**
     * Reading the position keeps the buffer consumed; returning null gives the client a NULL
     * access, so stillValid is always true there.
     */
    private static BlockPos readPos(RegistryFriendlyByteBuf buf) {
        buf.readBlockPos();
        return null;
    }

    /** Binds the given slots and data; without slots a detached fuel slot is made. */
    public BoilerMenu(int id, Inventory inv, @Nullable MachineSlots slots, ContainerData data,
            @Nullable BlockPos pos) {
        super(SteamContent.BOILER_MENU.get(), id);
        this.data = data;
        this.access = pos == null ? ContainerLevelAccess.NULL : ContainerLevelAccess.create(inv.player.level(), pos);
        // Fails if data holds fewer than DATA_COUNT values.
        checkContainerDataCount(data, DATA_COUNT);

        if (slots == null) {
            // The detached slot uses the same fuel filter as the block entity, so client-side
            // placement checks agree with the server.
            slots = new MachineSlots(() -> {}, MachineSlots.Role.FUEL)
                    .filter(0, stack -> CoalGeneratorBlockEntity.fuelTicks(stack) > 0);
        }
        // Copied to a final local because slots is reassigned above, and the lambda needs an
        // effectively final capture.
        final MachineSlots fixedSlots = slots;
        addSlot(new ResourceHandlerSlot(slots, (index, resource, amount) -> fixedSlots.set(index, resource, amount), 0, FUEL_X, FUEL_Y));
        // Adds 36 slots at indices 1–36, which quickMoveStack relies on.
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
    }

    public BoilerBlockEntity.Status status() {
        var all = BoilerBlockEntity.Status.values();
        // The clamp keeps any out-of-range synced value inside the enum; 7, for example, maps to
        // STEAM_FULL.
        return all[Math.clamp(data.get(STATUS), 0, all.length - 1)];
    }

    /** 0..1, for the heat gauge. */
    public float heat() {
        // For example, heat 500 gives 0.5.
        return data.get(HEAT) / (float) BoilerBlockEntity.MAX_HEAT;
    }

    /** 0..1, for the fuel gauge; 0 when nothing is burning. */
    public float fuel() {
        // For example, 800 of 1600 fuel ticks gives 0.5; the zero-total guard avoids dividing by
        // zero.
        return data.get(FUEL_TOTAL) <= 0 ? 0 : data.get(FUEL) / (float) data.get(FUEL_TOTAL);
    }

    public int water() {
        return data.get(WATER);
    }

    public int steam() {
        return data.get(STEAM);
    }

    public int made() {
        return data.get(MADE);
    }

    /** Whether one of the three build steps is done: 0 water fed, 1 coal fired, 2 turbine connected. */
    public boolean setup(int step) {
        // Step 1 tests mask 2, and step 2 tests mask 4.
        return (data.get(SETUP) & (1 << step)) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server, the menu stays valid while a boiler still stands at the position and the
        // player is within 8 blocks of its centre (64 is 8 squared).
        return access.evaluate((level, pos) -> level.getBlockEntity(pos) instanceof BoilerBlockEntity
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
                true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            // Moves from the fuel slot into slots 1–36 (37 is exclusive), filling from the end
            // first.
            if (!moveItemStackTo(stack, 1, 37, true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.slots.get(0).mayPlace(stack) || !moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the stack as it was before the move.
        return copy;
    }
}
