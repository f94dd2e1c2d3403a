package com.melnevex.adventure.spec;

import com.melnevex.adventure.species.Bonus;
import com.melnevex.adventure.species.SpeciesKit;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;

/**
 * What a trade does: its registration hooks, its bonuses per tier, what
 * answers Z, and what happens when it is chosen or forgotten. Hooks default
 * to nothing.
 */
public interface SpecKit {
    /** Registers this trade's machinery on the mod bus. */
    default void registerMod(IEventBus modBus) {}

    /** Registers this trade's game-side mechanics. */
    default void registerGame() {}

    /** The bonuses this trade gives at the given tier. */
    default List<Bonus> bonuses(int tier) {
        // The bonus list defaults to empty, so a trade without bonuses contributes nothing at any
        // tier.
        return List.of();
    }

    /**
     * The trade's technique; {@code true} only if something happened.
     */
    boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int tier);

    /**
     * Whether a press is handled without arming the cooldown.
     */
    default boolean freePress(ServerPlayer player, int tier) {
        // A trade with no free presses always arms the cooldown when its technique runs. The
        // Arcanist's Sneak+Z is the case where this must be true.
        return false;
    }

    /** Called when the trade is chosen. */
    default void onChoose(ServerPlayer player) {}

    /** Called when the character leaves this trade. */
    default void onForget(ServerPlayer player) {}
}
