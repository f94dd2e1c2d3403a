/*
 * Reads a mob effect's resist rule straight from its registry holder's data map, giving empty when
 * no resisted_by entry exists for that effect.
 */
package com.melnevex.core.resist;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/**
 * Looks up the resist rules of mob effects, from the {@link CoreResist#RESISTED_BY} data map.
 */
public final class ResistRules {

    /** The rule the effect answers to, if the data map gives it one. */
    public static Optional<ResistRule> forEffect(Holder<MobEffect> effect) {
        return Optional.ofNullable(effect.getData(CoreResist.RESISTED_BY));
    }

    private ResistRules() {}
}
