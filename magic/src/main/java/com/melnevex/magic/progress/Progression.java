package com.melnevex.magic.progress;

import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.cast.CastLedger;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The arithmetic of practice - what a caster takes away from a cast, and what
 * a rank gain does to the rest of the Grimoire.
 *
 * <p>The Grimoire stores the rank; these functions feed it and tell the
 * client about each moment.
 */
public final class Progression {

    /** Practice per unit of reagent spent in a cast. */
    public static final double PRACTICE_PER_TUFT = 1.0;
    public static final double PRACTICE_PER_REAGENT = 20.0;
    public static final double FIRST_EXAMPLE = 100.0;

    // ======================================================================
    //  Learning
    // ======================================================================

    /**
     * What a cast taught: every school of the spell is met, and the reagent
     * spent practises each non-common school it was spent on.
     */
    public static void afterCast(ServerPlayer player, Spell spell, CastLedger ledger) {
        for (School school : spell.schools()) {
            met(player, school);
        }
        for (Map.Entry<School, Double> spent : ledger.spent().entrySet()) {
            if (!spent.getKey().common()) {
                // Reagent becomes practice at PRACTICE_PER_TUFT each, so 3.0 units spent gives 3.0
                // practice before the player's rate.
                practise(player, spent.getKey(), spent.getValue() * PRACTICE_PER_TUFT);
            }
        }
    }

    /** Being hit by a spell meets its schools. */
    public static void hitBy(ServerPlayer target, Spell spell) {
        for (School school : spell.schools()) {
            met(target, school);
        }
    }

    // ======================================================================
    //  Method
    // ======================================================================

    /** Mark a school as met. */
    public static boolean met(ServerPlayer player, School school) {
        return mark(player, school, Mark.MET);
    }

    /**
     * Add a mark and tell the client. A mark other than {@link Mark#MET} that
     * raises the rank also sends the rank moment.
     *
     * @return whether the mark was new
     */
    public static boolean mark(ServerPlayer player, School school, Mark mark) {
        Grimoire book = Grimoire.of(player);
        // The state is captured before marking so the rank-up moment can compare before and after.
        GrimoireState before = book.state();
        if (!book.mark(school, mark)) {
            return false;
        }
        GrimoireState after = book.state();
        // Moment kind 0 is a mark; the mark's ordinal travels as the value, so reordering Mark
        // changes what clients receive.
        send(player, new MagicNetwork.Moment(0, school.id(), mark.ordinal(), 0, List.of()));
        // Meeting sends no rank moment.
        if (mark != Mark.MET && after.rank(school) > before.rank(school)) {
            rankedUp(player, school, before, after);
        }
        return true;
    }

    // ======================================================================
    //  Practice
    // ======================================================================

    /** Practise a school at the player's practice rate, reporting any rank gain. */
    public static Grimoire.Gain practise(ServerPlayer player, School school, double amount) {
        Grimoire book = Grimoire.of(player);
        // Captured before practice so the rank moment shows the pace change this practice caused.
        GrimoireState before = book.state();
        Grimoire.Gain gain = book.practise(school, practiced(amount,
                PlayerTraits.value(player, PlayerTraits.PRACTICE_RATE, 1.0)));
        if (gain.rankedUp()) {
            rankedUp(player, school, before, book.state());
        }
        return gain;
    }

    // ======================================================================
    //  Rest
    // ======================================================================

    /** Set or clear rest on a school and tell the client. */
    public static boolean rest(ServerPlayer player, School school, boolean rested) {
        if (!Grimoire.of(player).rest(school, rested)) {
            return false;
        }
        // Kind 2 is resting and kind 3 is waking, matching the rested flag.
        send(player, new MagicNetwork.Moment(rested ? 2 : 3, school.id(), 0, 0, List.of()));
        return true;
    }

    /** The rank-up moment for a school under the default rules. */
    public static MagicNetwork.Moment rankMoment(School school, GrimoireState before,
                                                 GrimoireState after, int breadth) {
        return rankMoment(school, before, after, breadth, SoftLimit.Rules.DEFAULT);
    }

    /** {@link #rankMoment(School, GrimoireState, GrimoireState, int)} under the given rules. */
    public static MagicNetwork.Moment rankMoment(School school, GrimoireState before,
                                                 GrimoireState after, int breadth,
                                                 SoftLimit.Rules rules) {
        // With rank weight off, added is 0 and no shifts are built, so the moment carries only the
        // new rank.
        double added = rules.rankWeight() ? after.weight(school) - before.weight(school) : 0;
        List<MagicNetwork.Shift> shifts = new ArrayList<>();
        if (added > 0) {
            // The two met schools with the smallest pace change, then the
            // overall pace.
            List<School> slowed = new ArrayList<>();
            for (School other : School.SCHOOLS) {
                if (other != school && after.met(other) && after.weight(other) > 0) {
                    slowed.add(other);
                }
            }
            // Sorting by after minus before puts the most negative changes, the largest slowdowns,
            // first.
            slowed.sort(Comparator.comparingDouble(s ->
                    after.pace(s, breadth, rules) - before.pace(s, breadth, rules)));
            // At most two schools are listed; fewer when fewer met schools carry weight.
            for (School s : slowed.subList(0, Math.min(2, slowed.size()))) {
                shifts.add(new MagicNetwork.Shift(s.id(),
                        percent(before.pace(s, breadth, rules)),
                        percent(after.pace(s, breadth, rules))));
            }
            // The entry with an empty id carries the overall pace from total weight, not a single
            // school.
            shifts.add(new MagicNetwork.Shift("",
                    percent(rules.pace(breadth, before.totalWeight())),
                    percent(rules.pace(breadth, after.totalWeight()))));
        }
        return new MagicNetwork.Moment(1, school.id(), after.rank(school), (float) added, shifts);
    }

    // ======================================================================
    //  Moments
    // ======================================================================

    private static void rankedUp(ServerPlayer player, School school,
                                 GrimoireState before, GrimoireState after) {
        Grimoire book = Grimoire.of(player);
        send(player, rankMoment(school, before, after, book.breadth(), book.rules()));
    }

    public static int percent(double pace) {
        // Pace as a rounded whole percent: 0.845 gives 85 (Math.round rounds half up).
        return (int) Math.round(pace * 100.0);
    }

    /**
     * The points a unit of practice is worth, under the caster's own rate.
     * A NaN rate counts as 1, a negative rate as 0.
     */
    public static double practiced(double amount, double rate) {
        // A rate of 1.5 on 20 points gives 30; NaN gives 20, and -2 gives 0, so practice never
        // goes negative.
        return amount * (Double.isNaN(rate) ? 1.0 : Math.max(0, rate));
    }

    private static void send(ServerPlayer player, MagicNetwork.Moment moment) {
        if (player.connection != null && player.connection.hasChannel(moment)) {
            PacketDistributor.sendToPlayer(player, moment);
        }
    }

    private Progression() {
    }
}
