package com.melnevex.tech.workshop;

import com.melnevex.core.trait.PlayerTraits;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Rolls for the workmanship trait: whether a craft is lucky, and which filled input gets picked.
 */
public final class Workmanship {

    private Workmanship() {
    }

    /** Rolls against the player's workmanship trait value; only on the server. */
    public static boolean lucky(@Nullable Player player) {
        if (player == null || !(player.level() instanceof ServerLevel)) {
            return false;
        }
        return lucky(PlayerTraits.value(player, PlayerTraits.WORKMANSHIP, 0.0), player.getRandom().nextDouble());
    }

    /** The roll, sanitized: NaN never fires and an out-of-range chance is clamped. */
    public static boolean lucky(double chance, double random) {
        // For example, chance 1.5 is clamped to 1.0 and fires for every random below 1; a negative
        // chance never fires.
        return !Double.isNaN(chance) && random < Math.clamp(chance, 0.0, 1.0);
    }

    /** Index of a filled input chosen by the roll, or -1 when none is filled. */
    public static int pick(List<ItemStack> grid, double random) {
        return pick(grid, stack -> !stack.isEmpty(), random);
    }

    /** Same as above, with a custom test for which entries count as filled. */
    public static <T> int pick(List<T> grid, Predicate<T> filled, double random) {
        int count = 0;
        for (T input : grid) {
            if (filled.test(input)) {
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        // The min catches random == 1.0: with 4 filled, floor(1.0 * 4) = 4 would overflow, so it
        // becomes 3; random 0.6 gives floor(2.4) = 2, the third filled entry.
        int n = Math.min(count - 1, (int) Math.floor(Math.clamp(random, 0.0, 1.0) * count));
        for (int i = 0; i < grid.size(); i++) {
            // n counts down only over filled entries, so the n-th filled one is returned, not grid
            // index n.
            if (filled.test(grid.get(i)) && n-- == 0) {
                return i;
            }
        }
        return -1; // unreachable: the clamp above keeps n inside the filled cells
    }
}
