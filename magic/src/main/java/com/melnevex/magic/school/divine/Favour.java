/*
 * Reads and changes a player's favour with each Power, and keeps every value between LEAST and
 * MOST. Every read goes through FavourState.of. Every change builds a fresh immutable state and
 * writes it back with FavourState.set, so a caller must not hold on to a state across a change
 * made here. Rungs turn the number into a named standing. payer and pleaChance work out the
 * answering power and the plea odds from the same numbers.
 */
package com.melnevex.magic.school.divine;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Favour with the powers: deeds raise it, taboos lower it, petitions spend it.
 * A deed witnessed on hallowed ground counts twice. Favour stands on rungs,
 * and the rung decides what a power will answer.
 */
public final class Favour {

    /** The most favour a power holds for one player. */
    public static final float MOST = 100F;
    /** The least: deep disfavour. */
    public static final float LEAST = -100F;
    /** How much more a witnessed deed counts. */
    public static final float WITNESSED = 2F;

    /** The rungs of favour, from disfavour up. */
    public enum Rung {
        /**
         * The starting points must stay in rising order, because Rung.of keeps the last rung whose
         * start the favour reaches.
         */
        SHUNNED(LEAST), UNKNOWN(0F), KNOWN(10F), KEPT(25F), CHERISHED(60F);

        private final float from;

        Rung(float from) {
            this.from = from;
        }

        /** The favour the rung starts at. */
        public float from() {
            return from;
        }

        public String langKey() {
            return "favour.melnevex_magic.rung." + name().toLowerCase(Locale.ROOT);
        }

        /** The rung {@code favour} stands on. */
        public static Rung of(float favour) {
            Rung at = SHUNNED;
            // Example: favour 30 passes UNKNOWN, KNOWN and KEPT but not CHERISHED, so the result
            // is KEPT. Any favour below 0 stays SHUNNED.
            for (Rung r : values()) if (favour >= r.from) at = r;
            return at;
        }
    }

    /** Where a change of favour came from. */
    public enum Source {
        DEED, TABOO, PETITION, HALLOW
    }

    /** Favour with {@code power}. */
    public static float of(ServerPlayer player, Power power) {
        return FavourState.of(player).favourOf(power);
    }

    /**
     * A deed raises favour by {@code base}, twice when witnessed; a taboo
     * lowers it by {@code base}. The change that stuck.
     */
    public static float add(ServerPlayer player, Power power, float base, Source source, boolean witnessed) {
        // A negative base counts as zero, so a deed never lowers favour and a taboo never raises
        // it. Every source except TABOO raises favour.
        float amount = Math.max(0, base) * (witnessed ? WITNESSED : 1F);
        if (source == Source.TABOO) amount = -amount;
        FavourState state = FavourState.of(player);
        float before = state.favourOf(power);
        // Clamping first and then subtracting reports only the part that stuck: from 95, a
        // witnessed base of 5 gives +10, lands at 100 and returns 5.
        float after = Math.clamp(before + amount, LEAST, MOST);
        // If favour does not change, for example because it is already at the cap, nothing is
        // written.
        if (after != before) FavourState.set(player, state.withFavour(power, after));
        return after - before;
    }

    /** Spend favour on an answer; never below the least. */
    public static void spend(ServerPlayer player, Power power, float cost) {
        FavourState state = FavourState.of(player);
        // Only the floor is enforced here, and a negative cost is taken as zero. The state is
        // written even when nothing changes.
        float after = Math.max(LEAST, state.favourOf(power) - Math.max(0, cost));
        FavourState.set(player, state.withFavour(power, after));
    }

    /** Whether a deed done now is witnessed: the player stands on hallowed ground. */
    public static boolean witnessed(ServerPlayer player) {
        return Hallows.covering(player.level(), player.blockPosition()) != null;
    }

    /** A player's standing with a power: the rung and the favour. */
    public static Component standing(ServerPlayer player, Power power) {
        float f = of(player, power);
        return Component.translatable("favour.melnevex_magic.standing", power.title(),
                Component.translatable(Rung.of(f).langKey()), Math.round(f));
    }

    /** The final plea's chance, in percent: a third of the favour, at most half. */
    public static int pleaChance(float favour) {
        // Example: favour 40 gives 13.33, which rounds to 13, and any negative favour gives 0.
        // With MOST at 100, the result tops out at 33.
        return Math.clamp(Math.round(favour / 3F), 0, 50);
    }

    /** The power that would answer: the one in best favour, if any is known at all. */
    public static @Nullable Power payer(ServerPlayer player) {
        Power best = null;
        // Starting just under KNOWN's threshold lets a power at exactly 10 qualify, while anything
        // below that leaves the result null.
        float most = Rung.KNOWN.from() - 0.0001F;
        for (Power p : Power.values()) {
            float f = of(player, p);
            // Because the test is strictly greater, a tie keeps the power that comes earlier in
            // declaration order.
            if (f > most) {
                best = p;
                most = f;
            }
        }
        return best;
    }

    private Favour() {
    }
}
