/*
 * Computes how much stellar light reaches an observer point, both head-on and through a surface
 * with a given outward normal, after removing what opaque bodies block. A Scene is built once: it
 * validates the emitters and bodies, sorts both by id and adds each emitter as an opaque
 * silhouette of its own. Its sample method then walks the emitters, collects for each one the
 * angular caps of bodies lying in front of its disc, and passes them to DiscVisibility to get
 * visible fractions. Fluxes are summed with overflow checks, and catalogueLuminosityWatts supplies
 * emitter powers calibrated to the solar constant.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/** Flux from stellar emitters, with occlusion by opaque bodies. */
public final class StellarIllumination {
    /** Maximum supported emitters. */
    public static final int MAX_EMITTERS = 8;
    /** Maximum retained stellar-silhouette bodies per evaluation. */
    public static final int MAX_BODIES = 256;
    /** Solar irradiance at one astronomical unit. */
    public static final double SOLAR_IRRADIANCE_W_M2 = 1361.0d;
    /** Tolerance factor so that exactly touching silhouettes are not treated as interpenetrating. */
    private static final double OVERLAP_EPSILON = 0.999999999999d;
    private static final double FOUR_PI = 4.0d * Math.PI;

    private StellarIllumination() {}

    /**
     * Construction rejects a blank id, a non-finite or non-positive radius, a non-finite position
     * and any luminosity that is not finite and positive.
     */
    public record Emitter(String id, Vec3d positionMetres, double radiusMetres, double luminosityWatts) {
        public Emitter {
            checkBody(id, positionMetres, radiusMetres);
            if (!Double.isFinite(luminosityWatts) || luminosityWatts <= 0.0d) {
                throw new IllegalArgumentException("finite positive stellar power required");
            }
        }
    }

    /** Solid opaque occluder. Emitters also occlude with this same geometry. */
    public record OpaqueBody(String id, Vec3d positionMetres, double radiusMetres) {
        public OpaqueBody {
            checkBody(id, positionMetres, radiusMetres);
        }
    }

    public record Result(double normalFluxWm2, double horizontalFluxWm2,
        double visibleFraction, Vec3d towardPrimary) {}

    /**
     * Sorting both lists by id fixes the order in which sample adds fluxes, so the same scene
     * gives the same floating-point sums whatever order the caller passed.
     */
    public record Scene(List<Emitter> emitters, List<OpaqueBody> bodies) {
        public Scene {
            if (emitters.size() > MAX_EMITTERS || bodies.size() > MAX_BODIES) {
                throw new IllegalArgumentException("stellar scene exceeds its work bound");
            }
            emitters = emitters.stream().sorted(Comparator.comparing(Emitter::id)).toList();
            final HashMap<String, OpaqueBody> byId = new HashMap<>();
            for (final OpaqueBody body : bodies) {
                // Explicit bodies go in first, so that a body sharing an emitter's id can be
                // compared with that emitter's silhouette below.
                if (byId.put(body.id(), body) != null) {
                    throw new IllegalArgumentException("duplicate opaque body");
                }
            }
            String previous = null;
            for (final Emitter emitter : emitters) {
                // Emitters are already sorted, so a repeated id always sits next to its twin and
                // one comparison with the previous id finds it.
                if (emitter.id().equals(previous)) {
                    throw new IllegalArgumentException("duplicate emitter");
                }
                previous = emitter.id();
                final OpaqueBody star = new OpaqueBody(
                    emitter.id(), emitter.positionMetres(), emitter.radiusMetres());
                // A body supplied under an emitter's id is accepted only if its position and
                // radius equal the emitter's; otherwise the emitter's own silhouette is added.
                final OpaqueBody existing = byId.putIfAbsent(star.id(), star);
                if (existing != null && !existing.equals(star)) {
                    throw new IllegalArgumentException("stellar silhouette differs from its emitter");
                }
            }
            // Added silhouettes can push the merged count past MAX_BODIES even when both input
            // lists were within bounds, e.g. 252 bodies plus 8 emitters gives 260.
            if (byId.size() > MAX_BODIES) {
                throw new IllegalArgumentException("stellar scene exceeds its work bound");
            }
            bodies = byId.values().stream().sorted(Comparator.comparing(OpaqueBody::id)).toList();
            for (final Emitter emitter : emitters) {
                for (final OpaqueBody body : bodies) {
                    if (emitter.id().equals(body.id())) continue;
                    final double separation = distance(body.positionMetres().subtract(emitter.positionMetres()));
                    // Each emitter is checked against every other body, other emitters included; a
                    // gap of exactly the radius sum passes because of the epsilon factor.
                    if (separation < (body.radiusMetres() + emitter.radiusMetres()) * OVERLAP_EPSILON) {
                        throw new IllegalArgumentException("interpenetrating stellar silhouettes");
                    }
                }
            }
        }

    /**
     * Sum stellar emissions. An emitter's own silhouette never occludes it, and neither does
     * the observer's own body.
     */
    public Result sample(final Vec3d observer, final Vec3d outwardNormal, final String ownBodyId,
                         final String primaryStarId) {
        SystemSnapshot.requireFinite(observer);
        requireUnit(outwardNormal);
        Objects.requireNonNull(ownBodyId);
        Objects.requireNonNull(primaryStarId);
        double full = 0.0d;
        double occluded = 0.0d;
        double horizontal = 0.0d;
        // Direction returned when no emitter has primaryStarId.
        Vec3d primary = new Vec3d(0.0d, -1.0d, 0.0d);
        for (final Emitter emitter : emitters) {
            final Vec3d toEmitter = emitter.positionMetres().subtract(observer);
            final double distance = distance(toEmitter);
            // The emitter's own silhouette is skipped in the occluder loop, so an observer inside
            // the star has to be caught here.
            if (distance <= emitter.radiusMetres()) {
                throw new IllegalArgumentException("observer is inside an emitter");
            }
            final Vec3d toward = toEmitter.scale(1.0d / distance);
            if (emitter.id().equals(primaryStarId)) primary = toward;
            // Inverse-square flux L/(4πd²); e.g. one solar luminosity from
            // catalogueLuminosityWatts, seen at d equal to the same metresPerAu, gives 1361 W/m².
            final double flux = emitter.luminosityWatts() / FOUR_PI / distance / distance;
            if (!Double.isFinite(flux) || flux <= 0.0d) {
                throw new IllegalArgumentException("stellar flux exceeds representable range");
            }
            full = finiteSum(full, flux);

            // Angular radius of the star's disc as seen by the observer; the area below is the
            // small-angle disc area π(R/d)², used to turn DiscVisibility's vectors into fractions.
            final double radius = StrictMath.asin(emitter.radiusMetres() / distance);
            final double discArea = Math.PI * square(emitter.radiusMetres() / distance);
            if (!(discArea > 0.0d)) {
                throw new IllegalArgumentException("stellar projected area underflows");
            }
            final DiscVisibility.Cap cap = new DiscVisibility.Cap(toward, radius);
            final ArrayList<DiscVisibility.Cap> screen = new ArrayList<>();
            boolean enclosed = false;
            for (final OpaqueBody body : bodies) {
                if (body.id().equals(emitter.id()) || body.id().equals(ownBodyId)) continue;
                final Vec3d bodyOffset = body.positionMetres().subtract(observer);
                final double targetDistance = distance(bodyOffset);
                // An observer inside any other body sees none of this emitter, so its flux counts
                // toward full but not toward the normal or horizontal totals.
                if (targetDistance <= body.radiusMetres()) {
                    enclosed = true;
                    break;
                }
                final Vec3d bodyDirection = bodyOffset.scale(1.0d / targetDistance);
                final double bodyRadius = StrictMath.asin(body.radiusMetres() / targetDistance);
                final double centralAngle = angle(toward, bodyDirection);
                // Caps whose angular separation is at least the sum of their angular radii cannot
                // overlap the disc.
                if (centralAngle >= radius + bodyRadius) continue;
                // Transmit around only the subtended-angle overlap. A partly sunlit satellite
                // therefore does not erase the whole star.
                final Vec3d overlap = overlapRay(
                    toward, bodyDirection, centralAngle, radius, bodyRadius);
                final double target = nearHit(bodyOffset, body.radiusMetres(), overlap);
                final double source = nearHit(toEmitter, emitter.radiusMetres(), overlap);
                // The blocker is kept only if, along the overlap ray, its near surface is closer
                // than the star's, so bodies behind the star never shade it.
                if (target < source) screen.add(new DiscVisibility.Cap(bodyDirection, bodyRadius));
            }
            if (enclosed) continue;
            // One evaluation gives the disc part lit on this surface, the other the unobstructed
            // part of the disc as a whole.
            final Vec3d surfaceLight = DiscVisibility.visibleVector(cap, screen, outwardNormal);
            final double horizontalFraction = Math.clamp(
                surfaceLight.dot(outwardNormal) / discArea, 0.0d, 1.0d);
            final double vectorFraction = Math.clamp(
                DiscVisibility.visibleVector(cap, screen, null).dot(toward) / discArea, 0.0d, 1.0d);
            // Both totals are scaled by fractions clamped to [0,1], so each stays at or below
            // full.
            occluded = finiteSum(occluded, flux * vectorFraction);
            horizontal = finiteSum(horizontal, flux * horizontalFraction);
        }
        // Ratio of unobstructed to total flux over all emitters, and 0 when there are none; e.g.
        // two equal stars, one fully hidden, give 0.5.
        final double primaryFraction = full > 0.0d ? Math.clamp(occluded / full, 0.0d, 1.0d) : 0.0d;
        return new Result(occluded, horizontal, primaryFraction, primary);
        }
    }

    /** Converts L/LSun to watts so that one solar luminosity gives 1361 W/m^2 at one AU. */
    public static double catalogueLuminosityWatts(final double luminositySuns,
                                                  final double metresPerAu) {
        if (!Double.isFinite(luminositySuns) || luminositySuns <= 0.0d
            || !Double.isFinite(metresPerAu) || metresPerAu <= 0.0d) {
            throw new IllegalArgumentException("finite positive light calibration required");
        }
        // Chosen so that L/(4π·AU²) equals SOLAR_IRRADIANCE_W_M2 times luminositySuns; with the
        // standard AU of about 1.496e11 m and one solar luminosity, this is about 3.83e26 W.
        final double watts = (4.0d * Math.PI * SOLAR_IRRADIANCE_W_M2)
            * metresPerAu * metresPerAu * luminositySuns;
        if (!Double.isFinite(watts) || watts <= 0.0d) {
            throw new IllegalArgumentException("stellar power exceeds finite range");
        }
        return watts;
    }

    /** Stable ray at the centre of the intersection of the source and blocker angular diameters. */
    private static Vec3d overlapRay(final Vec3d source, final Vec3d blocker,
                                    final double separation, final double sourceRadius,
                                    final double blockerRadius) {
        // Coincident centres give no defined tangent direction, so the source centre is used.
        if (separation == 0.0d) return source;
        // The overlap spans angles from lower to upper along the great circle from the source
        // centre toward the blocker; e.g. source radius 0.01, blocker radius 0.02 and separation
        // 0.025 give lower 0.005, upper 0.01 and a ray 0.0075 rad off the source centre.
        final double lower = Math.max(0.0d, separation - blockerRadius);
        final double upper = Math.min(sourceRadius, separation + blockerRadius);
        final double angle = (lower + upper) * 0.5d;
        // Unit vector perpendicular to source, in the plane of source and blocker and pointing
        // toward the blocker; the result is source rotated by angle toward it.
        final Vec3d tangent = source.cross(blocker).cross(source).normalise();
        return source.scale(StrictMath.cos(angle)).add(tangent.scale(StrictMath.sin(angle)));
    }

    /** Near ray/sphere root using Vieta's stable form. Negative roots are behind the origin. */
    private static double nearHit(final Vec3d centre, final double radius, final Vec3d direction) {
        // For a unit direction, the roots of |t·d − c|² = r² are along ± root, and their product
        // is |c|² − r²; dividing that product by the larger root gives the near root without
        // subtracting nearly equal terms. Clamping the discriminant to zero keeps a ray that just
        // misses finite.
        final double along = centre.dot(direction);
        final double discriminant = Math.max(
            0.0d,
            radius * radius - centre.cross(direction).lengthSquared());
        final double root = StrictMath.sqrt(discriminant);
        return (centre.lengthSquared() - radius * radius) / (along + root);
    }

    private static double angle(final Vec3d first, final Vec3d second) {
        // atan2 of the sine and cosine magnitudes stays accurate for the tiny angles between
        // distant bodies, where acos of a dot product near 1 loses precision.
        return StrictMath.atan2(
            first.cross(second).length(), Math.clamp(first.dot(second), -1.0d, 1.0d));
    }

    private static void checkBody(final String id, final Vec3d position, final double radius) {
        if (Objects.requireNonNull(id).isBlank() || !Double.isFinite(radius) || radius <= 0.0d) {
            throw new IllegalArgumentException("finite positive opaque body required");
        }
        SystemSnapshot.requireFinite(position);
    }

    private static void requireUnit(final Vec3d vector) {
        SystemSnapshot.requireFinite(vector);
        // Compares the squared length with 1 within 1e-9.
        if (Math.abs(vector.lengthSquared() - 1.0d) > 1.0e-9d) {
            throw new IllegalArgumentException("unit surface normal required");
        }
    }

    private static double distance(final Vec3d vector) {
        final double value = vector.length();
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("stellar distance exceeds finite range");
        }
        return value;
    }

    private static double square(final double value) { return value * value; }

    private static double finiteSum(final double total, final double addition) {
        final double value = total + addition;
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("stellar flux exceeds finite range");
        }
        return value;
    }
}
