/*
 * Holds one process-wide source of extra worn items behind a static get and install pair. Readers
 * always get the source installed last, and until install runs they get NONE, which returns an
 * empty list for every entity.
 */
package com.melnevex.core.magic;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The items a caster wears beyond the armour slots (rings, charms), as reported by whichever mod
 * keeps them. Without one installed, nothing extra is worn.
 */
public interface WornItems {

    /** Reports nothing. */
    WornItems NONE = entity -> List.of();

    /** The extra items {@code entity} wears. */
    List<ItemStack> worn(LivingEntity entity);

    /** The source in force. */
    static WornItems get() {
        return Holder.current;
    }

    /** Puts {@code source} in force. */
    static void install(WornItems source) {
        Holder.current = source;
    }

    /** The one mutable slot behind the static methods. */
    final class Holder {
        /**
         * Volatile so that a source installed on one thread is seen by readers on other threads
         * without locking. The NONE default keeps get from returning null unless install itself is
         * passed null.
         */
        private static volatile WornItems current = NONE;

        private Holder() {}
    }
}
