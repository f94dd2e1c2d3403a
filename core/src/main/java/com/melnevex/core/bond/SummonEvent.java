/*
 * Carries a summon and its caster's UUID to game-bus listeners; the abstract base holds both, and
 * each subclass adds what happened, as Ended adds why the summon's service stopped.
 */
package com.melnevex.core.bond;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** Posted on the game bus about a summon. */
public abstract class SummonEvent extends Event {
    private final Mob summon;
    /**
     * Null when the end is posted for a mob whose terms were already gone, so no caster could be
     * read from them.
     */
    private final @Nullable UUID caster;

    protected SummonEvent(Mob summon, @Nullable UUID caster) {
        this.summon = summon;
        this.caster = caster;
    }

    public Mob getSummon() {
        return summon;
    }

    public @Nullable UUID getCaster() {
        return caster;
    }

    /** A summon's service ended. */
    public static final class Ended extends SummonEvent {
        private final Summon.End reason;

        public Ended(Mob summon, @Nullable UUID caster, Summon.End reason) {
            super(summon, caster);
            this.reason = reason;
        }

        public Summon.End getReason() {
            return reason;
        }
    }
}
