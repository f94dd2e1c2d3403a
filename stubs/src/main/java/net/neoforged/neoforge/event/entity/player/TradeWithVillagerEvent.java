// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/** Fired when a player completes a trade with a villager or trader. */
public class TradeWithVillagerEvent extends PlayerEvent {
    /**
     * The villager is ignored here; NeoForge keeps it.
     */
    public TradeWithVillagerEvent(Player player, AbstractVillager villager) {
        super(player);
    }

}
