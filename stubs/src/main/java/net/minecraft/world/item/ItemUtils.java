// Stand-in for Minecraft's net.minecraft.world.item.ItemUtils
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

/** Helpers for items that turn into other items when used, as a bucket fills. */
public final class ItemUtils {
    private ItemUtils() {
    }

    /**
     * The stack the player holds after one of {@code held} became {@code result}: in creative the
     * held stack stays and the result is given too; otherwise one is taken and the result returned
     * (or given when more remain).
     */
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result) {
        return createFilledResult(held, player, result, true);
    }

    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack result, boolean preventDuplicates) {
        boolean creative = player.hasInfiniteMaterials();
        if (creative) {
            if (!preventDuplicates || !player.getInventory().contains(s -> ItemStack.isSameItemSameComponents(s, result))) player.getInventory().add(result);
            return held;
        }
        held.shrink(1);
        if (held.isEmpty()) return result;
        if (!player.getInventory().add(result)) player.drop(result, false);
        return held;
    }
}
