// Stand-in for Minecraft's net.minecraft.advancements.criterion.FilledBucketTrigger
package net.minecraft.advancements.criterion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fires when a player fills a bucket; the stand-in tracks no advancements. */
public class FilledBucketTrigger {
    /**
     * Minecraft checks the player's matching criteria here.
     */
    public void trigger(ServerPlayer player, ItemStack filled) {
    }
}
