package com.melnevex.tech.nuclear;

import java.util.List;

/**
 * A pile's geometry and its reactor physics in one place. Pure data plus arithmetic —
 * no Minecraft types beyond coordinates.
 *
 * <p>Physics (one energy group, homogenised cells):
 * <ul>
 *   <li>Per-cell flux shape: separable cosines over the box,
 *       f = Π cos(π(i + ½ − n/2)/(n + 1)) for each axis.</li>
 *   <li>k∞ from the moderator : fuelled-channel ratio m:
 *       {@value #ETA_EPS}·exp(−{@value #RESONANCE}/m)/(1 + {@value #MODERATOR_ABSORPTION}·m),
 *       reduced by burnup and by spent-fuel absorption.</li>
 *   <li>Leakage: non-leakage 1/(1 + M²B²) with the box buckling B² = π²·Σ1/(n + 1)².</li>
 *   <li>Rod worth: the rods' flux-squared share × {@value #ROD_K}.</li>
 * </ul>
 */
public final class Lattice {

    // --- physics constants --------

    /** Buildable box edge range. */
    public static final int MIN_SIDE = 3;
    /**
     * Edge range for the box; the lattice itself does not check sizes against it.
     */
    public static final int MAX_SIDE = 11;

    /** Fresh-fuel neutron yield (η·ε). */
    public static final double ETA_EPS = 1.35;
    /** Resonance-escape constant in the exponent over the moderator ratio. */
    public static final double RESONANCE = 0.643;
    /** Moderator parasitic absorption, per unit moderator:fuel ratio. */
    public static final double MODERATOR_ABSORPTION = 0.02;
    /** Spent fuel as neutron poison, per spent slug relative to the fuelled ones. */
    public static final double SPENT_ABSORPTION = 0.5;
    /** Fraction of k∞ lost at full burnup. */
    public static final double BURNUP_LOSS = 0.06;

    /** Migration area M² used for leakage. */
    public static final double MIGRATION_AREA_M2 = 0.09;
    /** Rod worth scale applied to the rods' flux-squared share. */
    public static final double ROD_K = 0.3;

    /** Full-power thermal output per channel. */
    public static final double RATED_W_PER_CHANNEL = 1000.0;

    private final int sx, sy, sz;             // box size
    private final int graphite;               // graphite count
    private final int rods;                   // control-rod block count
    private final int[][] channels;           // fuel positions, x,y,z
    /**
     * flux[i] belongs to channels[i]; both keep the order of CHANNEL cells in the input list.
     */
    private final double[] flux;              // flux-shape samples, parallel to channels
    private final double rodWorth;            // flux-weighted worth of all rods
    private final double nonLeakage;          // 1/(1+M²B²)
    /**
     * Stored as at least 1e-9.
     */
    private final double sumF2;               // Σf² over all cells
    private Lattice(int sx, int sy, int sz, int graphite, int[][] channels, double[] flux,
                    int rods, double rodWorth, double sumF2) {
        this.sx = sx; this.sy = sy; this.sz = sz;
        this.graphite = graphite; this.channels = channels; this.flux = flux;
        this.rods = rods; this.rodWorth = rodWorth; this.sumF2 = sumF2;
        // Box buckling uses n + 1 per axis to match the cosine modes. Example: 5×5×5 gives B² =
        // π²·3/36 ≈ 0.822 and non-leakage ≈ 0.931.
        double b2 = Math.PI * Math.PI * (inv2(sx + 1) + inv2(sy + 1) + inv2(sz + 1));
        this.nonLeakage = 1.0 / (1.0 + MIGRATION_AREA_M2 * b2);
    }

    private static double inv2(double v) { return 1.0 / (v * v); }

    /** The empty lattice: a 1×1×1 box with no cells. */
    public static final Lattice NONE = new Lattice(1, 1, 1, 0, new int[0][], new double[0], 0, 0D, 1D);

    public enum Part { GRAPHITE, CHANNEL, ROD }

    /** One placed block in box coordinates. */
    public record Cell(Part part, int x, int y, int z) {}

    /**
     * Builds the lattice and its channel flux shape from the placed cells.
     */
    public static Lattice of(int sx, int sy, int sz, List<Cell> cells) {
        int graphite = 0, rods = 0, n = 0;
        // First pass only sizes the channel arrays; the second fills them in order.
        for (Cell c : cells) if (c.part() == Part.CHANNEL) n++;
        int[][] channels = new int[n][];
        double[] flux = new double[n];
        double rodF2 = 0;
        double sumF2 = 0;                 // flux-squared over all cells
        int i = 0;
        for (Cell c : cells) {
            // Every cell, whatever its part, adds to sumF2, so graphite dilutes rod worth.
            double f = flux(sx, sy, sz, c.x(), c.y(), c.z());
            sumF2 += f * f;
            switch (c.part()) {
                case GRAPHITE -> graphite++;
                case CHANNEL -> { channels[i] = new int[] {c.x(), c.y(), c.z()}; flux[i++] = f; }
                case ROD -> { rods++; rodF2 += f * f; }
            }
        }
        // flux-weighted rod worth: rods in the low-flux periphery count far less than central ones
        double worth = sumF2 <= 0 ? 0D : ROD_K * rodF2 / sumF2;
        return new Lattice(sx, sy, sz, graphite, channels, flux, rods, worth, Math.max(sumF2, 1e-9));
    }

    /** The separable cosine flux shape at (x,y,z) in an sx×sy×sz box. */
    public static double flux(int sx, int sy, int sz, int x, int y, int z) {
        return mode(x, sx) * mode(y, sy) * mode(z, sz);
    }

    private static double mode(int i, int n) {
        // One cosine lobe over n + 1 half-steps, so edge cells keep a positive flux. Example: n =
        // 3 gives about 0.707, 1, 0.707.
        return Math.cos(Math.PI * (i + 0.5 - n / 2.0) / (n + 1.0));
    }

    public int sizeX() { return sx; }
    public int sizeY() { return sy; }
    public int sizeZ() { return sz; }
    public int volume() { return sx * sy * sz; }
    public int graphite() { return graphite; }
    public int rods() { return rods; }
    public int channels() { return channels.length; }
    /**
     * The copy keeps callers from changing stored positions.
     */
    public int[] channel(int i) { return channels[i].clone(); }
    public double flux(int i) { return flux[i]; }
    public double rodWorth() { return rodWorth; }
    public double nonLeakage() { return nonLeakage; }

    /** Surface area of the box in block faces. */
    public int faces() { return 2 * (sx * sy + sy * sz + sx * sz); }

    /** The box volume, or 0 when the lattice has no channels, graphite or rods. */
    public int blocks() { return channels.length == 0 && graphite == 0 && rods == 0 ? 0 : volume(); }

    // --- population physics over the pile's live burn-up ------------------------------------------

    public record Fuel(int fuelled, int spent, double burnup, double weight) {
        public static final Fuel EMPTY = new Fuel(0, 0, 0D, 0D);
    }

    /**
     * Flux-weighted aggregates of the pile's slugs (burnup indexed like the channels;
     * NaN = empty channel, 1.0 or more = spent).
     */
    public Fuel fuel(double[] burnup) {
        int fuelled = 0, spent = 0;
        double weight = 0, burnt = 0;
        // Stops at the shorter of channels and burnup, so a burnup array of the wrong length is
        // tolerated.
        for (int i = 0; i < channels.length && i < burnup.length; i++) {
            double b = burnup[i];
            if (Double.isNaN(b)) continue;
            if (b >= 1.0) spent++;
            else {
                fuelled++;
                weight += flux[i];
                // Burnup is weighted by flux: central slugs count more toward the mean.
                burnt += flux[i] * b;
            }
        }
        // Mean burnup is 0 when no fuelled slug carries weight.
        return new Fuel(fuelled, spent, weight <= 0 ? 0D : burnt / weight, weight);
    }

    /** Graphite : fuelled-channel ratio. */
    public double moderatorRatio(Fuel fuel) {
        // No fuelled channels gives 0 instead of dividing by zero.
        if (fuel.fuelled() <= 0) return 0;
        return (double) graphite / fuel.fuelled();
    }

    public double kInfinityFresh(Fuel fuel) {
        if (fuel.fuelled() <= 0 || graphite <= 0) return 0;
        double m = moderatorRatio(fuel);
        // Example: m = 4 gives 1.35·exp(-0.161)/1.08 ≈ 1.064. Fewer graphite per channel raises
        // resonance loss; more raises moderator absorption.
        return ETA_EPS * Math.exp(-RESONANCE / m) / (1.0 + MODERATOR_ABSORPTION * m);
    }

    /** Current k∞: fresh physics × burnup loss × the spent-fuel poison drag. */
    public double kInfinity(Fuel fuel) {
        double fresh = kInfinityFresh(fuel);
        // Burnup takes up to BURNUP_LOSS off; spent slugs add absorption through spentFactor.
        return fresh <= 0 ? 0D : fresh * (1.0 - BURNUP_LOSS * fuel.burnup()) * spentFactor(fuel);
    }

    /**
     * The spent-fuel drag, with spent slugs counted relative to the fuelled channels.
     */
    public double spentFactor(Fuel fuel) {
        if (fuel.fuelled() <= 0) return 0;
        double m = moderatorRatio(fuel);
        double base = 1.0 + MODERATOR_ABSORPTION * m;
        // Example: m = 4, 2 spent for 4 fuelled: 1.08/(1.08 + 0.25) ≈ 0.812.
        return base / (base + SPENT_ABSORPTION * fuel.spent() / fuel.fuelled());
    }

    /** One channel's share of the fuelled flux weight; 0 for empty or spent channels. */
    public double share(int i, double[] burnup, Fuel fuel) {
        // Empty, spent or out-of-range channels get no share, so shares of fuelled slugs sum to 1.
        if (fuel.weight() <= 0 || i >= burnup.length || Double.isNaN(burnup[i]) || burnup[i] >= 1.0) return 0;
        return flux[i] / fuel.weight();
    }

    /** Rated full-power thermal output of this arrangement. */
    public double ratedW() { return RATED_W_PER_CHANNEL * channels.length; }
}
