/*
 * Turns one bundle's drive and its inputs' asks into one delivery per input, in a single pass. The
 * solver keeps no state; callers pass the count of active outputs together with that output's
 * limits, and match the results back by stableKey.
 */
package com.melnevex.tech.electricity.control;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares one output's drive among the inputs of its bundle.
 *
 * <p>With more than one active output the bundle is in conflict: every input
 * gets a conflict signal at the source voltage. Otherwise each input asks for
 * its current; when the asks fit within the output's limit every input gets
 * what it asked at full voltage. When they do not, the output sags: current is
 * shared in proportion to the asks and the voltage drops by the same factor.
 * Deliveries come back in the order of the demands.
 */
public final class ControlSolver {
    /** One input's ask, keyed so the delivery maps back to it. */
    public record Demand(long stableKey, int resistanceOhms, int requestedMicroamps) {}

    /** What one input receives. */
    public record Delivery(long stableKey, ControlSignal signal) {}

    private ControlSolver() {
    }

    public static List<Delivery> solve(int activeSources, int sourceMillivolts, int maximumMicroamps,
                                       List<Demand> demands) {
        final List<Delivery> out = new ArrayList<>(demands.size());
        // A dead bundle (no active output, or no voltage or current) gives every input OFF.
        if (activeSources <= 0 || sourceMillivolts <= 0 || maximumMicroamps <= 0) {
            for (Demand d : demands) out.add(new Delivery(d.stableKey(), ControlSignal.OFF));
            return out;
        }
        if (activeSources > 1) {
            for (Demand d : demands) {
                // Conflict gives voltage but zero current, so live() is false for every input.
                out.add(new Delivery(d.stableKey(), new ControlSignal(sourceMillivolts, 0, true)));
            }
            return out;
        }
        long total = 0;
        // The total ask decides whether the output sags; it is summed as a long so many large asks
        // cannot overflow.
        for (Demand d : demands) total += ask(d, sourceMillivolts);
        for (Demand d : demands) {
            final long want = ask(d, sourceMillivolts);
            if (want <= 0) {
                // An input that asks for nothing sees the voltage with zero current, so it is not
                // live.
                out.add(new Delivery(d.stableKey(), new ControlSignal(sourceMillivolts, 0, false)));
            } else if (total <= maximumMicroamps) {
                out.add(new Delivery(d.stableKey(), new ControlSignal(sourceMillivolts, (int) want, false)));
            } else {
                // A starved input still sees a trickle, so it can tell a weak bundle from a dead one.
                final int ua = (int) Math.max(1, want * maximumMicroamps / total);
                // Current and voltage both scale by max/total. For example, with max 100 and asks
                // 60 and 90, the total is 150; the inputs get 40 and 60 µA, and 12000 mV drops to
                // 8000 mV.
                final int mv = (int) ((long) sourceMillivolts * maximumMicroamps / total);
                out.add(new Delivery(d.stableKey(), new ControlSignal(mv, ua, false)));
            }
        }
        return out;
    }

    /** The input's ask; the resistance is reported but the input states its own current. */
    private static long ask(Demand d, int sourceMillivolts) {
        // Only the stated current counts; neither the voltage nor the resistance changes it, and a
        // negative ask counts as zero.
        return Math.max(0, d.requestedMicroamps());
    }
}
