// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.AttackEntityEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired when a player attacks an entity; cancelling it stops the attack. */
public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    /**
     * The target is ignored here; NeoForge keeps it for getTarget.
     */
    public AttackEntityEvent(Player player, Entity target) {
        super(player);
    }

}
