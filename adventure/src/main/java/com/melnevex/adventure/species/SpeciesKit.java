package com.melnevex.adventure.species;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;

/**
 * A species' skill and behaviour; each species has one implementation.
 */
public interface SpeciesKit {

    /**
     * The key transition that triggered the skill.
     */
    enum Phase {
        /**
         * PRESS passes through the cooldown and suppression checks first. RELEASE goes straight to
         * the kit.
         */
        PRESS,
        RELEASE
    }

    /** Registers listeners on the mod bus. */
    default void registerMod(IEventBus modBus) {
    }

    /** Registers listeners on the game bus. */
    default void registerGame() {
    }

    /**
     * Runs the species skill on a key transition.
     * @return {@code true} if the skill cooldown should start
     */
    boolean skill(ServerPlayer player, Phase phase);

    /**
     * Called when the player wakes as this species.
     */
    default void onWake(ServerPlayer player) {
    }

    /**
     * Called when the player loses this species.
     */
    default void onForget(ServerPlayer player) {
    }
}
