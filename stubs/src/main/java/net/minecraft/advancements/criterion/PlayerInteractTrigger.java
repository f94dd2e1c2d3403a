// Stand-in for Minecraft's net.minecraft.advancements.criterion.PlayerInteractTrigger
package net.minecraft.advancements.criterion;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Fires when a player uses an item on an entity; the stand-in tracks no advancements. */
public class PlayerInteractTrigger {
    /**
     * Minecraft checks the player's matching advancement criteria here.
     */
    public void trigger(ServerPlayer player, ItemStack item, Entity target) {
    }
}
