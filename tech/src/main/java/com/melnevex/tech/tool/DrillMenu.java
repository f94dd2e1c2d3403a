package com.melnevex.tech.tool;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * <p>The drill's menu: three part slots (tip, battery, motor) above the player's own inventory. The drill item is
 * the source of truth - once loaded, every slot change writes the three parts back into it immediately (a
 * {@link SimpleContainer} notifies on any change, so quick-moves save too).</p>
 *
 * <p>The held-item rule: the drill cannot be moved while it is open (neither cursor pickup nor a number-key swap
 * against the carrying slot).</p>
 */
public final class DrillMenu extends AbstractContainerMenu {
    /** Panel size. */
    public static final int WIDTH = 196;
    public static final int HEIGHT = 196;

    /** Player inventory origin and the tip/battery/motor slot positions above it. */
    public static final int INVENTORY_X = 17;
    public static final int INVENTORY_Y = 114;
    public static final int[][] PART_POS = {{24, 44}, {64, 44}, {104, 44}};

    private final InteractionHand hand;
    private final ItemStack drill;
    /** The three parts, mirrored from the item; persists into the drill on change. */
    private final SimpleContainer parts = new SimpleContainer(3) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Suppresses saving while the constructor fills the slots from the drill itself;
            // writing then would overwrite the item with a half-loaded copy.
            if (loaded) {
                save();
            }
        }
    };
    private boolean loaded;
    /** Hotbar index of a carrying main hand (-1 if off-hand) - the slot that must not move. */
    private final int heldSlot;

    /** Client constructor: the hand comes off the wire, the drill is the stack in that hand. */
    public DrillMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The flag read here must be written by the opening side as true for the main hand, or the
        // client mirrors the other hand.
        this(id, inventory, buf.readBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, null);
    }

    public DrillMenu(int id, Inventory inventory, InteractionHand hand, ItemStack held) {
        super(DrillContent.DRILL_MENU.get(), id);
        this.hand = hand;
        this.drill = held != null ? held : inventory.player.getItemInHand(hand);
        // The selected slot is captured at open; only this index is guarded afterwards.
        this.heldSlot = hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : -1;
        List<ItemStack> stored = DrillItem.parts(drill);
        for (int i = 0; i < 3; i++) {
            parts.setItem(i, stored.get(i));
        }
        // Set only after all three parts are loaded, so later changes persist and initial loading
        // does not.
        loaded = true;
        for (int i = 0; i < 3; i++) {
            final int slot = i;
            addSlot(new Slot(parts, i, PART_POS[i][0], PART_POS[i][1]) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return DrillItem.fits(slot, stack);
                }

                @Override
                public int getMaxStackSize() {
                    // Each part slot takes a single item, so a stack of tips cannot be dropped in
                    // as one part.
                    return 1;
                }
            });
        }
        // Part slots occupy menu indices 0 to 2 and the inventory follows; isHeld and
        // quickMoveStack depend on that split.
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
    }

    private void save() {
        List<ItemStack> now = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            // Copies are handed over so the item's stored parts do not share stacks with the live
            // container.
            now.add(parts.getItem(i).copy());
        }
        DrillItem.setParts(drill, now);
    }

    /** The drill being configured. */
    public ItemStack drill() {
        return drill;
    }

    public ItemStack part(int slot) {
        return parts.getItem(slot);
    }

    /** The resolved spec of the current slot contents. */
    public DrillItem.Spec spec() {
        List<ItemStack> now = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            // Builds the spec from the live slot stacks without copying; the list is not written
            // back.
            now.add(parts.getItem(i));
        }
        return DrillItem.specOf(now);
    }

    /** True for the one slot that may not move: the carrying hand's slot in the player's inventory. */
    private boolean isHeld(int menuSlot) {
        if (heldSlot < 0 || menuSlot < 3) {
            return false;
        }
        Slot s = slots.get(menuSlot);
        // Compares the inventory index, not the menu index, since the player inventory is laid out
        // after the three part slots.
        return s.container instanceof Inventory && s.getContainerSlot() == heldSlot;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        // The drill's own slot never lifts into the cursor...
        if (slotId >= 0 && slotId < slots.size() && isHeld(slotId)) {
            return;
        }
        // ...nor swaps away through a number key (or the off-hand key) aimed at that very slot.
        if (type == ContainerInput.SWAP
                && (button == heldSlot || hand == InteractionHand.OFF_HAND && button == Inventory.SLOT_OFFHAND)) {
            return;
        }
        super.clicked(slotId, button, type, player);
    }

    @Override
    public boolean stillValid(Player player) {
        // Identity check: the menu closes once the hand holds a different stack object, even an
        // equal one.
        return player.getItemInHand(hand) == drill && DrillItem.isDrill(drill);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || isHeld(index)) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int n = 3;
        if (index < n) {
            // Parts go to the inventory, filling from the end first.
            if (!moveItemStackTo(stack, n, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // An inventory part moves into the first empty part slot it fits.
            boolean moved = false;
            for (int i = 0; i < n && !moved; i++) {
                // Occupied slots are skipped, so a part never merges into or replaces an installed
                // one.
                if (DrillItem.fits(i, stack) && !slots.get(i).hasItem()) {
                    moved = moveItemStackTo(stack, i, i + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        // An emptied source is cleared through setByPlayer; a partial move only marks the slot
        // changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }
}
