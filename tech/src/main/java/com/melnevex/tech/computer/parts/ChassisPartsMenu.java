package com.melnevex.tech.computer.parts;

import com.melnevex.tech.computer.rack.ChassisItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Fit or take the parts of a modular chassis — five socket slots and inventory ones —
 * because they live in a chassis item rather than a block entity a container could write
 * to. Every change is copied straight back into the chassis's parts.
 */
public final class ChassisPartsMenu extends AbstractContainerMenu {

    public static final int WIDTH = 220;
    public static final int HEIGHT = 210;
    /** A socket's x; socket rows span y 44–106. */
    public static final int PART_X = 18;
    public static final int INVENTORY_X = 29;
    public static final int INVENTORY_Y = 128;

    /**
     * Socket 0 sits alone on the top row; sockets 1–2 and 3–4 pair up on the rows below, 22 px
     * apart.
     */
    public static final int[][] PART_POS = {
            {PART_X, 44},
            {PART_X, 66}, {40, 66},
            {PART_X, 88}, {40, 88},
    };

    private final InteractionHand hand;
    private final ItemStack chassis;

    private final SimpleContainer parts = new SimpleContainer(5) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Until loaded is set, setChanged skips the save, so filling the sockets from the
            // chassis does not write them straight back.
            if (loaded) save();
        }
    };
    private boolean loaded;
    /** The inventory slot holding the chassis (main hand only) — the item cannot take itself apart. */
    private final int heldSlot;

    /** Built on the client from a buffer: which hand holds the chassis. */
    public ChassisPartsMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, buf.readBoolean()
                ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, null);
    }

    /** The given chassis stack, or the item in that hand when none is given. */
    public ChassisPartsMenu(int id, Inventory inventory,
                            InteractionHand hand, ItemStack held) {
        super(PartsContent.CHASSIS_MENU.get(), id);
        this.hand = hand;
        this.chassis = held != null ? held : inventory.player.getItemInHand(hand);
        // -1 means the chassis is in the off hand, which no inventory-grid slot can reach, so only
        // swaps need blocking.
        this.heldSlot = hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : -1;
        List<ItemStack> stored = ChassisItem.parts(chassis);
        // This assumes ChassisItem.parts returns at least five entries.
        for (int i = 0; i < 5; i++) parts.setItem(i, stored.get(i));
        loaded = true;
        for (int i = 0; i < 5; i++) {
            int slot = i;
            addSlot(new Slot(parts, i, PART_POS[i][0], PART_POS[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return ChassisItem.fits(slot, stack);
                }

                @Override
                public int getMaxStackSize() {
                    // One part per socket.
                    return 1;
                }
            });
        }
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
    }

    /** Write the sockets back into the chassis component. */
    private void save() {
        List<ItemStack> now = new ArrayList<>(5);
        // Copies are stored so that later edits to the stacks in the sockets do not change the
        // component behind its back.
        for (int i = 0; i < 5; i++) now.add(parts.getItem(i).copy());
        ChassisItem.setParts(chassis, now);
    }

    public ItemStack chassis() {
        return chassis;
    }

    public ItemStack part(int slot) {
        return parts.getItem(slot);
    }

    /** Is this menu slot the inventory slot holding the chassis — out of its own reach. */
    private boolean isHeld(int menuSlot) {
        // Menu slots 0–4 are the sockets; player inventory slots start at 5.
        if (heldSlot < 0 || menuSlot < 5) return false;
        Slot s = slots.get(menuSlot);
        return s.container instanceof Inventory && s.getContainerSlot() == heldSlot;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        // No stowing the chassis into itself — nor pulling it out of your own hand through
        // a socket (a part there would fit; the item itself is not yours to take out).
        if (slotId >= 0 && slotId < slots.size() && isHeld(slotId)) return;
        // A number-key swap names an inventory slot by button; this blocks swapping with the held
        // chassis's hotbar slot, or with the off-hand slot when the chassis is held there.
        if (type == ContainerInput.SWAP && (button == heldSlot
                || (hand == InteractionHand.OFF_HAND && button == Inventory.SLOT_OFFHAND))) return;
        super.clicked(slotId, button, type, player);
    }

    @Override
    public boolean stillValid(Player player) {
        // Identity comparison: if the stack in the hand is replaced, even by an equal one, the
        // menu closes.
        return player.getItemInHand(hand) == chassis && ChassisItem.isChassis(chassis);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || isHeld(index)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 5) {
            // Sockets go into the inventory, filled from the end.
            if (!moveItemStackTo(stack, 5, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            // An inventory item goes into the first empty socket it fits; it never merges into an
            // occupied socket.
            for (int i = 0; i < 5 && !moved; i++)
                if (ChassisItem.fits(i, stack) && !slots.get(i).hasItem())
                    moved = moveItemStackTo(stack, i, i + 1, false);
            if (!moved) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
