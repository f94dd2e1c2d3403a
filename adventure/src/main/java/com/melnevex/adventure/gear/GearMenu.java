/*
 * Builds the gear screen's menu: thirteen worn gear slots, then a row of construct frame slots,
 * then the player's standard inventory. On the server, the Worn and Frame containers read and
 * write the player's live gear list and construct frame directly, so slot changes land in player
 * data at once. The client constructor uses plain SimpleContainers of the same sizes, so slot
 * indices line up on both sides. Worn re-runs GearEffects.apply on most changes, which recomputes
 * gear modifiers and the pack's backpack slot count. GearSlot and FrameSlot limit what goes where,
 * and quickMoveStack uses the OWN_SLOTS boundary to tell menu slots from inventory slots.
 */
package com.melnevex.adventure.gear;

import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.frame.ConstructFrame;
import com.melnevex.adventure.species.frame.FramePart;
import com.melnevex.adventure.species.frame.FramePartItem;
import com.melnevex.adventure.species.kit.KinB;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Gear menu: ten ring slots in two columns, amulet, belt and backpack, the
 *  construct frame row, then the player's own inventory. */
public final class GearMenu extends AbstractContainerMenu {
    /**
     * These are screen size and slot anchor positions in pixels; the constructor adds one pixel to
     * each slot anchor.
     */
    public static final int WIDTH = 236;
    public static final int HEIGHT = 232;
    public static final int LEFT_HAND_X = 12, RIGHT_HAND_X = 34, HAND_Y = 34;
    public static final int AMULET_X = 128, AMULET_Y = 34, BELT_X = 150, BELT_Y = 34, BACKPACK_X = 172, BACKPACK_Y = 34;
    public static final int INVENTORY_X = 37, INVENTORY_Y = 150;
    // The frame row, one slot per frame part.
    public static final int FRAME_X = 128, FRAME_Y = 112, FRAME_STEP = 22;
    /** Slots of this menu before the player's own inventory. */
    public static final int OWN_SLOTS = 13 + ConstructFrame.SLOTS;

    private final Player player;

    /**
     * On the client, empty containers sized 13 and ConstructFrame.SLOTS mirror the server
     * containers so the menu's slot indices match.
     */
    public GearMenu(int id, Inventory inv) {
        this(id, inv, new SimpleContainer(13), new SimpleContainer(ConstructFrame.SLOTS));
    }

    /** Server-side factory backed by the player's live data. Client slots get empty containers. */
    public static GearMenu server(int id, Inventory inv, ServerPlayer player) {
        // Both containers wrap the live ServerPlayer, so the menu edits the player's real gear and
        // frame rather than copies.
        return new GearMenu(id, inv, worn(player), new Frame(player));
    }

    /** The thirteen worn gear slots: rings, amulet, belt and backpack. */
    public static Container worn(ServerPlayer player) {
        return new Worn(player);
    }

    private GearMenu(int id, Inventory inv, Container gear, Container frame) {
        super(GearContent.GEAR_MENU.get(), id);
        player = inv.player;
        // Rings: two columns of five.
        for (int i = 0; i < 10; i++) {
            // Rings 0 to 4 form the left column and 5 to 9 the right, with i % 5 restarting the
            // row; for example, ring 7 sits at x = 34 + 1 and y = 34 + 2 * 20 + 1 = 75.
            int x = i < 5 ? LEFT_HAND_X : RIGHT_HAND_X;
            int y = HAND_Y + i % 5 * 20;
            addSlot(new GearSlot(gear, i, x + 1, y + 1, GearItem.Kind.RING));
        }
        // Container indices 10, 11 and 12 are fixed, and GearEffects.apply reads index 12 as the
        // worn backpack.
        addSlot(new GearSlot(gear, 10, AMULET_X + 1, AMULET_Y + 1, GearItem.Kind.AMULET));
        addSlot(new GearSlot(gear, 11, BELT_X + 1, BELT_Y + 1, GearItem.Kind.BELT));
        addSlot(new GearSlot(gear, 12, BACKPACK_X + 1, BACKPACK_Y + 1, GearItem.Kind.BACKPACK));
        // Frame slots follow the gear slots, one per FramePart.Slot, placed by ordinal; the slot
        // with ordinal 2 sits at x = 128 + 2 * 22 + 1 = 173.
        for (FramePart.Slot slot : FramePart.Slot.values())
            addSlot(new FrameSlot(frame, slot, FRAME_X + slot.ordinal() * FRAME_STEP + 1, FRAME_Y + 1, player));
        // The 36 standard inventory slots begin at menu index OWN_SLOTS, which quickMoveStack
        // depends on.
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
    }

    /** One frame part per slot, usable by constructs only. */
    public static final class FrameSlot extends Slot {
        public final FramePart.Slot kind;
        private final Player owner;

        FrameSlot(Container container, FramePart.Slot kind, int x, int y, Player owner) {
            // The container index is the ordinal, matching Frame.slot, which maps it back.
            super(container, kind.ordinal(), x, y);
            this.kind = kind;
            this.owner = owner;
        }

        @Override
        public boolean isActive() {
            // The slot is active only while its owner is a construct; when it is inactive,
            // mayPlace and mayPickup both refuse.
            return KinB.is(owner, Species.CONSTRUCT);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // A frame part fits only the slot equal to its own part slot.
            return isActive() && stack.getItem() instanceof FramePartItem part && part.part().slot == kind;
        }

        @Override
        public boolean mayPickup(Player player) {
            return isActive();
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /** The construct frame slots as a Container. */
    private static final class Frame implements Container {
        private final ServerPlayer player;

        Frame(ServerPlayer player) {
            this.player = player;
        }

        private FramePart.Slot slot(int index) {
            return FramePart.Slot.values()[index];
        }

        @Override
        public int getContainerSize() {
            return ConstructFrame.SLOTS;
        }

        @Override
        public boolean isEmpty() {
            // The frame is fetched from ConstructFrame on every call, so reads always see the
            // current player data.
            return ConstructFrame.frame(player).stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int index) {
            return ConstructFrame.frame(player).get(index);
        }

        @Override
        public ItemStack removeItem(int index, int count) {
            ItemStack s = getItem(index);
            // Any positive count clears the whole slot, because a frame slot holds one part; a
            // copy of the old stack is returned.
            if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
            ConstructFrame.set(player, slot(index), ItemStack.EMPTY); // frame parts aren't stackable
            return s.copy();
        }

        @Override
        public ItemStack removeItemNoUpdate(int index) {
            // Unlike removeItem, this returns the stored stack itself rather than a copy.
            ItemStack s = getItem(index);
            ConstructFrame.set(player, slot(index), ItemStack.EMPTY);
            return s;
        }

        @Override
        public void setItem(int index, ItemStack stack) {
            // A copy is stored, so later edits to the caller's stack do not reach the frame.
            ConstructFrame.set(player, slot(index), stack.copy());
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player p) {
            // The container stays usable only for its own player, and only while that player is
            // alive.
            return p == player && player.isAlive();
        }

        @Override
        public void clearContent() {
            for (FramePart.Slot s : FramePart.Slot.values()) ConstructFrame.set(player, s, ItemStack.EMPTY);
        }
    }

    /** The thirteen worn slots, read and written straight through the player's
     *  live gear list; every change re-applies the gear effects. */
    private static final class Worn implements Container {
        private final ServerPlayer player;

        Worn(ServerPlayer player) {
            this.player = player;
        }

        /**
         * The list is looked up on every access, so every method works on the player's current
         * gear list.
         */
        private List<ItemStack> slots() {
            return RpgData.gear(player);
        }

        @Override
        public int getContainerSize() {
            return 13;
        }

        @Override
        public boolean isEmpty() {
            return slots().stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
            return slots().get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            ItemStack s = slots().get(slot);
            if (s.isEmpty()) return ItemStack.EMPTY;
            // split shrinks the worn stack in place and returns the removed part; with one item
            // per slot, a count of 1 leaves an empty stack in the list, and setChanged then
            // re-applies the gear effects.
            ItemStack out = s.split(count);
            setChanged();
            return out;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // The slot is emptied without setChanged, so GearEffects.apply does not run on this
            // path.
            ItemStack s = slots().get(slot);
            slots().set(slot, ItemStack.EMPTY);
            return s;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Unlike Frame.setItem, the stack is stored as given, not copied, and the effects are
            // then re-applied.
            slots().set(slot, stack);
            setChanged();
        }

        @Override
        public void setChanged() {
            GearEffects.apply(player);
        }

        @Override
        public boolean stillValid(Player p) {
            return p == player && player.isAlive();
        }

        @Override
        public void clearContent() {
            // Clearing also skips setChanged, so gear effects stay as last applied until something
            // calls apply.
            for (int i = 0; i < 13; i++) slots().set(i, ItemStack.EMPTY);
        }
    }

    /** A worn slot that accepts only gear of its kind. */
    public static final class GearSlot extends Slot {
        public final GearItem.Kind kind;

        public GearSlot(Container container, int index, int x, int y, GearItem.Kind kind) {
            super(container, index, x, y);
            this.kind = kind;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // An item is accepted only when it is gear whose kind matches this slot, so, for
            // example, a belt never fits a ring slot.
            return stack.getItem() instanceof GearItem gear && gear.kind() == kind;
        }

        /** One item per slot. */
        @Override
        public int getMaxStackSize() {
            return 1;
        }

        /** A worn backpack only comes off if the pack can shrink to the size of
         *  the backpack being carried in its place. */
        @Override
        public boolean mayPickup(Player player) {
            // A worn backpack can be taken only if the pack can shrink to the size given by the
            // stack carried on the cursor, which is the backpack that would be left in its place.
            if (kind == GearItem.Kind.BACKPACK && hasItem())
                return Pack.canShrinkTo(player, BackpackItem.slotsOf(player.containerMenu.getCarried()));
            return true;
        }
    }

    @Override
    public boolean stillValid(Player p) {
        // The menu only checks that the player is alive; each container's own stillValid adds the
        // same-player check.
        return p.isAlive();
    }

    /**
     * Shift-click: from the player's inventory, one item goes into the first empty
     * gear/frame slot that accepts it; from a gear/frame slot, the stack moves into
     * the player's inventory.
     */
    public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // A source index at or beyond OWN_SLOTS is an inventory slot; the loop tries menu slots in
        // index order and puts a single item into the first empty slot whose mayPlace accepts it.
        if (index >= OWN_SLOTS) {
            boolean moved = false;
            for (int i = 0; i < OWN_SLOTS && !stack.isEmpty(); i++) {
                Slot target = this.slots.get(i);
                if (!target.hasItem() && target.mayPlace(stack)) {
                    // setByPlayer writes through the slot's container, so for a worn slot on the
                    // server this reaches Worn.setItem and re-applies the gear effects.
                    target.setByPlayer(stack.split(1));
                    moved = true;
                    break;
                }
            }
            // If no menu slot takes the item, EMPTY is returned. From a menu slot, the stack
            // instead goes to the 36 inventory slots, which are filled starting from the last
            // index.
            if (!moved) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(stack, OWN_SLOTS, OWN_SLOTS + 36, true)) {
            return ItemStack.EMPTY;
        }
        // The source slot is cleared once emptied; otherwise it is marked changed, so a partial
        // move still syncs.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // The copy taken before the move is returned, and vanilla shift-click repeats the call
        // while this result is non-empty and the slot still holds the same item, so a stack can
        // spread over several empty slots, one item per call.
        return copy;
    }

    public Player player() {
        return player;
    }
}
