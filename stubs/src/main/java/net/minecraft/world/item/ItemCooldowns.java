// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/** Per-player item cooldowns: an item put on cooldown cannot be used for that many ticks. */
public class ItemCooldowns {
    private final Map<Item, Long> until = new HashMap<>();
    private final LongSupplier clock;

    /** Cooldowns counted on the given tick clock. */
    public ItemCooldowns(LongSupplier clock) {
        this.clock = clock;
    }

    public void addCooldown(ItemStack stack, int ticks) {
        // Cooldowns are keyed by item here. Minecraft keys them by cooldown group, taken from the
        // USE_COOLDOWN component or else the item id.
        until.put(stack.getItem(), clock.getAsLong() + ticks);
    }

    public boolean isOnCooldown(ItemStack stack) {
        Long end = until.get(stack.getItem());
        return end != null && end > clock.getAsLong();
    }
}
