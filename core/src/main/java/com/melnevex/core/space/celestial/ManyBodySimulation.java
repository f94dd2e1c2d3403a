/*
 * Integrates a fixed set of bodies under pairwise inverse-square attraction using a half-kick,
 * drift, half-kick velocity Verlet step, and spins each body's orientation at a rate set by its
 * angular momentum. Per-body vectors are packed three doubles per body, indexed in id-sorted
 * definition order. Each step fills the next arrays and copies them back only at the end, so a
 * step reads only the previous state. advance drives the loop: boundedStep picks a power-of-two
 * fraction of the nominal step, contact sweeps every pair over that step for the earliest overlap,
 * and integrate applies the possibly shortened step. Once a contact is recorded, no further
 * substeps are taken.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Deterministic free-flight Newtonian integrator for close N-body state. */
public final class ManyBodySimulation {
    /**
     * Caps the step at two percent of each pair's r*sqrt(r/mu) estimate.
     */
    private static final double DYNAMICAL_FRACTION = 0.02d;
    /**
     * A step may cover at most a quarter of the pair gap, floored at eight radii sums, at the
     * current relative speed.
     */
    private static final double CROSSING_FRACTION = 0.25d;

    /**
     * Result of a bounded advance. A contact, when present, is terminal: no
     * further substeps are taken by this simulation.
     */
    public record Advance(SystemSnapshot snapshot,
                          int substeps,
                          double backlogSeconds,
                          @Nullable Contact contact) {}

    /** Overlap that stopped the integrator at its epoch. */
    public record Contact(String firstId, String secondId, double epochSeconds) {}

    /**
     * fraction is a share of the proposed step h in [0,1], where 0 means the pair already overlaps
     * at the start.
     */
    private record SweptContact(String firstId, String secondId, double fraction) {}

    /**
     * Index i here matches body i in every state array, and snapshot emits bodies in this order.
     */
    private final List<BodyDefinition> definitions;
    private final double stepSeconds;
    /**
     * Body i occupies indices 3i to 3i+2, as in the velocity and acceleration arrays.
     */
    private final double[] position;
    private final double[] velocity;
    private final double[] acceleration;
    /**
     * Scratch state for the step being computed. A finiteness exception thrown mid-step leaves the
     * current arrays unchanged.
     */
    private final double[] nextPosition;
    private final double[] nextVelocity;
    private final double[] nextAcceleration;
    /**
     * Never changed by integration, so each body keeps a constant spin axis and rate.
     */
    private final Vec3d[] angularMomentum;
    private final Rotation[] orientation;
    private final Rotation[] nextOrientation;
    private double epochSeconds;
    private long sequence;
    /**
     * Once non-null, advance takes no more substeps; it can already be set by the constructor.
     */
    private @Nullable Contact stoppedContact;

    public ManyBodySimulation(List<BodyDefinition> definitions, SystemSnapshot initial) {
        // Sorting fixes the pair loop order and so the floating-point summation order, whatever
        // order the caller passes in.
        this.definitions = definitions.stream().sorted(Comparator.comparing(BodyDefinition::id)).toList();
        // With duplicates rejected below and every definition found in the map, this size check
        // forces a one-to-one match; a duplicate state id shrinks the map and leaves some
        // definition unmatched.
        if (this.definitions.size() != initial.bodies().size()) {
            throw new IllegalArgumentException("definition and state identities differ");
        }
        HashMap<String, SystemSnapshot.BodyState> states = new HashMap<>();
        for (SystemSnapshot.BodyState state : initial.bodies()) {
            states.put(state.id(), state);
        }
        int count = this.definitions.size();
        position = new double[count * 3];
        velocity = new double[count * 3];
        acceleration = new double[count * 3];
        nextPosition = new double[count * 3];
        nextVelocity = new double[count * 3];
        nextAcceleration = new double[count * 3];
        angularMomentum = new Vec3d[count];
        orientation = new Rotation[count];
        nextOrientation = new Rotation[count];
        for (int i = 0; i < count; i++) {
            BodyDefinition definition = this.definitions.get(i);
            // Comparing neighbours suffices because sorted equal ids are adjacent.
            if (i > 0 && definition.id().equals(this.definitions.get(i - 1).id())) {
                throw new IllegalArgumentException("duplicate body definition");
            }
            SystemSnapshot.BodyState state = states.get(definition.id());
            if (state == null) {
                throw new IllegalArgumentException("definition and state identities differ");
            }
            set(position, i, state.positionMetres());
            set(velocity, i, state.velocityMetresPerSecond());
            orientation[i] = state.orientation();
            angularMomentum[i] = state.angularMomentumKgM2PerSecond();
        }
        stepSeconds = initial.stepSeconds();
        epochSeconds = initial.epochSeconds();
        sequence = initial.sequence();
        // Bodies that already touch at the initial epoch stop the simulation before any advance.
        stoppedContact = overlap();
        // The first half kick in integrate and the curve term in contact both read these initial
        // accelerations.
        forces(position, acceleration);
    }

    public SystemSnapshot snapshot() {
        ArrayList<SystemSnapshot.BodyState> bodies = new ArrayList<>(definitions.size());
        for (int i = 0; i < definitions.size(); i++) {
            bodies.add(new SystemSnapshot.BodyState(definitions.get(i).id(), vector(position, i),
                    vector(velocity, i), vector(acceleration, i), orientation[i], angularMomentum[i]));
        }
        return new SystemSnapshot(epochSeconds, stepSeconds, sequence, bodies);
    }

    /** Advances at most {@code maxSubsteps} and never pretends to cover real time omitted by that cap. */
    public Advance advance(double targetEpochSeconds, int maxSubsteps) {
        // The isFinite test also rejects NaN.
        if (!Double.isFinite(targetEpochSeconds) || targetEpochSeconds < epochSeconds) {
            throw new IllegalArgumentException("target must be finite and cannot reverse simulation time");
        }
        if (maxSubsteps < 0) {
            throw new IllegalArgumentException("negative step budget");
        }
        int substeps = 0;
        // With maxSubsteps 0, no step is taken and the whole gap is returned as backlog.
        while (epochSeconds < targetEpochSeconds && substeps < maxSubsteps && stoppedContact == null) {
            double h = boundedStep();
            // An overshooting step is not shortened; the loop stops and reports the rest as
            // backlog. Example: step 10, epoch 0, target 25 gives two steps to 20, then 10 exceeds
            // the 5 left, so backlog is 5. Zero, NaN or epoch-invisible steps also stop.
            if (h > targetEpochSeconds - epochSeconds || !(h > 0.0d) || epochSeconds + h == epochSeconds) {
                break;
            }
            SweptContact swept = contact(h);
            if (swept != null) {
                // Ends the step at the earliest contact.
                h *= swept.fraction();
            }
            // A contact at fraction 0, or one too close to move the epoch, is recorded at the
            // current epoch without integrating.
            if (h <= 0.0d || epochSeconds + h == epochSeconds) {
                if (swept != null) {
                    stoppedContact = new Contact(swept.firstId(), swept.secondId(), epochSeconds);
                }
                break;
            }
            // Computed first, so a sequence overflow throws before any state changes.
            long nextSequence = Math.incrementExact(sequence);
            integrate(h);
            epochSeconds += h;
            sequence = nextSequence;
            substeps++;
            if (swept != null) {
                stoppedContact = new Contact(swept.firstId(), swept.secondId(), epochSeconds);
            }
        }
        // backlogSeconds is the target time not covered; it is zero only when the target is
        // reached.
        return new Advance(snapshot(), substeps, targetEpochSeconds - epochSeconds, stoppedContact);
    }

    /**
     * Returns the largest stepSeconds/2^n not above every pair's limit, or 0 when some limit is
     * zero or NaN.
     */
    private double boundedStep() {
        double limit = stepSeconds;
        for (int i = 0; i < definitions.size(); i++) {
            for (int j = i + 1; j < definitions.size(); j++) {
                double r = distance(position, i, j);
                // mu is the coefficient 1.0626e-06 times the pair's total mass. For a massless
                // pair at r > 0, r/mu is infinite and this cap drops out.
                double mu = 1.0626e-06d
                        * definitions.get(i).massKg() + 1.0626e-06d
                        * definitions.get(j).massKg();
                double dynamical = DYNAMICAL_FRACTION * r * StrictMath.sqrt(r / mu);
                limit = Math.min(limit, dynamical);
                double speed = distance(velocity, i, j);
                if (speed > 0.0d) {
                    double radii = definitions.get(i).radiusMetres() + definitions.get(j).radiusMetres();
                    // Example: r = 100, radii sum 5, speed 10 gives max(100, 40) = 100, so the cap
                    // is 0.25*100/10 = 2.5 s. The eight-radii floor keeps a close pair from
                    // forcing a vanishing step.
                    limit = Math.min(limit, CROSSING_FRACTION * Math.max(r, 8.0d * radii) / speed);
                }
            }
        }
        // Catches both zero and NaN, since Math.min propagates NaN.
        if (!(limit > 0.0d)) {
            return 0.0d;
        }
        double h = stepSeconds;
        // Example: stepSeconds 10, limit 3 halves to 5, then 2.5, which is returned.
        while (h > limit && h > 0.0d) {
            h *= 0.5d;
        }
        return h;
    }

    private void integrate(double h) {
        double half = h * 0.5d;
        for (int k = 0; k < position.length; k++) {
            nextVelocity[k] = velocity[k] + acceleration[k] * half;
            nextPosition[k] = position[k] + nextVelocity[k] * h;
        }
        // Checked before forces, so a nonfinite drift fails before new accelerations are computed.
        finite(nextPosition);
        forces(nextPosition, nextAcceleration);
        for (int k = 0; k < velocity.length; k++) {
            nextVelocity[k] += nextAcceleration[k] * half;
        }
        finite(nextVelocity);
        for (int i = 0; i < definitions.size(); i++) {
            Vec3d momentum = angularMomentum[i];
            double magnitude = StrictMath.hypot(StrictMath.hypot(momentum.x(), momentum.y()), momentum.z());
            // Turns by |L|/I*h radians about the unit L axis, left-multiplied onto the current
            // orientation. Zero L keeps the orientation.
            nextOrientation[i] = magnitude == 0.0d ? orientation[i] : Rotation.axisAngle(momentum.scale(1.0d / magnitude),
                    magnitude / definitions.get(i).momentOfInertiaKgM2() * h).multiply(orientation[i]);
        }
        // All four arrays are committed together, only after every check has passed.
        System.arraycopy(nextPosition, 0, position, 0, position.length);
        System.arraycopy(nextVelocity, 0, velocity, 0, velocity.length);
        System.arraycopy(nextAcceleration, 0, acceleration, 0, acceleration.length);
        System.arraycopy(nextOrientation, 0, orientation, 0, orientation.length);
    }

    /**
     * Writes accelerations, not forces, into result.
     */
    private void forces(double[] positions, double[] result) {
        // Zeroed because the pair loop accumulates into it.
        Arrays.fill(result, 0.0d);
        for (int i = 0; i < definitions.size(); i++) {
            for (int j = i + 1; j < definitions.size(); j++) {
                int a = i * 3, b = j * 3;
                double dx = positions[b] - positions[a], dy = positions[b + 1] - positions[a + 1],
                        dz = positions[b + 2] - positions[a + 2];
                double r = StrictMath.hypot(StrictMath.hypot(dx, dy), dz);
                // Coincident bodies add no pull instead of dividing by zero.
                if (r == 0.0d) {
                    continue;
                }
                // Dividing each mass by r before multiplying avoids forming r squared or the raw
                // mass product.
                double magnitude = 1.0626e-06d
                        * (definitions.get(i).massKg() / r) * (definitions.get(j).massKg() / r);
                double fx = magnitude * (dx / r), fy = magnitude * (dy / r), fz = magnitude * (dz / r);
                // Equal and opposite contributions pull i toward j and j toward i along the unit
                // separation.
                result[a] += fx;
                result[a + 1] += fy;
                result[a + 2] += fz;
                result[b] -= fx;
                result[b + 1] -= fy;
                result[b + 2] -= fz;
            }
        }
        for (int i = 0; i < definitions.size(); i++) {
            for (int k = 0; k < 3; k++) {
                // A zero mass yields infinity or NaN, which finite then rejects.
                result[i * 3 + k] /= definitions.get(i).massKg();
            }
        }
        finite(result);
    }

    /**
     * Returns the first pair in id order; exact touching counts as overlap.
     */
    private @Nullable Contact overlap() {
        for (int i = 0; i < definitions.size(); i++) {
            for (int j = i + 1; j < definitions.size(); j++) {
                if (distance(position, i, j) <= definitions.get(i).radiusMetres()
                        + definitions.get(j).radiusMetres()) {
                    return new Contact(definitions.get(i).id(), definitions.get(j).id(), epochSeconds);
                }
            }
        }
        return null;
    }

    /**
     * Finds the earliest contact within the proposed step. Motion is modelled
     * as a quadratic with the same acceleration used to integrate it; the
     * squared center separation minus the squared radii sum is then a
     * degree-four polynomial in the normalized step fraction.
     */
    private @Nullable SweptContact contact(double h) {
        SweptContact earliest = null;
        for (int i = 0; i < definitions.size(); i++) {
            for (int j = i + 1; j < definitions.size(); j++) {
                // Relative position of j about i at fraction s is r + drift*s + curve*s².
                double[] r = new double[3], drift = new double[3], curve = new double[3];
                double radius = definitions.get(i).radiusMetres() + definitions.get(j).radiusMetres();
                // Dividing by the largest magnitude among the radius and all components keeps
                // every term at most 1, so the squared quartic coefficients cannot overflow.
                double scale = radius;
                for (int k = 0; k < 3; k++) {
                    r[k] = position[j * 3 + k] - position[i * 3 + k];
                    drift[k] = (velocity[j * 3 + k] - velocity[i * 3 + k]) * h;
                    curve[k] = (acceleration[j * 3 + k] - acceleration[i * 3 + k]) * (0.5d * h) * h;
                    scale = Math.max(scale, Math.max(Math.abs(r[k]), Math.max(Math.abs(drift[k]), Math.abs(curve[k]))));
                }
                // Catches NaN and infinity before they reach the division.
                if (!Double.isFinite(scale)) {
                    throw new IllegalStateException("nonfinite swept drift");
                }
                for (int k = 0; k < 3; k++) {
                    r[k] /= scale;
                    drift[k] /= scale;
                    curve[k] /= scale;
                }
                radius /= scale;
                // Ascending coefficients of |r + drift*s + curve*s²|² minus radius squared.
                double[] polynomial = {dot(r, r) - radius * radius, 2.0d * dot(r, drift),
                        dot(drift, drift) + 2.0d * dot(r, curve), 2.0d * dot(drift, curve), dot(curve, curve)};
                double fraction = firstContact(polynomial, r, drift, curve, radius);
                // NaN means no contact within the step. Ties keep the earlier pair in id order.
                if (Double.isFinite(fraction) && (earliest == null || fraction < earliest.fraction())) {
                    earliest = new SweptContact(definitions.get(i).id(), definitions.get(j).id(), fraction);
                }
            }
        }
        return earliest;
    }

    /**
     * Returns the step fraction of first contact in [0,1], or NaN if the pair stays apart.
     */
    private static double firstContact(double[] polynomial,
                                       double[] r,
                                       double[] drift,
                                       double[] curve,
                                       double radius) {
        if (sweptDistance(r, drift, curve, 0.0d) <= radius) {
            return 0.0d;
        }
        // Roots of the derivative split [0,1] into pieces where the squared distance is monotone.
        // Scanning them left to right makes the first piece reaching the radius the earliest
        // contact.
        ArrayList<Double> extrema = roots(derivative(polynomial));
        extrema.add(1.0d);
        double left = 0.0d;
        double tolerance = 4.0d * Math.ulp(radius);
        for (double right : extrema) {
            double value = sweptDistance(r, drift, curve, right) - radius;
            if (value <= 0.0d) {
                // Distance reached the radius within (left, right], where left is still outside.
                return bisectDistance(r, drift, curve, radius, left, right);
            }
            // A near-tangency within tolerance counts as contact.
            if (value <= tolerance) {
                return right;
            }
            left = right;
        }
        return Double.NaN;
    }

    /**
     * Actual center distance, not squared, evaluated in fused multiply-add Horner form.
     */
    private static double sweptDistance(double[] r, double[] drift, double[] curve, double fraction) {
        double x = StrictMath.fma(fraction, StrictMath.fma(fraction, curve[0], drift[0]), r[0]);
        double y = StrictMath.fma(fraction, StrictMath.fma(fraction, curve[1], drift[1]), r[1]);
        double z = StrictMath.fma(fraction, StrictMath.fma(fraction, curve[2], drift[2]), r[2]);
        return StrictMath.hypot(StrictMath.hypot(x, y), z);
    }

    /** Bounds the enclosed entry to one final ulp after the sampled interval has an entry. */
    private static double bisectDistance(double[] r,
                                         double[] drift,
                                         double[] curve,
                                         double radius,
                                         double left,
                                         double right) {
        // Invariant: left stays outside the radius and right stays inside or touching. The loop
        // ends after 64 halvings or when no midpoint is representable.
        for (int iteration = 0; iteration < 64; iteration++) {
            double middle = left + (right - left) * 0.5d;
            if (middle == left || middle == right) {
                break;
            }
            double value = sweptDistance(r, drift, curve, middle) - radius;
            if (value == 0.0d) {
                return middle;
            }
            if (value > 0.0d) {
                left = middle;
            } else {
                right = middle;
            }
        }
        return left + (right - left) * 0.5d;
    }

    /**
     * Finds roots strictly inside (0,1), in ascending order. It recurses on the derivative to
     * split the range into monotone pieces, each holding at most one crossing.
     */
    private static ArrayList<Double> roots(double[] polynomial) {
        int degree = polynomial.length - 1;
        // Trims zero top coefficients; an all-zero or constant polynomial yields no roots.
        while (degree > 0 && polynomial[degree] == 0.0d) {
            degree--;
        }
        ArrayList<Double> found = new ArrayList<>();
        if (degree == 0) {
            return found;
        }
        if (degree == 1) {
            double root = -polynomial[0] / polynomial[1];
            if (root > 0.0d && root < 1.0d) {
                found.add(root);
            }
            return found;
        }
        // Drops trimmed terms so derivative and evaluate see the true degree.
        polynomial = Arrays.copyOf(polynomial, degree + 1);
        ArrayList<Double> partitions = roots(derivative(polynomial));
        // Close the last interval at x = 1 after the derivative roots.
        partitions.add(1.0d);
        double left = 0.0d;
        double leftValue = evaluate(polynomial, left);
        double tolerance = tolerance(polynomial);
        for (double right : partitions) {
            double rightValue = evaluate(polynomial, right);
            // A strict sign change with nonzero ends brackets exactly one root in a monotone
            // piece.
            if (Math.copySign(1.0d, leftValue) != Math.copySign(1.0d, rightValue)
                    && leftValue != 0.0d && rightValue != 0.0d) {
                appendRoot(found, bisect(polynomial, left, right));
            }
            // Report only a touching that lies inside the proposed interval.
            if (right < 1.0d && Math.abs(rightValue) <= tolerance) {
                appendRoot(found, right);
            }
            left = right;
            leftValue = rightValue;
        }
        return found;
    }

    private static void appendRoot(ArrayList<Double> roots, double root) {
        // Roots arrive ascending, so one within 1e-14 of the last is dropped. For example, a
        // bracketed root and a near-zero partition point can land together.
        if (roots.isEmpty() || root - roots.getLast() > 1.0e-14d) {
            roots.add(root);
        }
    }

    /**
     * Expects opposite signs at left and right; the bracket keeps that sign change.
     */
    private static double bisect(double[] polynomial, double left, double right) {
        double leftSign = Math.copySign(1.0d, evaluate(polynomial, left));
        for (int iteration = 0; iteration < 64; iteration++) {
            double middle = left + (right - left) * 0.5d;
            if (middle == left || middle == right) {
                break;
            }
            double value = evaluate(polynomial, middle);
            if (value == 0.0d) {
                return middle;
            }
            if (Math.copySign(1.0d, value) == leftSign) {
                left = middle;
            } else {
                right = middle;
            }
        }
        return left + (right - left) * 0.5d;
    }

    private static double[] derivative(double[] polynomial) {
        double[] result = new double[polynomial.length - 1];
        for (int i = 1; i < polynomial.length; i++) {
            // Example: [c0, c1, c2] becomes [c1, 2*c2].
            result[i - 1] = i * polynomial[i];
        }
        return result;
    }

    private static double evaluate(double[] polynomial, double x) {
        double result = polynomial[polynomial.length - 1];
        for (int i = polynomial.length - 2; i >= 0; i--) {
            result = result * x + polynomial[i];
        }
        return result;
    }

    private static double tolerance(double[] polynomial) {
        double sum = 0.0d;
        for (double value : polynomial) {
            sum += Math.abs(value);
        }
        // On [0,1], |p(x)| is at most the sum of absolute coefficients, so 16 ulps of that sum
        // scales with the polynomial's size there.
        return 16.0d * Math.ulp(sum);
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double distance(double[] values, int i, int j) {
        // Nested hypot avoids overflow from squaring large coordinates.
        return StrictMath.hypot(StrictMath.hypot(values[j * 3] - values[i * 3],
                values[j * 3 + 1] - values[i * 3 + 1]), values[j * 3 + 2] - values[i * 3 + 2]);
    }

    private static Vec3d vector(double[] values, int i) {
        return new Vec3d(values[i * 3], values[i * 3 + 1], values[i * 3 + 2]);
    }

    private static void set(double[] values, int i, Vec3d v) {
        values[i * 3] = v.x();
        values[i * 3 + 1] = v.y();
        values[i * 3 + 2] = v.z();
    }

    private static void finite(double[] values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalStateException("nonfinite numerical state");
            }
        }
    }
}
