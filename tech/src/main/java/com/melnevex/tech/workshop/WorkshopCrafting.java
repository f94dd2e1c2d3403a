/*
 * Checks, without changing any stack, whether a whole crafted stack could be unloaded into a list
 * of slots.
 */
package com.melnevex.tech.workshop;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Helpers for moving crafted results. */
public final class WorkshopCrafting {

    private WorkshopCrafting() {
    }

    /**
     * Whether all of {@code stack} fits into {@code destinations} (their current contents), by
     * topping up matching stacks and filling empty ones; nothing is changed.
     */
    public static boolean canFitEntirely(ItemStack stack, List<ItemStack> destinations) {
        int left = stack.getCount();
        int max = stack.getMaxStackSize();
        for (ItemStack there : destinations) {
            if (left <= 0) {
                break;
            }
            if (there.isEmpty()) {
                // An empty slot counts as room for a full stack of this item's own maximum.
                left -= max;
            } else if (ItemStack.isSameItemSameComponents(there, stack)) {
                // A matching slot takes the smaller of the two maximums minus what it holds, never
                // less than zero; with a max of 64, 10 to place and a slot holding 60, 6 remain.
                left -= Math.max(0, Math.min(max, there.getMaxStackSize()) - there.getCount());
            }
        }
        // A stack with a count of zero or less fits at once, even with no destinations.
        return left <= 0;
    }
}
