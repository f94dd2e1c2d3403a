// Stand-in for Minecraft's net.minecraft.advancements.criterion.DefaultBlockInteractionTrigger
package net.minecraft.advancements.criterion;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Fires when a player uses a block with an empty-handed interaction; the stand-in tracks no advancements. */
public class DefaultBlockInteractionTrigger {
    /**
     * Minecraft checks the player's matching advancement criteria here.
     */
    public void trigger(ServerPlayer player, BlockPos pos) {
    }
}
