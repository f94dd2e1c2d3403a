package com.melnevex.portals.client.space.system;

import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.portals.client.space.ClientBodies;
import com.melnevex.portals.client.space.sky.SkyBodies;
import com.melnevex.portals.client.space.sky.SkyGeometry;
import com.melnevex.portals.space.system.SystemEphemeris;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The star system's sky, seen from the body of the current dimension, or from home when the
 * dimension is no body of the system.
 *
 * <p>Every body is placed from the observer: its position with the observer's subtracted, so
 * apparent sizes follow the observer's distance to each body. The observer's moon hands over from
 * vanilla's moon to its true placement as the sky turns to space.
 */
public final class SystemSkyBodies implements SkyBodies {

    /** Smallest drawn angular radius; smaller bodies are drawn at this size and dimmed. */
    static final double MIN_RADIUS = Math.toRadians(0.1);
    /** Least brightness left to a dimmed body. */
    static final double MIN_LIGHT = 0.4;

    /** Vanilla's moon size and colour, where the handover starts. */
    static final double VANILLA_MOON_RADIUS = Math.toRadians(1.5);
    /**
     * Packed 0xRRGGBB, the channel layout that mix() reads.
     */
    static final int VANILLA_MOON_RGB = 0xE6E2D8;
    /**
     * Drawn entries beyond 64 are dropped in ephemeris order; they are still positioned and can
     * still be observers.
     */
    static final int MAX_BODIES = 64;

    private final StarSystem system;
    private final SystemEphemeris ephemeris;
    private final Function<ResourceKey<Level>, @Nullable String> bodyOfLevel;
    private final int home;
    private final int[] moonOf;           // each body's first moon, by ephemeris index, or -1
    private final int[] drawn;            // every drawable entry, in ephemeris order
    private final double[] radius;
    private final int[] rgb;
    private final boolean[] ringed;
    private final boolean[] selfLit;

    private final double starRadius;

    private final int starRgb;
    private long snapshotTick = Long.MIN_VALUE;

    private int observer = -1;

    private final double[] places;           // where the system stood, absolute
    private final double[] distance, angular;
    private final boolean[] hidden;          // hidden against a too-small parent

    // The observer's position at this instant; every body is reported from it.
    private double obsX, obsY, obsZ;
    private double starDistance;

    public SystemSkyBodies(StarSystem system) {
        this(system, ClientBodies::bodyOf);
    }

    /** With an explicit dimension-to-body lookup. */
    public SystemSkyBodies(StarSystem system, Function<ResourceKey<Level>, @Nullable String> bodyOfLevel) {
        this.system = system;
        this.bodyOfLevel = bodyOfLevel;
        ephemeris = new SystemEphemeris(system, () -> ClientSystem.snapshot(system.index()));
        String homeId = system.homeId();
        home = homeId == null ? -1 : ephemeris.indexOf(homeId);
        // A system without a resolvable home fails construction; ClientSystem.receive then keeps
        // the previous sky.
        if (home < 0)
            throw new IllegalArgumentException("the sky is seen from home, and " + system.name() + " has none");

        int n = ephemeris.size();
        moonOf = new int[n];
        for (int i = 0; i < n; i++) {
            List<com.melnevex.core.space.system.Body> moons = system.children(ephemeris.id(i));
            // Only the first child counts as the observer's moon for the handover.
            moonOf[i] = moons.isEmpty() ? -1 : ephemeris.indexOf(moons.getFirst().id());
        }
        radius = new double[n];
        rgb = new int[n];
        ringed = new boolean[n];
        selfLit = new boolean[n];
        List<Integer> draw = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String id = ephemeris.id(i);
            com.melnevex.core.space.system.Body body = system.body(id).orElse(null);
            if (body != null) {
                radius[i] = body.radiusBlocks();
                rgb[i] = body.colourRgb();
                ringed[i] = body.hasRings();
                // Belts stay in the ephemeris but are not drawn.
                if (body.kind() != BodyKind.BELT && body.radiusBlocks() > 0 && draw.size() < MAX_BODIES) draw.add(i);
            } else {
                // Every ephemeris id that is not a body must be a star, otherwise orElseThrow
                // aborts construction.
                com.melnevex.core.space.system.Star star = system.star(id).orElseThrow();
                radius[i] = star.radiusBlocks();
                rgb[i] = star.colourRgb();
                selfLit[i] = true;
                if (draw.size() < MAX_BODIES) draw.add(i);
            }
        }
        drawn = draw.stream().mapToInt(Integer::intValue).toArray();
        starRadius = system.primary().radiusBlocks();
        starRgb = system.primary().colourRgb();
        places = new double[3 * n];
        distance = new double[n];
        angular = new double[n];
        hidden = new boolean[n];
    }

    public StarSystem system() {
        return system;
    }

    /**
     * The body of this system on this dimension, or home when the dimension names none.
     */
    int observerOf(net.minecraft.resources.ResourceKey<Level> dimension) {
        String id = bodyOfLevel.apply(dimension);
        int i = id == null ? -1 : ephemeris.indexOf(id);
        // A dimension naming a star, or an id outside this system, falls back to home so the
        // observer is always a body.
        return i >= 0 && system.body(id).isPresent() ? i : home;
    }

    @Override
    public Star star(Sky sky) {
        snapshot(sky.clockTicks(), observerOf(sky.dimension()));
        // The star's disc never reads smaller than MIN_RADIUS.
        double shown = Math.max(Math.atan(starRadius / starDistance), MIN_RADIUS);
        return new Star(sky.sunX(), sky.sunY(), sky.sunZ(), shown, starRgb, starDistance);
    }

    @Override
    public void bodies(Sky sky, List<Body> out) {
        snapshot(sky.clockTicks(), observerOf(sky.dimension()));
        SkyPlacement frame = SkyPlacement.of(sky.sunX(), sky.sunY(), sky.sunZ(),
                -obsX, -obsY);   // the star's direction from the observer, in the ecliptic plane
        double[] d = new double[3];
        double[] l = new double[3];
        double[] vanillaDir = new double[3];
        double[] vanillaLight = new double[3];
        double[] blendDir = new double[3];
        double[] blendLight = new double[3];

        // observer was set by the snapshot call just above, so it is a valid index here.
        int moon = moonOf[observer];
        for (int i : drawn) {
            // The observer's own body, and anything hidden against a tiny parent, are skipped.
            if (i == observer || hidden[i]) continue;
            double gx = places[3 * i] - obsX, gy = places[3 * i + 1] - obsY, gz = places[3 * i + 2] - obsZ;
            frame.toCamera(gx, gy, gz, d);
            normalise(d);
            // A star lights itself; any other body is lit from the origin of the system.
            if (selfLit[i]) {
                // A star's light vector points back toward the viewer, so the visible face is
                // fully lit.
                l[0] = -d[0];
                l[1] = -d[1];
                l[2] = -d[2];
            } else {
                frame.toCamera(-places[3 * i], -places[3 * i + 1], -places[3 * i + 2], l);
                normalise(l);
            }
            double ang = angular[i];
            int colour = rgb[i];

            if (i == moon) {
                // The observer's moon moves from vanilla's moon to its true placement, size and
                // colour along the same ramp.
                double w = SkyPlacement.handover(sky.space());
                if (w < 1) {
                    SkyGeometry.celestial(sky.moonAngle(), vanillaDir);
                    SkyGeometry.moonLight(sky.moonAngle(), sky.moonPhase(), vanillaLight);
                    frame.blend(vanillaDir, vanillaLight, d, l, w, blendDir, blendLight);
                    System.arraycopy(blendDir, 0, d, 0, 3);
                    System.arraycopy(blendLight, 0, l, 0, 3);
                    // Size and colour ramp on the same w as direction: w 0 is vanilla's 1.5° moon,
                    // and w 1 gives the true size.
                    ang = VANILLA_MOON_RADIUS + w * (ang - VANILLA_MOON_RADIUS);
                    colour = mix(VANILLA_MOON_RGB, colour, w);
                }
            }
            // A body smaller than MIN_RADIUS is drawn at that size and dimmed instead.
            if (ang < MIN_RADIUS) {
                // Brightness follows the square root of the size ratio, floored at 0.4: a body at
                // a quarter of MIN_RADIUS gets half brightness.
                colour = dim(colour, Math.clamp(Math.sqrt(ang / MIN_RADIUS), MIN_LIGHT, 1.0));
                ang = MIN_RADIUS;
            }
            out.add(new Body(d[0], d[1], d[2], ang, colour, ringed[i], l[0], l[1], l[2], distance[i]));
        }
    }

    void snapshot(long tick) {
        snapshot(tick, home);
    }

    /**
     * Positions, distances, angular sizes and hiding, seen from {@code from}. Without a received
     * snapshot the work is skipped when neither the tick nor the observer changed.
     */
    void snapshot(long tick, int from) {
        // The cache is bypassed whenever a snapshot exists, since presentation time moves between
        // frames even when the tick does not.
        if (ClientSystem.snapshot(system.index()) == null && tick == snapshotTick && from == observer) return;
        snapshotTick = tick;
        observer = from;
        double numericalTick = ClientSystem.clockTicks(system.index());
        // Presentation time is used when it is finite; otherwise the integer world tick drives the
        // ephemeris.
        ephemeris.positions(Double.isFinite(numericalTick) ? numericalTick : tick, places);
        obsX = places[3 * from];
        obsY = places[3 * from + 1];
        obsZ = places[3 * from + 2];
        starDistance = Math.max(Math.sqrt(obsX * obsX + obsY * obsY + obsZ * obsZ), 1.0);

        for (int i : drawn) {
            double gx = places[3 * i] - obsX, gy = places[3 * i + 1] - obsY, gz = places[3 * i + 2] - obsZ;
            // The 0.001-block floor keeps the division finite for a body at the observer's
            // position; asin's argument is capped at 1 for an observer inside a body.
            distance[i] = Math.max(Math.sqrt(gx * gx + gy * gy + gz * gz), 0.001);
            angular[i] = Math.asin(Math.min(1, radius[i] / distance[i]));
        }

        // A lit body whose parent is too small to cover it on its own, and so is drawn at the
        // clamped size, is hidden while it appears within twice MIN_RADIUS of that parent.
        for (int i : drawn) {
            int p = ephemeris.parent(i);
            hidden[i] = false;
            // No hiding applies for a root body, for moons of the observer's own body, or for
            // stars.
            if (p < 0 || p == from || selfLit[i]) continue;
            double px = places[3 * p] - obsX, py = places[3 * p + 1] - obsY, pz = places[3 * p + 2] - obsZ;
            double pd = Math.sqrt(px * px + py * py + pz * pz);
            double parentAngular = Math.asin(Math.min(1, radius[p] / Math.max(pd, 0.001)));
            // A parent that reads at least MIN_RADIUS is drawn at its true size, so its moons are
            // left to show.
            if (parentAngular >= MIN_RADIUS) continue;
            double gx = places[3 * i] - obsX, gy = places[3 * i + 1] - obsY, gz = places[3 * i + 2] - obsZ;
            double cos = (gx * px + gy * py + gz * pz) / (distance[i] * Math.max(pd, 0.001));
            hidden[i] = Math.acos(Math.clamp(cos, -1, 1)) < 2 * MIN_RADIUS;
        }
    }

    /**
     * A zero vector yields NaN; callers only pass body offsets, which are non-zero unless a body
     * sits at the observer's position.
     */
    private static void normalise(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] /= l;
        v[1] /= l;
        v[2] /= l;
    }

    /** Per-channel blend from {@code a} to {@code b} by {@code w}. */
    static int mix(int a, int b, double w) {
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
            // Each channel is rounded separately and bits above 24 stay clear; e.g. mixing
            // 0x000000 and 0xFF0000 at 0.5 gives 0x800000.
            out |= (int) Math.round(ca + w * (cb - ca)) << shift;
        }
        return out;
    }

    static int dim(int rgb, double k) {
        // Scales each channel toward black: k 0.4 leaves 40% of each channel.
        return mix(0, rgb, k);
    }
}
