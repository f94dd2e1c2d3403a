package com.melnevex.environment.weather.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Synoptic layer: pressure systems, convective cells and holds on the
 * periodic plane.
 *
 * <p>No grids: any (x, z) samples directly. Each active system within reach
 * adds its pressure, its own wind, cloud and precipitation around its
 * periodic centre; then the large-scale surface wind, damped by the highs'
 * calm, and the nearby cells are added on top.
 */
public final class WeatherState {

    /** Unit directions of the frontal bands in the (ahead, equatorward) frame. */
    private static final double WARM_AHEAD = 0.35;
    /**
     * The warm pair (0.35, 0.9367) and the cold pair (0.08, 0.9968) each have unit length, so the
     * rotations below keep distances in blocks.
     */
    private static final double WARM_EQ = 0.9367;
    private static final double COLD_BEHIND = 0.08;
    private static final double COLD_EQ = 0.9968;

    /** A hold over a circle (radius <= 0: the whole plane), active until a tick. */
    public record Hold(double x, double z, double radius, long until) {
        public boolean active(long clock) { return clock < until; }
    }

    public final Winds winds;
    public final int width, depth;

    public long clock;
    public double drift;
    public float speed = 1;
    /** Frontal multiplier on the systems' rain and frontal cloud. */
    public float frontal = 1;
    public boolean frozen;

    /** Air-column climate; null when there is none. */
    public @Nullable AirClimate air;
    final List<WeatherSystem> systems = new ArrayList<>();
    final List<Cell> cells = new ArrayList<>();
    final List<Hold> holds = new ArrayList<>();
    /** Cap on stored holds; past it the hold that ends soonest is evicted. */
    public static final int MAX_HOLDS = 64;
    /** addHold result: a live hold already covers the new one, nothing was added. */
    static final long HOLD_MOOT = Long.MAX_VALUE;
    /** addHold result: the hold was added and no end tick was displaced. */
    static final long HOLD_ADDED = Long.MIN_VALUE;

    private final CellIndex index;
    private final Sample.Builder scratch = new Sample.Builder();
    private final AirPoint point = new AirPoint();
    private final AirPoint columnPoint = new AirPoint();
    private final double[] tmp = new double[2];
    private final double[] heading = new double[2];
    private final double[] equator = new double[2];

    // per-system (clock, drift)-stable geometry: sample() many times per tick,
    // recompute only when the clock, drift or system count change.
    private double[] sysX = new double[0];
    private double[] sysZ = new double[0];
    private double[] sysStrength = new double[0];
    private long centresClock = Long.MIN_VALUE;
    private double centresDrift = Double.NaN;

    public WeatherState(Winds winds) {
        this.winds = winds;
        this.width = winds.width();
        this.depth = winds.depth();
        this.index = new CellIndex(width, depth);
    }

    public List<WeatherSystem> systems() { return Collections.unmodifiableList(systems); }
    public List<Cell> cells() { return Collections.unmodifiableList(cells); }
    public List<Hold> holds() { return Collections.unmodifiableList(holds); }

    /**
     * Resetting the cache clock forces centres() to recompute, even when the new list has the same
     * size.
     */
    public void setSystems(List<WeatherSystem> next) { systems.clear(); systems.addAll(next); centresClock = Long.MIN_VALUE; }

    private void centres() {
        // The cache key also checks the array length, so a changed system count recomputes even
        // when the clock and drift are unchanged.
        if (centresClock == clock && centresDrift == drift && sysX.length == systems.size()) return;
        int n = systems.size();
        if (sysX.length != n) { sysX = new double[n]; sysZ = new double[n]; sysStrength = new double[n]; }
        for (int i = 0; i < n; i++) {
            WeatherSystem s = systems.get(i);
            sysStrength[i] = s.strength(clock);
            sysX[i] = s.x(drift, width);
            sysZ[i] = s.z(clock, drift, depth);
        }
        centresClock = clock;
        centresDrift = drift;
    }

    /** Re-bin cells, widening each cell's reach by {@code margin}. */
    public void reindex(double margin) { index.rebuild(cells, margin); }

    /** The whole atmosphere at an infinite-plane (x, z). */
    public Sample sample(double x, double z) {
        // Wrapping happens first, so the system, cell and hold distances below all work in the [0,
        // width) by [0, depth) tile.
        x = Periodic.wrap(x, width); z = Periodic.wrap(z, depth);
        Sample.Builder acc = scratch.reset();

        // The hold mask is computed once and shared by every system.
        double calm = 1.0;
        // With no holds the mask is 0, so every frontal mask is left unscaled.
        double hold = holds.isEmpty() ? 0 : holdMask(x, z);
        // This must run before the loop reads sysStrength, sysX and sysZ.
        centres();
        for (int i = 0; i < systems.size(); i++) {
            double strength = sysStrength[i];
            if (strength <= 0) continue;
            WeatherSystem s = systems.get(i);
            double dx = Periodic.delta(x - sysX[i], width);
            double dz = Periodic.delta(z - sysZ[i], depth);
            // Shape is a full exp falloff; past the reach the term is
            // negligible, so skip both the wind work and the exp().
            double reach = s.kind() == SystemKind.WAVE ? 3.5 * s.radius() : 2.4 * s.radius();
            // Waves use 3.5 radii because their z scale is 1.5·r. At 3.5·r along z the exponent is
            // about 5.4, and the falloff is about 0.004.
            if (dx * dx + dz * dz > reach * reach) continue;
            // Each system returns a calm factor; their product damps the
            // large-scale wind below.
            calm *= system(s, strength, dx, dz, hold, acc);
        }

        // Large-scale surface wind — belts, or one seeded current without them.
        winds.surface(z, clock, tmp);
        // Calm is the product of (1 - 0.5·strength·gauss) over the highs in reach. One
        // full-strength high at its centre halves the wind. Lows and waves return 1.
        acc.wind(tmp[0] * calm, tmp[1] * calm);

        // Nearby cells add on top.
        for (Cell c : index.at(x, z)) {
            // Cells are found through the index, so a cell added or moved since the last reindex()
            // can be missed.
            c.contribute(Periodic.delta(x - c.x, width), Periodic.delta(z - c.z, depth), acc);
        }

        Sample s = acc.build();
        // Reading the field once into a local keeps the null check and its use on the same object.
        AirClimate a = air;
        // With an air column here, add surface fog.
        if (a != null && a.at(x, z, point)) {
            // The fog hour is taken from the wrapped x.
            return s.withFog((float) AirModel.surfaceFog(s, point, a.hour(x)));
        }
        return s;
    }

    /**
     * Resolve the air column at an infinite-plane (x, z) into {@code out}
     * from the surface sample there. False (nothing written) when there is
     * no air column here.
     */
    public boolean column(double x, double z, AirModel.Column out) {
        AirClimate a = air;
        // This returns before sampling, so nothing is computed or written when there is no air
        // column.
        if (a == null || !a.at(x, z, columnPoint)) return false;
        Sample s = sample(x, z);
        AirModel.column(s, columnPoint, a.hour(Periodic.wrap(x, width)),
            winds, clock, z, out);
        return true;
    }

    /** Surface precipitation at an infinite-plane (x, z). */
    public float precipitation(double x, double z) { return sample(x, z).precipitation(); }

    /**
     * Summed pressure anomaly of the given systems at (x, z) for the given
     * clock and drift.
     */
    public double systemPressure(List<WeatherSystem> list,
                                 double x, double z, long atClock, double atDrift) {
        double sum = 0;
        for (WeatherSystem s : list) {
            double strength = s.strength(atClock);
            if (strength <= 0) continue;
            // Unlike sample(), this takes any clock and drift and does not use the per-tick centre
            // cache.
            double dx = Periodic.delta(x - s.x(atDrift, width), width);
            double dz = Periodic.delta(z - s.z(atClock, atDrift, depth), depth);
            sum += s.depth() * strength * Math.exp(-shape(s, dx, dz));
        }
        return sum;
    }

    /** Squared normalised distance from the system centre: the exponent of
     *  its falloff, 1.0 at one scale length. */
    private static double shape(WeatherSystem s, double dx, double dz) {
        double r = s.radius();
        // Waves are anisotropic: scale r/2 in x and 1.5·r in z.
        return s.kind() == SystemKind.WAVE
            ? (dx / (0.5 * r)) * (dx / (0.5 * r))
            + (dz / (1.5 * r)) * (dz / (1.5 * r))
            : (dx * dx + dz * dz) / (r * r);
    }

    /**
     * One system's surface contribution into {@code acc}. Returns its calm
     * factor, which {@link #sample} multiplies into the large-scale wind.
     */
    private double system(WeatherSystem s, double strength,
                          double dx, double dz, double hold, Sample.Builder acc) {
        double r = s.radius();
        double rr = r * r;

        // Highs: anticyclonic wrap, and they calm the large-scale wind.
        if (s.kind() == SystemKind.HIGH) {
            double q = (dx * dx + dz * dz) / rr;
            double gauss = Math.exp(-q);
            acc.pressure(s.depth() * strength * gauss);
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > 1e-3) {
                // The magnitude grows with d/r near the centre and decays with the gauss further
                // out. It is capped at 1.
                double mag = Math.min(1.0, Math.abs(s.depth()) * strength / 0.04 * 1.2 * (d / r) * gauss);
                // Highs turn the opposite way to lows in each hemisphere, so their sign is
                // flipped.
                double sign = s.north() ? -1.0 : 1.0;
                acc.wind(sign * dz / d * mag, -sign * dx / d * mag);
            }
            double calm = 0.5 * strength * gauss;
            return 1.0 - calm;
        }

        // Lows and waves: pressure first, independent of the frontal mask.
        double q = shape(s, dx, dz);
        double gauss = Math.exp(-q);
        acc.pressure(s.depth() * strength * gauss);

        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > 1e-3) {
            double mag = Math.min(1.0, Math.abs(s.depth()) * strength / 0.04 * 2.33 * (d / r) * gauss);
            if (s.kind() == SystemKind.WAVE) {
                // Waves carry a weaker wind.
                mag *= 0.3;
            }
            // Cyclonic wrap plus a slight inflow toward the core.
            double sign = s.north() ? 1.0 : -1.0;
            double cycx = sign * dz / d;
            double cycz = -sign * dx / d;
            // The inflow is added to the unit tangential direction before scaling. The resulting
            // vector has length sqrt(1 + 0.0625) ≈ 1.03 before mag is applied.
            double inflow = 0.25;
            double wx = cycx - inflow * dx / d;
            double wz = cycz - inflow * dz / d;
            acc.wind(wx * mag, wz * mag);
        }

        // Clouds and surface precipitation — the frontal-shield mask. The
        // hold knocks it out here; the pressure signature stays drawn above.
        double mask = s.frontal() * frontal * (1 - hold);
        // A held or non-frontal system returns here, after its pressure and wind are already
        // added, so it still shows on pressure and wind.
        if (mask <= 0) return 1.0;

        if (s.kind() == SystemKind.WAVE) {
            // Waves add cloud but no frontal precipitation.
            acc.cloud(0.5 * strength * gauss);
            return 1.0;
        }
        // Frontal geometry in the system's own frame: along its heading and
        // towards the equator.
        s.heading(heading);
        s.equatorward(winds.belts(), heading, equator);
        double ahead = dx * heading[0] + dz * heading[1];
        double eq = dx * equator[0] + dz * equator[1];
        long salt = Seeded.hash(s.slot(), s.birth());

        // Frontal bands, each an ellipse rotated in the system's frame.
        double wa = ahead - 0.27749999999999997 * r, wb = eq - 0.421515 * r;     // warm sector
        double along = wa * WARM_AHEAD + wb * WARM_EQ, across = -wa * WARM_EQ + wb * WARM_AHEAD;
        double ew = sq(along / (0.7 * r)) + sq(across / Math.max(45, 0.16 * r));
        if (ew < 1) {
            double burst = 0.85 + 0.15 * Seeded.noise(salt, along / 60, across / 30);
            acc.precipitation(mask * strength * (0.35 + 0.3 * strength) * falloff(ew) * burst, false);
        }
        double ca = ahead + 0.04 * r, cb = eq - 0.4984 * r;            // cold front (narrow)
        // The cold-front across distance is reused for the thunder band below, so these
        // assignments must come before it.
        along = -ca * COLD_BEHIND + cb * COLD_EQ; across = -ca * COLD_EQ - cb * COLD_BEHIND;
        double ec = sq(along / (0.5 * r)) + sq(across / Math.max(16, 0.05 * r));
        if (ec < 1) {
            double burst = 0.8 + 0.2 * Seeded.noise(salt + 1, along / 30, across / 12);
            acc.precipitation(mask * strength * (0.55 + 0.4 * strength) * falloff(ec) * burst, true);
        }
        // Cold-front thunder: a wider band around the cold front, scaled by
        // the system's warmth.
        double et = sq(along / (0.5 * r))
            + sq(across / (Math.max(16, 0.05 * r) + 48));
        if (et < 1) acc.thunder(mask * strength * s.warmth() * 0.6 * falloff(et));
        // Occluded rain near the core fades in as the system's progress goes from 0.4 to 0.7.
        double occlude = Periodic.smoothstep(0.4, 0.7, s.progress(clock));
        double eo = (dx * dx + dz * dz) / sq(0.3 * r);
        if (occlude > 0 && eo < 1) acc.precipitation(mask * strength * 0.3 * occlude * falloff(eo), false);

        // Cloud contribution: warm-sector canopy + broad shield, in the
        // storm's own geometry.
        acc.cloud(0.85 * strength * mask
            * Math.exp(-(sq((ahead - 0.6 * r) / (0.8 * r)) + sq(eq / (1.1 * r)))));
        acc.cloud(0.6 * strength * gauss);
        return 1.0;
    }

    private static double sq(double v) { return v * v; }
    /**
     * The result is 1 up to e = 0.45 and eases to 0 at the ellipse edge, e = 1.
     */
    private static double falloff(double e) { return 1 - Periodic.smoothstep(0.45, 1.0, e); }

    /** Strongest hold over the point, fading out over each hold's last 200
     *  ticks and across the 64 blocks inside its edge. 0 = unrestricted,
     *  1 = fully held. */
    public double holdMask(double x, double z) {
        double mask = 0;
        for (Hold h : holds) {
            if (!h.active(clock)) continue;
            // A hold with 200 or more ticks left has full time weight. It eases to 0 as its end
            // tick nears.
            double time = Periodic.smoothstep(0, 200, h.until() - clock);
            double space = 1;
            if (h.radius() > 0) {
                double d = Periodic.distance(x, z, h.x(), h.z(), width, depth);
                // Past radius - 64 the weight drops to 0 at the edge. A radius under 64 starts the
                // fade outside the centre.
                space = 1 - Periodic.smoothstep(h.radius() - 64, h.radius(), d);
            }
            mask = Math.max(mask, time * space);
        }
        return mask;
    }

    /** Is the point under any active hold? */
    public boolean held(double x, double z) {
        for (Hold h : holds) {
            if (!h.active(clock)) continue;
            // This test is hard-edged: it is true anywhere inside the radius, even where holdMask
            // has faded to near 0.
            if (h.radius() <= 0 || Periodic.distance(x, z, h.x(), h.z(), width, depth) < h.radius()) return true;
        }
        return false;
    }

    void pruneHolds() { holds.removeIf(h -> !h.active(clock)); }

    /**
     * Add a hold. Returns {@link #HOLD_MOOT} when a live hold already covers
     * it for at least as long, and nothing is added.
     *
     * <p>Otherwise expired holds and live holds the new one covers and
     * outlasts are dropped, and the result is the end tick of a dropped live
     * hold over the same circle, or {@link #HOLD_ADDED} when there was none
     * or the cap evicted a hold.
     */
    long addHold(Hold hold) {
        // A live hold already covers this one for at least as long.
        for (Hold h : holds) {
            // An expired hold never blocks a new one, even if it once covered it.
            if (h.active(clock) && covers(h, hold) && h.until() >= hold.until()) return HOLD_MOOT;
        }
        long displaced = HOLD_ADDED;
        // The loop runs backwards so remove(i) does not shift indices that have not been visited
        // yet.
        for (int i = holds.size() - 1; i >= 0; i--) {
            Hold h = holds.get(i);
            if (!h.active(clock) || covers(hold, h) && hold.until() >= h.until()) {
                // Only a live hold on exactly the same circle reports its end tick. If several
                // match, the last one removed, which has the lowest index, wins.
                if (h.active(clock) && h.x() == hold.x() && h.z() == hold.z() && h.radius() == hold.radius()) {
                    displaced = h.until();
                }
                holds.remove(i);
            }
        }
        holds.add(hold);
        // Past the cap, evict the hold that ends soonest.
        while (holds.size() > MAX_HOLDS) {
            Hold oldest = holds.getFirst();
            for (Hold h : holds) if (h.until() < oldest.until()) oldest = h;
            holds.remove(oldest);
            displaced = HOLD_ADDED;
        }
        return displaced;
    }

    /** Does `outer` contain `inner` entirely (edge within edge)? A world-wide
     *  outer floods the plane and contains everything. */
    boolean covers(Hold outer, Hold inner) {
        if (outer.radius() <= 0) return true;
        if (inner.radius() <= 0) return false;
        // Distance is periodic, so circles that overlap across the wrap seam can still cover each
        // other.
        return Periodic.distance(outer.x(), outer.z(), inner.x(), inner.z(), width, depth) + inner.radius() <= outer.radius();
    }

    /** Coarse spatial index over the periodic plane: each cell is binned into
     *  every ~256-block bucket its reach plus a margin touches; stale between
     *  rebuilds. */
    static final class CellIndex {
        private static final double BUCKET = 256;
        private final int width, depth, nx, nz;
        private final double bw, bd;
        private final List<List<Cell>> buckets;

        CellIndex(int width, int depth) {
            this.width = width; this.depth = depth;
            // Buckets are about 256 blocks each. A width of 1000 gives 4 buckets of 250; a plane
            // smaller than 128 gets one bucket.
            nx = Math.max(1, (int) Math.round(width / BUCKET));
            nz = Math.max(1, (int) Math.round(depth / BUCKET));
            bw = (double) width / nx; bd = (double) depth / nz;
            buckets = new ArrayList<>(nx * nz);
            for (int i = 0; i < nx * nz; i++) buckets.add(new ArrayList<>(4));
        }

        void rebuild(List<Cell> cells, double clearance) {
            for (List<Cell> b : buckets) b.clear();
            for (Cell c : cells) {
                double r = c.reach() + clearance;
                int x0 = (int) Math.floor((c.x - r) / bw), x1 = (int) Math.floor((c.x + r) / bw);
                int z0 = (int) Math.floor((c.z - r) / bd), z1 = (int) Math.floor((c.z + r) / bd);
                // Once the reach spans the whole plane, each bucket is taken once. This avoids
                // adding a cell twice after the wrap.
                if (x1 - x0 >= nx) { x0 = 0; x1 = nx - 1; }
                if (z1 - z0 >= nz) { z0 = 0; z1 = nz - 1; }
                for (int bz = z0; bz <= z1; bz++)
                    for (int bx = x0; bx <= x1; bx++)
                        buckets.get(Math.floorMod(bz, nz) * nx + Math.floorMod(bx, nx)).add(c);
            }
        }

        List<Cell> at(double x, double z) {
            // min() guards against a wrapped coordinate that rounds to exactly width and would
            // otherwise index one bucket past the end.
            int bx = Math.min(nx - 1, (int) (Periodic.wrap(x, width) / bw));
            int bz = Math.min(nz - 1, (int) (Periodic.wrap(z, depth) / bd));
            return buckets.get(bz * nx + bx);
        }
    }
}
