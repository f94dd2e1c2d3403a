package com.melnevex.portals.client.space.starmap;

import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Spin;
import com.melnevex.core.space.system.StarSystem;

import java.util.Optional;

/**
 * Derived quantities a readout shows about a body, reckoned in navigation ticks.
 */
public final class BodyFacts {

    /**
     * A solar day longer than this many turns of the body is treated as no day at all.
     */
    static final double LOCKED_TURNS = 1e6;

    private BodyFacts() {
    }

    /**
     * The length of the solar day in navigation ticks.
     *
     * <p>The day follows from the spin and the year the body answers to: {@code 1/T = 1/P − σ/Y}, with
     * {@code σ = −1} for a retrograde spin. A day that is not finite, or longer than
     * {@link #LOCKED_TURNS} turns, reads as {@link Double#POSITIVE_INFINITY}.
     */
    public static double solarDayTicks(StarSystem system, Body body) {
        // With a zero turn the rate is infinite, the day comes out as zero and fails the lock
        // test, so it reads as infinite.
        double turn = body.rotationTicks();
        double year = sunYearTicks(system, body);
        double sense = body.spin().retrograde() ? -1.0 : 1.0;
        // Prograde spin loses one turn per year to the orbit, retrograde gains one: a 1-tick turn
        // and 4-tick year give a 4/3-tick day prograde and 4/5 retrograde.
        double rate = 1.0 / turn - sense / year;

        // The absolute value keeps the day positive when the orbit outruns the spin; a rate of
        // exactly zero gives infinity here.
        double day = 1.0 / Math.abs(rate);
        return Double.isFinite(day) && day < turn * LOCKED_TURNS
            ? day
            : Double.POSITIVE_INFINITY;
    }

    /** True when the body has no solar day, or is synchronously locked to the primary it orbits. */
    public static boolean lockedToStar(StarSystem system, Body body) {
        // && binds tighter than ||, so the parent test applies only to the synchronous-lock
        // branch.
        return Double.isInfinite(solarDayTicks(system, body))
            || body.spin().lock() == Spin.Lock.SYNCHRONOUS && body.parentId().equals(system.primary().id());
    }

    /** The body's orbital period in navigation ticks. */
    public static double orbitTicks(StarSystem system, Body body) {
        return system.periodTicks(body.id());
    }

    /**
     * The period of the orbit around the primary that this body rides on: its own for a planet, its
     * planet's for a moon. The walk up the parents stops after eight steps or at a missing parent.
     */
    static double sunYearTicks(StarSystem system, Body body) {
        Body at = body;
        // Eight steps bound the walk even if parents form a cycle; the period of wherever it
        // stopped is used.
        for (int guard = 0; guard < 8; guard++) {
            if (at.parentId().equals(system.primary().id())) {
                break;
            }

            Optional<Body> parent = system.body(at.parentId());
            if (parent.isEmpty()) {
                break;
            }

            at = parent.get();
        }

        return system.periodTicks(at.id());
    }

    /** Moons proper; belts around a world are not counted. */
    public static int moons(StarSystem system, String id) {
        int count = 0;
        for (Body body : system.children(id)) {
            // Every child that is not a belt counts, whatever its kind.
            if (body.kind() != BodyKind.BELT) {
                count++;
            }
        }

        return count;
    }

    public static int planets(StarSystem system) {
        return system.planets().size();
    }

    public static boolean moon(StarSystem system, Body body) {
        // A body whose parent is a catalogue body is a moon; a parent that is a star is absent
        // from this lookup.
        return system.body(body.parentId()).isPresent();
    }
}
