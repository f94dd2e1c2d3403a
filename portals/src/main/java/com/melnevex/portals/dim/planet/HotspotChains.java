package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Hotspot volcano chains in open ocean: each hotspot leaves a line of volcanoes,
 * youngest first, that sink with age into islands, atolls, guyots and seamounts.
 * Placement depends only on the seed, the world size and the {@link Site}
 * samples; {@link #at} looks volcanoes up through a {@link SegmentIndex}.
 */
final class HotspotChains {

    enum Kind { ISLAND, ATOLL, GUYOT, SEAMOUNT }

    private static final int SEA = 63;

    private static final int HOTSPOTS = 3;
    private static final double SEPARATION = 2600.0, OPEN = 600.0;
    private static final int MIN_LENGTH = 4, MAX_LENGTH = 6;
    private static final double STEP = 380.0;
    private static final double FLANK = 2.0;
    /** Deepest summit below sea level, per unit budget, that still grows an atoll. */
    private static final double ATOLL_LIMIT = 420.0;
    /** Sea temperature from which sinking volcanoes grow reefs into atolls. */
    static final double REEF_C = 22.0;

    private final int wx, wz;
    private final double budget;

    /** One volcano of a chain: centre, flat-top radius, full radius, floor and
     *  summit heights, kind, age in [0, 1] along the chain, and crater depth. */
    record Volcano(double x, double z, double top, double radius, double floor,
                   double summit, Kind kind, double age, double crater) {}

    /** A volcano's surface height at a column, its fraction of the way from floor
     *  to summit, and the volcano. */
    record Hit(double y, double share, Volcano volcano) {}

    /** Samples of the world the chains are placed against. */
    interface Site {
        double offshore(double x, double z);

        double floor(double x, double z);

        double seaC(double x, double z);

        double active(double x, double z);
    }

    private final List<Volcano> volcanoes = new ArrayList<>();
    private final SegmentIndex index;
    /** Roughness noise for island slopes. */
    private final PeriodicField rough;

    /**
     * @param site  offshore distance, sea floor, sea temperature and activity samples.
     */
    HotspotChains(long seed, int wx, int wz, double budget, Site site) {
        this.wx = wx;
        this.wz = wz;
        this.budget = budget;
        PeriodicNoise random = new PeriodicNoise(seed ^ 0x686f7473706f74L);
        rough = new PeriodicField(seed ^ 0x726f756768L, wx, wz, 110.0, 3, 0.55);
        // Lane scan: one jittered candidate per lane, most open ocean first,
        // greedily kept SEPARATION apart.
        double lane = 256.0 * budget;
        // There is at least one lane on each axis, even when the world is narrower than a lane.
        int cx = Math.max(1, (int) Math.round(wx / lane)), cz = Math.max(1, (int) Math.round(wz / lane));
        List<double[]> candidates = new ArrayList<>();
        for (int j = 0; j < cz; j++) for (int i = 0; i < cx; i++) {
            long h = random.hash(i, j, 7);
            // Jitter keeps each candidate in the middle 60% of its lane, so two candidates are
            // never closer than 40% of a lane.
            double x = (i + 0.2 + 0.6 * unit(h, 16)) * wx / cx, z = (j + 0.2 + 0.6 * unit(h, 32)) * wz / cz;
            double open = site.offshore(x, z);
            if (open >= OPEN * budget && site.active(x, z) < 0.3)
                candidates.add(new double[]{x, z, open + 300.0 * unit(h, 48), i, j});
        }
        candidates.sort((p, q) -> Double.compare(q[2], p[2]));
        // Hotspot count scales with world area.
        int wanted = Math.max(1, (int) Math.round(HOTSPOTS * (double) wx * wz / (8192.0 * 8192.0)));
        List<double[]> chosen = new ArrayList<>();
        for (double[] c : candidates) {
            if (chosen.size() >= wanted) break;
            boolean near = false;
            for (double[] o : chosen)
                if (Math.hypot(ContinentModel.wrap(c[0] - o[0], wx), ContinentModel.wrap(c[1] - o[1], wz))
                        < SEPARATION * budget) { near = true; break; }
            if (near) continue;
            chosen.add(c);
            // The chain's shape hashes on the lane indices, so it depends only on which lane was
            // chosen.
            long g = random.hash((int) c[3], (int) c[4], 8);
            double angle = unit(g, 0) * 2.0 * Math.PI, bend = (unit(g, 16) - 0.5) * 1.2;
            int length = MIN_LENGTH + (int) (unit(g, 32) * (MAX_LENGTH - MIN_LENGTH + 1));
            double height = (220.0 + 160.0 * unit(g, 48)) * budget;
            chain(c[0], c[1], angle, bend, length, height, site);
        }
        index = new SegmentIndex(wx, wz, 512.0);
        // Indexed at 1.35 × radius, the same reach that at() tests before applying the lobed
        // outline. The lobes can push a cone out to radius × 1.3.
        for (Volcano v : volcanoes) index.add(v.x(), v.z(), v.x(), v.z(), v.radius() * 1.35);
        index.build();
    }

    private void chain(double x, double z, double angle, double bend, int length, double height, Site site) {
        for (int k = 0; k < length; k++) {
            // length is at least 4, so dividing by length - 1 is safe. Age runs from 0 for the
            // first volcano to 1 for the last.
            double age = (double) k / (length - 1);
            // The chain bends once, halfway along.
            double a = angle + (age > 0.5 ? bend : 0.0);
            if (k > 0) {
                x += Math.cos(a) * STEP * budget;
                z += Math.sin(a) * STEP * budget;
            }
            // Wrapped into the world before sampling.
            double px = Math.floorMod((long) Math.floor(x), wx);
            double pz = Math.floorMod((long) Math.floor(z), wz);
            // The chain stops for good at the first volcano too close to land or too active; later
            // volcanoes in the chain are never tried.
            if (site.offshore(px, pz) < FLANK * 225.0 * budget || site.active(px, pz) >= 0.3) break;
            double floor = site.floor(px, pz);
            // Summits sink with age, so the youngest volcano stands tallest.
            double summit = SEA + height - (height + 900.0 * budget) * Math.pow(age, 0.9);
            boolean warm = site.seaC(px, pz) >= REEF_C;
            Kind kind;
            double top;
            if (summit > SEA + 25.0 * budget) {
                kind = Kind.ISLAND;
                top = (90.0 + 0.55 * (summit - SEA)) * (0.8 + 0.2 * budget);
            } else if (warm && summit > SEA - ATOLL_LIMIT * budget) {
                kind = Kind.ATOLL;
                top = 260.0 * (0.7 + 0.3 * budget);
                // An atoll's summit is set to sea level, no matter how deep the sunken cone is.
                summit = SEA;
            } else if (summit > SEA - 380.0 * budget) {
                kind = Kind.GUYOT;
                top = 230.0 * (0.7 + 0.3 * budget);
                // A guyot's top is capped at y = 3, well below sea level, so it stays a submerged
                // platform.
                summit = Math.min(summit, 3.0);
            } else {
                kind = Kind.SEAMOUNT;
                top = 0.0;
            }
            // Stopping here ends the whole chain. Ages only rise along it, and summits only sink
            // with them.
            if (summit - floor < 150.0 * budget) break; // too little relief above the floor
            double edge = kind == Kind.ISLAND ? 23.0 : summit - (kind == Kind.ATOLL ? 2 : 0);
            double radius = top + Math.max(60.0, edge - floor) / 2.0 + (kind == Kind.SEAMOUNT ? 180.0 * budget : 0.0);
            // Only the youngest islands (age < 0.2) get a crater. Its depth runs from 60 × budget
            // at age 0 down to 35 × budget near 0.2.
            double crater = kind == Kind.ISLAND && age < 0.2 ? (35.0 + 25.0 * (1.0 - age / 0.2)) * budget : 0.0;
            volcanoes.add(new Volcano(px, pz, top, radius, floor, summit, kind, age, crater));
        }
    }

    List<Volcano> volcanoes() { return volcanoes; }

    /**
     * The highest volcano surface at a world column, or null where no volcano
     * reaches; {@code floor} is the local sea floor the volcano's base blends into.
     */
    @Nullable
    Hit at(double x, double z, double floor) {
        Hit best = null;
        for (int k = index.first(x, z), end = index.last(x, z); k < end; k++) {
            Volcano v = volcanoes.get(index.id(k));
            double dx = ContinentModel.wrap(x - v.x(), wx), dz = ContinentModel.wrap(z - v.z(), wz);
            double d = Math.sqrt(dx * dx + dz * dz);
            // This check is cheap and runs before the trigonometry. It uses the same 1.35 reach as
            // the index.
            if (d >= v.radius() * 1.35) continue;
            // Lobed outline, so cones are not perfect circles.
            double around = Math.atan2(dz, dx);
            double phase = v.x() * 0.011 + v.z() * 0.017;
            // With lobe amplitudes of 0.2 + 0.1, the divisor ranges over [0.7, 1.3].
            d /= 1.0 + 0.20 * Math.sin(3 * around + phase) + 0.10 * Math.sin(5 * around + 2 * phase);
            if (d >= v.radius()) continue;
            double y = height(v, d, dx, dz);
            // Roughen island slopes above the flank edge height.
            if (v.kind() == Kind.ISLAND && y > 23.0) y += (y - 23.0) * 0.14 * rough.at(x, z);
            // Blend the base into the local sea floor.
            double foot = Math.clamp(1.0 - (y - v.floor()) / Math.max(1.0, v.summit() - v.floor()), 0.0, 1.0);
            // foot is 1 at the volcano's floor height and 0 at its summit. Squaring it keeps the
            // upper slopes untouched while the base meets the local floor.
            y += (floor - v.floor()) * foot * foot;
            if (best == null || y > best.y()) best = new Hit(y,
                    Math.clamp((y - v.floor()) / Math.max(1.0, v.summit() - v.floor()), 0.0, 1.0), v);
        }
        return best;
    }

    private double height(Volcano v, double d, double dx, double dz) {
        double top = v.top();
        if (d < top) {
            double u = d / top;
            return switch (v.kind()) {
                // Shield cone; young islands get a summit crater.
                case ISLAND -> {
                    double y = 23.0 + (v.summit() - 23.0) * (1.0 - Math.pow(u, 1.7));
                    // The crater covers u < 0.16 and deepens as a parabola to its full depth at
                    // the centre.
                    if (v.crater() > 0.0 && u < 0.16) y -= v.crater() * (1.0 - u / 0.16 * (u / 0.16));
                    yield y;
                }
                // Reef rim with islets around a lagoon that deepens with age.
                case ATOLL -> {
                    if (u > 0.72) {
                        double around = Math.atan2(dz, dx), ph = v.x() * 0.013 + v.z() * 0.007;
                        double nodes = Math.clamp(0.45 + 0.8 * Math.sin(5 * around + ph)
                                + 0.45 * Math.sin(12 * around + 3 * ph), 0.0, 1.0);
                        // The rim rises from a base near sea level (60.8). The bump peaks between
                        // u = 0.80 and 0.90, and nodes raise islets above the water.
                        yield 60.8 + (0.8 + 2.6 * nodes) * bump(u, 0.72, 0.80, 0.90, 1.0);
                    }
                    double lagoon = 14.0 + 12.0 * v.age();
                    // The lagoon floor is an ellipsoid that is deepest at the centre. It is 14
                    // blocks deep at age 0 and 26 at age 1.
                    yield SEA - 2 - lagoon * Math.sqrt(1.0 - (u / 0.72) * (u / 0.72));
                }
                // Guyot: flat-topped platform, slightly domed.
                case GUYOT -> {
                    double base = v.summit();
                    yield base - 6.0 * u * u;
                }
                case SEAMOUNT -> v.summit();
            };
        }
        // Skirt from the flank edge down to the sea floor; seamounts taper as a
        // plain cone from their summit.
        double edge = v.kind() == Kind.ISLAND ? 23.0
                : v.kind() == Kind.ATOLL ? SEA - 3 : v.summit();
        // Beyond the flat top, t runs from 0 at the top's edge to 1 at the full radius.
        double t = (d - top) / (v.radius() - top);
        if (v.kind() == Kind.SEAMOUNT) return v.floor() + (v.summit() - v.floor()) * Math.pow(1.0 - t, 1.6);
        return edge - (edge - v.floor()) * flankT(t);
    }

    /** The skirt's descent curve: linear up to t0, then easing off to reach 1 at
     *  t = 1 with zero slope. */
    private static double flankT(double t) {
        double t0 = 0.3;
        // The slope is chosen so the curve ends exactly at 1: 2/1.3 ≈ 1.538. The linear part
        // reaches about 0.46 at t0 = 0.3.
        double slope = 2.0 / (1.0 + t0);
        if (t <= t0) return slope * t;
        double past = t - t0;
        // Math.min guards against rounding pushing the curve just past 1 near t = 1.
        return Math.min(1.0, slope * t - slope * past * past / (2.0 * (1.0 - t0)));
    }

    private static double smoothstep(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double bump(double t, double a, double b, double c, double k) {
        if (t <= a || t >= k) return 0;
        if (t < b) return smoothstep((t - a) / (b - a));
        if (t > c) return smoothstep((k - t) / (k - c));
        return 1;
    }

    private static double unit(long hash, int shift) {
        // Divides by 65535, so this returns values in [0, 1] inclusive. DeepDeposits' unit divides
        // by 65536 instead.
        return ((hash >>> shift) & 0xFFFFL) / 65535.0;
    }
}
