/*
 * Marks a mob as loose by writing an absolute expiry game time into its persistent data. is() and
 * over() read that mark, and Xenomancy's tick listener discards the mob once over() holds.
 */
package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * A being let loose from its Pact, or that came through a Circle too weak to
 * hold it: it belongs to nobody, turns on whoever called it, and goes back
 * to the Fold after a while.
 */
public final class Unbound {

    /** The mark an unbound being carries, with the game time it goes back. */
    public static final String MARK = "melnevex_magic.unbound_until";

    /** Let {@code being} loose against {@code caster}. */
    public static void loose(Mob being, ServerPlayer caster) {
        // Summon bookkeeping and the bond are cleared first, so the being no longer belongs to
        // anyone before it is set on the caster.
        if (Summons.summoned(being)) Summons.settle(being);
        Bonds.release(being);
        // Expiry is stored as current game time plus Pacts.UNBOUND_TICKS, so over() needs only one
        // comparison against the level clock.
        being.getPersistentData().putLong(MARK, being.level().getGameTime() + Pacts.UNBOUND_TICKS);
        being.setPersistenceRequired();
        being.setTarget(caster);
    }

    /** Whether a being is loose. */
    public static boolean is(Mob being) {
        return being.getPersistentData().contains(MARK);
    }

    /** Whether a loose being's time is up. */
    public static boolean over(Mob being) {
        return is(being) && being.level().getGameTime() >= being.getPersistentData().getLongOr(MARK, 0L);
    }

    private Unbound() {
    }
}
