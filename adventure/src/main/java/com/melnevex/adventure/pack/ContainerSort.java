package com.melnevex.adventure.pack;

import com.melnevex.core.menu.multi.MultiContainerMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * <strong>Sort Container</strong>: the same {@link PackSort} ordering applied to the open container
 * itself. It reorders each container the player's open screen shows as its own pile (two containers
 * never merge), never the player's own inventory or hotbar, and leaves a pile untouched if its sorted
 * items would not fit back.
 *
 * @see PackSort
 */
public final class ContainerSort {

    private ContainerSort() {}

    /**
     * @return Whether the menu is one of the container menus (chest, shulker, hopper, dispenser,
     *         multi-container) that may be reordered
     */
    public static boolean sortable(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu
            || menu instanceof ShulkerBoxMenu
            || menu instanceof HopperMenu
            || menu instanceof DispenserMenu
            || menu instanceof MultiContainerMenu;
    }

    /**
     * Sorts every container slot of the open menu, server-side: the request may be forged, so the
     * menu is re-looked-up and must still be the one open.
     *
     * @param menuId the menu the request targeted
     */
    public static void sort(ServerPlayer player, int menuId, PackSort.Mode mode) {
        // only the screen currently open, only while alive and not spectating, only while reachable,
        // only sortable containers
        AbstractContainerMenu menu = player.containerMenu;
        // The id check rejects a request for a screen that was since closed or replaced.
        if (menu.containerId != menuId
            || !player.isAlive()
            || player.isSpectator()
            || !menu.stillValid(player)
            || !sortable(menu)) {
            return;
        }

        // each container of the screen is its own pile
        groups(menu, player).values().forEach(slots -> sortSlots(slots, mode));
        // and the results reach the screen right away, not on the next tick
        menu.broadcastChanges();
    }

    /**
     * The containers the open menu shows, each with its own slots, in menu order. Excluded: the
     * player's own inventory and hotbar, the pack's deep and trash slots, inactive slots, and slots
     * holding an item the player may not pick up.
     */
    static Map<Container, List<Slot>> groups(AbstractContainerMenu menu, Player player) {
        // every container in menu order
        Map<Container, List<Slot>> groups = new LinkedHashMap<>();
        for (Slot slot : menu.slots) {
            // the player's own inventory and the pack's special slots
            boolean excluded = slot.container instanceof Inventory
                || slot instanceof PackSlots.DeepSlot
                || slot instanceof PackSlots.TrashSlot;
            // an inactive slot must neither move nor be filled; an item the slot won't hand out stays
            if (!excluded && slot.isActive() && (!slot.hasItem() || slot.mayPickup(player))) {
                // Keyed by the container instance, so two slots of one chest share a pile and two
                // chests shown together never mix.
                groups.computeIfAbsent(slot.container, c -> new java.util.ArrayList<>()).add(slot);
            }
        }
        return groups;
    }

    /**
     * Reorders one group's items in place: gathers them, then lays them back into the same slots in
     * sorted order, slot limits respected.
     *
     * @return whether all items found a slot (on {@code false} nothing was touched)
     */
    public static boolean sortSlots(List<Slot> slots, PackSort.Mode mode) {
        // gather the items, then lay them back out in sorted order
        List<ItemStack> held = new ArrayList<>(slots.size());
        // The gathered stacks are the slots' own instances; nothing is copied or cleared here, so
        // an early false return leaves every slot exactly as it was.
        for (Slot slot : slots) {
            held.add(slot.getItem());
        }
        List<ItemStack> sorted = PackSort.order(held, mode);
        // build the new arrangement in a shadow array first, so a stack that ends up needing more
        // slots than it had (a slot capping its stacks below the item's own limit) does not leave
        // a sibling stack with nowhere left to go: that would delete it
        ItemStack[] out = new ItemStack[slots.size()];
        java.util.Arrays.fill(out, ItemStack.EMPTY);
        for (ItemStack item : sorted) {
            // Splitting a copy keeps the gathered stack intact until the whole arrangement is
            // known to fit.
            ItemStack remainder = item.copy();
            // First fit from the front: a sorted stack may spread over several free cells when a
            // slot caps it lower, e.g. 64 items into slots capped at 16 take four cells.
            for (int i = 0; i < out.length && !remainder.isEmpty(); i++) {
                Slot slot = slots.get(i);
                // only a still free slot that accepts the item takes it
                if (!out[i].isEmpty() || !slot.mayPlace(remainder)) {
                    continue;
                }

                // the slot's cap, the item's own cap, and what is left decide each take
                int room = Math.min(slot.getMaxStackSize(remainder), remainder.getMaxStackSize());
                // A room of 0 (a slot that accepts nothing of this item) leaves the cell free for
                // a later stack.
                if (room > 0) {
                    out[i] = remainder.split(Math.min(room, remainder.getCount()));
                }
            }
            // One stack that cannot be placed aborts the whole pile before any slot is written.
            if (!remainder.isEmpty()) {
                return false;
            }
        }
        // the arrangement fits: move it in (including the slots left empty)
        for (int i = 0; i < out.length; i++) {
            // Slots whose content already matches are not set again, so unchanged cells cause no
            // slot update.
            if (!ItemStack.matches(out[i], slots.get(i).getItem())) {
                slots.get(i).set(out[i]);
            }
        }
        return true;
    }
}
