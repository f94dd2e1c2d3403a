/*
 * Describes a chamber treatment as a fixed list of pressure ramps and holds, and finds where the
 * treatment stands at a given elapsed time. The short variant scales only the durations of the
 * long table, so its pressures and oxygen flags stay the same. Callers pick a list with treatment
 * and then pass that same list to at and seconds.
 */
package com.melnevex.tech.pressure;

import java.util.List;

/**
 * The recompression chamber's treatment: a list of steps, each taking the
 * chamber from one pressure to another over some seconds, breathing oxygen or
 * air. The realistic programme follows the shape of US Navy Treatment Table
 * 6 (2.8 atm on oxygen with air breaks, then a slow ascent); the forgiving
 * one is the same shape squeezed into ninety seconds.
 */
public final class ChamberProgram {

    /** One step: from and to pressure (atm), how long, and whether the masks give oxygen. */
    public record Step(double fromAtm, double toAtm, double seconds, boolean oxygen) {}

    /** Where the programme is at a moment: the step's index, its pressure, and oxygen or not. */
    public record Point(int step, double atm, boolean oxygen) {}

    /** Oxygen a person breathes at rest, in surface litres a second per atm of chamber pressure (~8 L/min). */
    public static final double LITRES_PER_SECOND = 8.0 / 60.0;

    /**
     * Each step starts at the pressure where the one before it ended, so at interpolates without
     * jumps. The durations sum to 12,360 seconds.
     */
    private static final List<Step> TABLE_6 = List.of(
            new Step(1.0, 2.8, 60, true),
            new Step(2.8, 2.8, 1200, true),
            new Step(2.8, 2.8, 300, false),
            new Step(2.8, 2.8, 1200, true),
            new Step(2.8, 2.8, 300, false),
            new Step(2.8, 2.8, 1200, true),
            new Step(2.8, 1.9, 1800, true),
            new Step(1.9, 1.9, 900, false),
            new Step(1.9, 1.9, 3600, true),
            new Step(1.9, 1.0, 1800, true));

    /**
     * This must come after TABLE_6, because static initialisers run in text order and TABLE_6
     * would still be null here otherwise.
     */
    private static final List<Step> FORGIVING = scaled(TABLE_6, 90.0);

    private ChamberProgram() {
    }

    /**
     * Every duration is multiplied by totalSeconds / total. For example, the 60 s descent becomes
     * 60 × 90 / 12,360 ≈ 0.44 s.
     */
    private static List<Step> scaled(List<Step> steps, double totalSeconds) {
        double total = seconds(steps);
        return steps.stream()
                .map(s -> new Step(s.fromAtm(), s.toAtm(), s.seconds() * totalSeconds / total, s.oxygen()))
                .toList();
    }

    /** The realistic programme, or its ninety-second twin. */
    public static List<Step> treatment(boolean realistic) {
        return realistic ? TABLE_6 : FORGIVING;
    }

    /** The programme's length in seconds. */
    public static double seconds(List<Step> steps) {
        double total = 0;
        for (Step s : steps) total += s.seconds();
        return total;
    }

    /** Where the programme stands {@code seconds} after it began; the last step's end once over. */
    public static Point at(List<Step> steps, double seconds) {
        // A negative time counts as the start. Each step's length is subtracted until the
        // remainder falls inside a step. At 1,500 s in TABLE_6, 1500 − 60 = 1440 and 1440 − 1200 =
        // 240, which is under 300, so the result is step 2 at 2.8 atm on air.
        double t = Math.max(0, seconds);
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            // The last step always catches the remainder, and f capped at 1 reports its end
            // pressure once the time has run past it.
            if (t < s.seconds() || i == steps.size() - 1) {
                // A zero-length step counts as complete, which avoids a division by zero.
                double f = s.seconds() <= 0 ? 1.0 : Math.min(1.0, t / s.seconds());
                return new Point(i, s.fromAtm() + (s.toAtm() - s.fromAtm()) * f, s.oxygen());
            }
            t -= s.seconds();
        }
        // This is reached only for an empty list, and it reports surface pressure.
        return new Point(0, 1.0, false);
    }

    /** Surface litres of oxygen one person breathes over {@code seconds} at {@code atm}. */
    public static double oxygenLitres(double seconds, double atm) {
        // Pressures below 1 atm count as 1 and negative times count as 0. For example, 60 s at 2.8
        // atm gives 8/60 × 60 × 2.8 = 22.4 litres.
        return LITRES_PER_SECOND * Math.max(0, seconds) * Math.max(1.0, atm);
    }
}
