/*
 * Records, per player UUID, a copy of the 15 grid cells at the moment a craft is taken, and later
 * moves matching items out of given slots back into the grid to rebuild that pattern. remember
 * stores a snapshot only when at least one cell is filled, so an empty grid never replaces an
 * earlier pattern. refill reads the snapshot through last and reports whether anything moved;
 * forget drops one player's entry and reset drops all of them.
 */
package com.melnevex.tech.workshop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Remembers the grid each player last crafted from, so the repeat button can refill the workshop
 * from their inventory.
 *
 * <p>Kept in memory only, not saved.
 */
public final class WorkshopRepeat {

    /**
     * Each value is a 15-entry list that keeps the empty cells too, so list indexes line up with
     * grid cell indexes.
     */
    private static final Map<UUID, List<ItemStack>> LAST = new HashMap<>();

    private WorkshopRepeat() {
    }

    static void remember(Player player, Container grid) {
        List<ItemStack> cells = new ArrayList<>(15);
        boolean any = false;
        for (int i = 0; i < 15; i++) {
            // Copying keeps later changes to the live grid from altering the stored pattern.
            ItemStack cell = grid.getItem(i).copy();
            any |= !cell.isEmpty();
            cells.add(cell);
        }
        if (any) {
            LAST.put(player.getUUID(), cells);
        }
    }

    public static void forget(UUID player) {
        LAST.remove(player);
    }

    public static void reset() {
        LAST.clear();
    }

    /**
     * Returns null when nothing has been remembered for this player; refill checks for that.
     */
    static List<ItemStack> last(Player player) {
        return LAST.get(player.getUUID());
    }

    /** Refills each pattern cell with the recalled item, pulling only the shortfall from sources. */
    static boolean refill(Player player, Container grid, List<Slot> sources) {
        List<ItemStack> wanted = last(player);
        if (wanted == null) {
            return false;
        }
        boolean moved = false;
        for (int cell = 0; cell < 15; cell++) {
            ItemStack want = wanted.get(cell);
            if (want.isEmpty()) {
                continue;
            }
            ItemStack have = grid.getItem(cell);
            // A cell that already holds a different item is skipped rather than overwritten.
            if (!have.isEmpty() && !ItemStack.isSameItemSameComponents(have, want)) {
                continue;
            }
            // The recalled count is capped at the max stack size, then what the cell already holds
            // is subtracted. For example, 64 recalled with 40 in the cell gives a need of 24. If
            // the cell holds more than was recalled, need is negative and the source loop breaks
            // at once.
            int need = Math.min(want.getCount(), want.getMaxStackSize()) - have.getCount();
            for (Slot source : sources) {
                if (need <= 0) {
                    break;
                }
                ItemStack stack = source.getItem();
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, want) || !source.mayPickup(player)) {
                    continue;
                }
                int take = Math.min(need, stack.getCount());
                // remove may hand back fewer items than asked, so the amount taken is used from
                // here on.
                ItemStack taken = source.remove(take);
                if (taken.isEmpty()) {
                    continue;
                }
                // The first delivery into an empty cell places the taken stack itself, and later
                // deliveries grow that same stack in place.
                if (have.isEmpty()) {
                    have = taken;
                    grid.setItem(cell, have);
                } else {
                    have.grow(taken.getCount());
                }
                source.onTake(player, taken);
                need -= taken.getCount();
                moved = true;
            }
        }
        return moved;
    }
}
