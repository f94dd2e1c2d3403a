/*
 * Provides the container screen logic for the frame: slot 0 takes an etched board, slots 1 to 4
 * each take one microcontroller, and the player inventory follows from slot 5. Twenty-two ints of
 * status data are kept in step through data slots and read back by the accessor methods. On the
 * server the backing container is the frame block entity, so button clicks reach its toggles. On
 * the client the backing container is a plain placeholder filled only by syncing.
 */
package com.melnevex.tech.electronics;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Frame menu: one etched board slot and four microcontroller slots, plus synced status data.
 * Shift-click puts a chip into the lowest empty chip slot.
 */
public final class ElectronicsFrameMenu extends AbstractContainerMenu {

    /**
     * Button ids handled by clickMenuButton; any other id is rejected.
     */
    public static final int TOGGLE_POWER = 0;
    public static final int TOGGLE_INPUT_A = 1;
    public static final int TOGGLE_INPUT_B = 2;
    public static final int TOGGLE_EXTERNAL = 3;

    /**
     * Indexes 0 to 17 hold scalar status values and 18 to 21 hold one state per chip (18 + slot
     * for slots 0 to 3), giving 22.
     */
    public static final int DATA_COUNT = 22;

    private final Container frame;
    private final ContainerData data;

    public ElectronicsFrameMenu(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf buffer) {
        // The client builds empty placeholders of the same sizes, which syncing then fills. The
        // block position is read only to consume the bytes that openMenu wrote, and the value is
        // discarded.
        this(containerId, inventory, new net.minecraft.world.SimpleContainer(5),
                new net.minecraft.world.inventory.SimpleContainerData(DATA_COUNT));
        buffer.readBlockPos();
    }

    public ElectronicsFrameMenu(int containerId, Inventory inventory, Container frame, ContainerData data) {
        super(ElectronicsContent.FRAME_MENU.get(), containerId);
        this.frame = frame;
        this.data = data;
        // Both checks throw if the server passes a container or data set smaller than the slot
        // layout and accessors expect.
        checkContainerSize(frame, 5);
        checkContainerDataCount(data, DATA_COUNT);
        addSlot(new Slot(frame, 0, 20, CHIP_Y) {
            @Override public boolean mayPlace(ItemStack s) { return s.is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get()); }
        });
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(frame, 1 + i, CHIP_X[i], CHIP_Y) {
                @Override public boolean mayPlace(ItemStack s) { return MicrocontrollerItem.is(s); }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        // Player inventory and hotbar occupy menu slots 5 onward, which quickMoveStack relies on.
        addStandardInventorySlots(inventory, 82, 158);
        addDataSlots(data);
    }

    /** Chip slot positions; the chips sit in one row. */
    public static final int CHIP_Y = 54;
    public static final int[] CHIP_X = {108, 126, 144, 162};

    public int millivolts() { return data.get(0); }
    public int milliamps() { return data.get(1); }
    public int resistanceMilliohms() { return data.get(2); }
    public int chargePermille() { return data.get(3); }
    public boolean outputActive() { return data.get(4) != 0; }
    public boolean powered() { return data.get(5) != 0; }
    public int outputMillivolts() { return data.get(6); }
    public int storedMillijoules() { return data.get(7); }
    public int capacityMillijoules() { return data.get(8); }
    public int powerMilliwatts() { return data.get(9); }
    public boolean usingStoredPower() { return data.get(10) != 0; }
    public int inputCount() { return data.get(11); }
    public boolean inputA() { return data.get(12) != 0; }
    public boolean inputB() { return data.get(13) != 0; }

    public boolean externalInput() { return data.get(14) != 0; }

    /**
     * Only two input voltages exist: index 0 reads slot 15, index 1 reads slot 16, and any other
     * index gives 0.
     */
    public int inputMillivolts(int index) { return index == 0 ? data.get(15) : index == 1 ? data.get(16) : 0; }
    public boolean chainMode() { return data.get(17) != 0; }

    public int chipState(int slot) { return data.get(18 + slot); }

    /**
     * Reads the design from the board item in slot 0, so it works on the client from the synced
     * slot contents.
     */
    public BoardDesign boardDesign() {
        return hasBoard() ? EtchedCircuitBoardItem.design(slots.getFirst().getItem()) : BoardDesign.EMPTY;
    }

    public boolean hasBoard() { return slots.getFirst().getItem().is(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get()); }
    /**
     * Both voltage and current must be positive; a value of zero or below on either one counts as
     * no supply.
     */
    public boolean hasSupply() { return millivolts() > 0 && milliamps() > 0; }
    /**
     * For example, with power on, zero supply and 5 stored millijoules this is true; with power
     * off it is false whatever the supply is.
     */
    public boolean hasUsablePower() { return powered() && (hasSupply() || storedMillijoules() > 0); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client the container is a placeholder and not a block entity, so clicks take
        // effect only on the server.
        if (!stillValid(player) || !(frame instanceof ElectronicsFrameBlockEntity entity)) return false;
        switch (id) {
            case TOGGLE_POWER -> entity.toggleMasterPower();
            case TOGGLE_INPUT_A -> {
                // Each input toggle needs enough configured inputs: A and the external toggle need
                // at least one, and B needs two.
                if (entity.inputCount() < 1) return false;
                entity.toggleInputA();
            }
            case TOGGLE_INPUT_B -> {
                if (entity.inputCount() < 2) return false;
                entity.toggleInputB();
            }
            case TOGGLE_EXTERNAL -> {
                if (entity.inputCount() < 1) return false;
                entity.toggleExternalInput();
            }
            default -> { return false; }
        }
        // Pushes the changed status data to the client at once, without waiting for the next
        // regular sync.
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return frame.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // An empty return ends the caller's repeated quick-move loop; a non-empty copy makes it
        // try again.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot source = slots.get(index);
        if (!source.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = source.getItem();
        ItemStack copy = stack.copy();
        // Menu slots 0 to 4 belong to the frame, and everything after them is player inventory.
        int chestEnd = 5;
        if (index < chestEnd) {
            // Moving in reverse fills the player slots from the end first.
            if (!moveItemStackTo(stack, chestEnd, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Slot 0's own mayPlace rule is reused, so only etched boards take this branch.
            if (slots.getFirst().mayPlace(stack)) {
                if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
            } else if (MicrocontrollerItem.is(stack)) {
                // When it isn't a board, it is a chip: into the lowest free chip slot.
                boolean placed = false;
                // Each chip slot holds one item, so the loop stops at the first empty slot that
                // accepts the move.
                for (int i = 1; i < chestEnd && !placed; i++) {
                    if (!slots.get(i).hasItem()) {
                        placed = moveItemStackTo(stack, i, i + 1, false);
                    }
                }
                if (!placed) return ItemStack.EMPTY;
            } else {
                return ItemStack.EMPTY;
            }
        }
        // An emptied source slot is cleared through setByPlayer; a partly moved stack only marks
        // the slot changed.
        if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
        else source.setChanged();
        return copy;
    }
}
