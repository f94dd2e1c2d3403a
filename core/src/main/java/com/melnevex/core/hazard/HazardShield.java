package com.melnevex.core.hazard;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * How well a place resists destruction: {@code 0} = unclaimed, {@code 1} = fully protected.
 *
 * The engine declares the concept; mods that can answer the query implement it. A single shield can be
 * installed at a time. Values above one are capped; zero or negative = none.
 */
@FunctionalInterface
public interface HazardShield {

    /** A shield that protects nothing. */
    HazardShield NONE = (level, chunk) -> 0.0;

    /** Degree of protection over the chunk at these coordinates. */
    double protection(ServerLevel level, ChunkPos chunk);

    /** The installed shield's protection clamped to [0, 1], or {@code 0} if no shield is installed. */
    static double of(ServerLevel level, ChunkPos chunk) {
        var shield = Holder.INSTALLED.get();
        // With no shield installed, every chunk counts as unprotected.
        if (shield == null) return 0;
        double p = shield.protection(level, chunk);
        // A NaN returned by the shield fails the > test and counts as 0, as do zero and negatives;
        // 1.7 is capped to 1.
        return p > 0 ? Math.min(1.0, p) : 0;
    }

    /** The installed shield, if any. */
    static Optional<HazardShield> installed() {
        return Optional.ofNullable(Holder.INSTALLED.get());
    }

    /**
     * Takes or yields the seat. Returns whatever owned it: install and uninstall belong to one owner,
     * and the return is how they know it is still theirs.
     */
    static @Nullable HazardShield install(@Nullable HazardShield shield) {
        // getAndSet swaps atomically, so two competing installs each get back exactly the shield
        // they replaced; passing null uninstalls.
        return Holder.INSTALLED.getAndSet(shield);
    }

    /** Holds the installed shield. */
    final class Holder {
        private Holder() {}
        private static final AtomicReference<HazardShield> INSTALLED = new AtomicReference<>();
    }
}
