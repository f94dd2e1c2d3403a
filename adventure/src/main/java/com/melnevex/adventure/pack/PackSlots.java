package com.melnevex.adventure.pack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Deep-grid and trash slots for menus other than the pack menu. The deep grid is appended after a
 * menu's own slots, so the indices the menu already uses stay unchanged.
 */
public final class PackSlots {
    private PackSlots() {
    }

    /** A menu that can take the deep grid and a trash slot. */
    public interface Holder {
        /** Index of the first deep slot, or a negative value until the grid has been added. */
        int melnevex$deepStart();

        /**
         * Appends the deep grid after the menu's slots. The server passes the carry, the client a
         * placeholder that the synced contents fill.
         */
        void melnevex$addDeep(Container deep, Player owner);

        /** Index of the trash slot, or a negative value if there is none. */
        int melnevex$trashIndex();
    }

    /**
     * The player whose main inventory rows this menu shows, or null; the pack menu and the vanilla
     * inventory menu always give null.
     */
    public static @Nullable Player owner(final AbstractContainerMenu menu) {
        if (menu instanceof PackMenu || menu instanceof InventoryMenu) {
            return null;
        }
        // The first slot over the main rows decides; menus showing no main rows get null and no
        // deep grid.
        for (final Slot slot : menu.slots) {
            // Inventory slots 9–35 are the main rows above the hotbar.
            if (slot.container instanceof Inventory inv
                    && slot.getContainerSlot() >= 9 && slot.getContainerSlot() < 36) {
                return inv.player;
            }
        }
        return null;
    }

    /**
     * Server side: when a player opens a menu other than their inventory menu that shows their own
     * inventory, the deep grid is added once.
     */
    public static void onServerOpen(final AbstractContainerMenu menu, final ServerPlayer player) {
        // The Holder check keeps the grid from being added twice when the same menu is opened
        // again.
        if (menu == player.inventoryMenu || !(menu instanceof Holder holder) || holder.melnevex$deepStart() >= 0) {
            return;
        }
        // Only the viewer's own inventory gets their deep grid, never another player's.
        if (owner(menu) == player) {
            holder.melnevex$addDeep(new PackMenu.Deep(player), player);
        }
    }

    /**
     * Client side: when the synced contents hold the deep grid and a trash slot beyond the menu's
     * own slots, a placeholder deep grid is added for them. {@code stacks} is the number of stacks
     * that arrived.
     */
    public static void onClientContents(final AbstractContainerMenu menu, final int stacks) {
        if (!(menu instanceof Holder holder) || holder.melnevex$deepStart() >= 0) {
            return;
        }
        // The client adds its placeholder only when exactly 300 deep slots and one trash slot
        // follow the menu's own, so both sides end up with the same slot count.
        if (stacks != menu.slots.size() + 300 + 1) {
            return;
        }
        final var owner = owner(menu);
        // The client-side check keeps this from running on a server-side player.
        if (owner != null && owner.level().isClientSide()) {
            holder.melnevex$addDeep(new SimpleContainer(300), owner);
        }
    }

    /** The menu's trash slot, or null if it has none. */
    public static @Nullable TrashSlot trash(final AbstractContainerMenu menu) {
        if (menu instanceof PackMenu pack) {
            return pack.slots.get(PackMenu.TRASH) instanceof TrashSlot trash ? trash : null;
        }
        if (menu instanceof Holder holder && holder.melnevex$trashIndex() >= 0) {
            return menu.slots.get(holder.melnevex$trashIndex()) instanceof TrashSlot trash ? trash : null;
        }
        return null;
    }

    /** This menu's deep slots in order, or an empty list if it has none. */
    public static List<DeepSlot> of(final AbstractContainerMenu menu) {
        if (!(menu instanceof Holder holder) || holder.melnevex$deepStart() < 0) {
            return List.of();
        }
        final List<DeepSlot> out = new ArrayList<>(300);
        // Scans to the end and keeps only DeepSlot entries, so the trash slot and any other
        // appended slots are skipped.
        for (int i = holder.melnevex$deepStart(); i < menu.slots.size(); i++) {
            if (menu.slots.get(i) instanceof DeepSlot deep) {
                out.add(deep);
            }
        }
        return out;
    }

    /**
     * The given slots plus the menu's open deep slots, when the menu has a deep grid and the given
     * slots include any inventory slot; otherwise the given list itself.
     */
    public static List<Slot> withDeep(final AbstractContainerMenu menu, final List<Slot> slots) {
        final List<DeepSlot> deep = of(menu);
        if (deep.isEmpty() || slots.stream().noneMatch(s -> s.container instanceof Inventory)) {
            return slots;
        }
        final List<Slot> out = new ArrayList<>(slots);
        for (final DeepSlot slot : deep) {
            // Closed cells beyond the capacity are left out, and the contains check avoids adding
            // a slot twice.
            if (slot.open() && !out.contains(slot)) {
                out.add(slot);
            }
        }
        return out;
    }

    /** One deep-grid cell appended to another menu. */
    public static final class DeepSlot extends Slot {
        /** Index in the whole pack; the deep grid starts after the 27 inventory slots. */
        public final int packIndex;

        private final Player owner;

        /** When set, the slot is active on the client too. */
        public boolean shown;

        public DeepSlot(final Container deep, final int slot, final Player owner) {
            super(deep, slot, 0, 0);
            // Deep cell 0 follows the 27 main inventory cells, so its pack index is 27.
            packIndex = 27 + slot;
            this.owner = owner;
        }

        /** The cell lies within the owner's pack capacity. */
        public boolean open() {
            return packIndex < Pack.capacity(owner);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return open();
        }

        @Override
        public boolean isHighlightable() {
            return open();
        }

        @Override
        public boolean isActive() {
            // Servers keep every cell active so clicks and syncing always reach the slot; the
            // client hides it until a screen sets shown.
            return shown || !owner.level().isClientSide();
        }
    }

    /** A slot that destroys whatever is placed in it. */
    public static final class TrashSlot extends Slot {
        private final Player owner;

        /** When set, the slot is active on the client too. */
        public boolean shown;

        public TrashSlot(final Player owner, final int x, final int y) {
            super(new Void(), 0, x, y);
            this.owner = owner;
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            // Accepting anything is safe only because the Void container drops every stack put
            // into it.
            return true;
        }

        @Override
        public boolean isActive() {
            return shown || !owner.level().isClientSide();
        }
    }

    /** A one-slot container that is always empty and discards anything put into it. */
    public static final class Void implements Container {
        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public ItemStack getItem(final int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItem(final int slot, final int count) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(final int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public void setItem(final int slot, final ItemStack stack) {
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(final Player player) {
            return true;
        }

        @Override
        public void clearContent() {
        }
    }
}
