/*
 * Collects darkness multipliers that other code registers at any time and folds them into one
 * factor. NerveSources applies that factor to the darkness drain. Each call to darknessFactor
 * reads whatever has been added so far.
 */
package com.melnevex.core.nerve;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.player.Player;

/**
 * Multipliers other mods put on what works on Nerve.
 */
public final class NerveInfluences {

    /**
     * A copy-on-write list, so a multiplier added while darknessFactor is looping does not disturb
     * the loop already under way.
     */
    private static final List<ToDoubleFunction<Player>> DARKNESS = new CopyOnWriteArrayList<>();

    /** Adds a multiplier on the darkness drain (1 leaves it as it is). */
    public static void darkness(ToDoubleFunction<Player> factor) {
        DARKNESS.add(factor);
    }

    /** The product of every darkness multiplier for the player, never below zero. */
    static double darknessFactor(Player player) {
        // Multiplies from 1, so with no multipliers the drain is unchanged; multipliers of 0.5 and
        // 3 give 1.5. A negative product is clamped to 0, which stops the drain rather than
        // turning the negative darkness rate into a gain.
        double f = 1.0;
        for (ToDoubleFunction<Player> factor : DARKNESS) {
            f *= factor.applyAsDouble(player);
        }
        return Math.max(0.0, f);
    }

    private NerveInfluences() {}
}
