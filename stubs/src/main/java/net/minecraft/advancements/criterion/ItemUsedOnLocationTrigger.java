// Stand-in for Minecraft's net.minecraft.advancements.criterion.ItemUsedOnLocationTrigger
package net.minecraft.advancements.criterion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Fires when a player uses an item on a block; the stand-in tracks no advancements. */
public class ItemUsedOnLocationTrigger {
    /**
     * Minecraft checks the player's matching advancement criteria here.
     */
    public void trigger(ServerPlayer player, BlockPos pos, ItemStack item) {
    }
}
