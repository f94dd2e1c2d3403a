package com.melnevex.core.sight;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * What Sight is told about a player's progress: the level and the discount on drain.
 *
 * <p>One source may be installed; without one every player gets {@link #NONE}.
 */
public interface SightProgress {

    /** The default when nothing is installed: level 50 and no discount. */
    SightProgress NONE = new SightProgress() {
        @Override
        public int level(Player player) {
            // With no source installed, every player counts as level 50. Every kind in
            // SightOre.ALL opens by 40, so all of them are open.
            return 50;
        }

        @Override
        public double discount(Player player) {
            return 0.0;
        }
    };

    /** The player's level. */
    int level(Player player);

    /** The discount on the player's drain. */
    double discount(Player player);

    /** What is installed now. */
    static SightProgress get() {
        SightProgress installed = Holder.INSTALLED.get();
        // A null in the holder, whether never installed or swapped out, reads as NONE.
        return installed != null ? installed : NONE;
    }

    /** Installs {@code progress}. */
    static void install(SightProgress progress) {
        Holder.INSTALLED.set(progress);
    }

    /**
     * Swaps in {@code progress} and hands back what was there, so a caller can put it back
     * afterwards.
     */
    static @Nullable SightProgress swap(@Nullable SightProgress progress) {
        // This may return null when nothing was installed before. Passing that null back in
        // restores the default NONE.
        return Holder.INSTALLED.getAndSet(progress);
    }

    /** Holds the installed source. */
    final class Holder {
        /**
         * An atomic reference, so that installing and swapping give a consistent value across
         * threads.
         */
        private static final AtomicReference<SightProgress> INSTALLED = new AtomicReference<>();

        private Holder() {
        }
    }
}
