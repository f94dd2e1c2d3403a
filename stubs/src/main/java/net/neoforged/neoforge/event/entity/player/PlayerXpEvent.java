// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerXpEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** A player's vanilla experience changes. */
public abstract class PlayerXpEvent extends PlayerEvent {
    protected PlayerXpEvent(Player player) {
        super(player);
    }

    /** A player picks up an experience orb. */
    public static class PickupXp extends PlayerXpEvent implements ICancellableEvent {
        private final ExperienceOrb orb;

        public PickupXp(Player player, ExperienceOrb orb) {
            super(player);
            this.orb = orb;
        }

        public ExperienceOrb getOrb() { return orb; }
    }

    /** A player's experience points change by an amount. */
    public static class XpChange extends PlayerXpEvent implements ICancellableEvent {
        /**
         * This stub has no setAmount(), so listeners cannot change the amount as they can in
         * NeoForge.
         */
        private int amount;

        public XpChange(Player player, int amount) {
            super(player);
            this.amount = amount;
        }

        public int getAmount() { return amount; }
    }
}
