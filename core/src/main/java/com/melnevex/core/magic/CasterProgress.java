/*
 * Holds one process-wide CasterProgress in a volatile slot. Callers read it through get, a
 * progression mod puts its own in through swap, and installed tells whether anything but the
 * built-in no-op is active.
 */
package com.melnevex.core.magic;

import net.minecraft.world.entity.player.Player;

/**
 * How far a caster has come: the seam a progression mod fills. Without one, {@link #NONE} stands:
 * nothing is gated by level and nothing is discounted.
 */
public interface CasterProgress {

    /** No progression installed. Compared by identity. */
    CasterProgress NONE = new CasterProgress() {
        @Override
        public int level(Player player) {
            // The largest int, so any level requirement a caller checks is met.
            return Integer.MAX_VALUE;
        }

        @Override
        public double discount(Player player) {
            // No share is taken off, so prices are paid in full.
            return 0.0;
        }

        @Override
        public void spent(Player player, float tuft) {
            // Without a progression there is nothing to advance.
        }
    };

    /** The caster's arcana level. */
    int level(Player player);

    /** The share of a spell's price the caster's progress takes off, 0..1. */
    double discount(Player player);

    /** Tells the progression the caster spent {@code tuft} on a cast, which advances it. */
    void spent(Player player, float tuft);

    /** The progression in force. */
    static CasterProgress get() {
        return Holder.current;
    }

    /** Puts {@code progress} in force and returns the one it replaced. */
    static CasterProgress swap(CasterProgress progress) {
        CasterProgress before = Holder.current;
        Holder.current = progress;
        return before;
    }

    /** Whether a progression (anything but {@link #NONE}) is in force. */
    static boolean installed() {
        return Holder.current != NONE;
    }

    /** The one mutable slot behind the static methods. */
    final class Holder {
        /**
         * Interface fields are implicitly final, so the mutable slot lives in this nested class.
         * volatile makes a swap visible to other threads on their next get.
         */
        private static volatile CasterProgress current = NONE;

        private Holder() {}
    }
}
