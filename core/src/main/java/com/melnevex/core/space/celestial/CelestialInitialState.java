/*
 * Builds the starting state of an N-body simulation from a star system. `definitions` turns every
 * star and every non-belt body into a BodyDefinition, sorted by id. `initialize` links the
 * definitions into a parent tree and checks it. `prepare` gives each node the total mass of its
 * subtree, and `place` walks the tree placing bodies from Kepler orbits evaluated at the epoch
 * tick. Each subtree's barycentre lands where its parent's orbit puts it, and the result is handed
 * to ManyBodySimulation.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.SpaceUnits;
import com.melnevex.core.space.orbit.KeplerOrbit;
import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.AirKind;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Spin;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.StellarLanding;
import com.melnevex.core.space.system.SurfacePalette;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CelestialInitialState {
    private CelestialInitialState() {}

    /**
     * Stars are added first and bodies after, but the final sort by id makes the output
     * independent of that insertion order.
     */
    public static List<BodyDefinition> definitions(StarSystem system) {
        List<BodyDefinition> out = new ArrayList<>();
        for (Star star : system.stars()) {
            StellarLanding policy = star.stellarLanding();
            // Companion stars take the primary as parent; the primary gets "" and so becomes the
            // root in `initialize`. Inertia is 0.4·m·r², the uniform solid-sphere formula, using
            // radiusBlocks. A star without a stellar-landing policy gets no spin, a null layout
            // and LEGACY_TERRAN for both profile and environment.
            BodyDefinition definition = new BodyDefinition(star.id(),
                    star.companion() ? system.primary().id() : "", BodyDefinition.Role.STAR,
                    star.massKg(), star.radiusBlocks(), 0.4 * star.massKg() * star.radiusBlocks() * star.radiusBlocks(),
                    Map.of("stellar_gas", 1.0), null, null, star.orbit(), policy == null ? null : policy.spin(),
                    policy == null ? SurfaceProfile.LEGACY_TERRAN : SurfaceProfile.STELLAR_PHOTOSPHERE,
                    policy == null ? null : policy.layout(),
                    policy == null ? EnvironmentProfile.LEGACY_TERRAN : policy.environment(),
                    policy);
            out.add(definition);
        }
        for (Body body : system.bodies()) {
            // Belts produce no body in the simulation.
            if (body.kind() == BodyKind.BELT) continue;
            // Any body whose parent is a star is a PLANET. A body whose parent is not a star, such
            // as one orbiting a planet, is a MOON, unless it is a black hole.
            BodyDefinition.Role role = body.kind() == BodyKind.BLACK_HOLE ? BodyDefinition.Role.BLACK_HOLE
                    : system.star(body.parentId()).isPresent() ? BodyDefinition.Role.PLANET : BodyDefinition.Role.MOON;
            BodyDefinition definition = new BodyDefinition(body.id(), body.parentId(), role,
                    body.massKg(), body.radiusBlocks(), 0.4 * body.massKg() * body.radiusBlocks() * body.radiusBlocks(),
                    Map.of(body.kind().name().toLowerCase(Locale.ROOT), 1.0), body.surface(), body.landing(),
                    body.orbit(), body.spin());
            // Black holes get airless regolith, a null layout and a vacuum environment whose
            // temperature is floored at 1.0 K, so a mean of 0.3 K gives 1.0.
            if (body.kind() == BodyKind.BLACK_HOLE) {
                definition = definition.withEnvironment(SurfaceProfile.AIRLESS_REGOLITH, null,
                        EnvironmentProfile.vacuum(Math.max(1.0, body.surface().meanSurfaceK())));
            } else if (body.landing() != null && body.landing().palette() == SurfacePalette.BARREN
                    && body.surface().air() == AirKind.NONE && body.surface().pressureAtm() == 0.0
                    && body.surface().water() == 0.0 && !body.surface().life()) {
                // Only landable bodies that are barren, without air, pressure, water or life get
                // the TALL layout together with the vacuum environment.
                definition = definition.withEnvironment(SurfaceProfile.AIRLESS_REGOLITH,
                        SurfaceLayout.TALL,
                        EnvironmentProfile.vacuum(Math.max(1.0, body.surface().meanSurfaceK())));
            }
            out.add(definition);
        }
        return out.stream().sorted(Comparator.comparing(BodyDefinition::id)).toList();
    }

    /**
     * The order matters: first index ids, then link parents, then check for a single root, then
     * compute subtree masses, and only then place bodies. `place` needs every node's subtree mass.
     */
    public static SystemSnapshot initialize(List<BodyDefinition> definitions, double epochSeconds,
                                            double stepSeconds) {
        Map<String, Node> nodes = new HashMap<>();
        for (BodyDefinition definition : definitions) {
            // A repeated id is rejected. Otherwise it would silently replace the earlier node.
            if (nodes.put(definition.id(), new Node(definition)) != null) {
                throw new IllegalArgumentException("duplicate body");
            }
        }
        List<Node> roots = new ArrayList<>();
        for (Node node : nodes.values()) {
            // An empty parent id marks the root. Every other node must name a parent that exists
            // and must carry an initial orbit, because `place` evaluates it.
            if (node.definition.parentId().isEmpty()) {
                roots.add(node);
                continue;
            }
            Node parent = nodes.get(node.definition.parentId());
            if (parent == null) throw new IllegalArgumentException("missing initial parent");
            if (node.definition.initialOrbit() == null) {
                throw new IllegalArgumentException("child needs initial orbit");
            }
            parent.children.add(node);
        }
        // Exactly one root is allowed, so two stars that both have "" as parent are rejected.
        if (roots.size() != 1) throw new IllegalArgumentException("one initial hierarchy root required");
        Set<String> visited = new HashSet<>();
        Node root = roots.getFirst();
        prepare(root, new HashSet<>(), visited);
        // Nodes that cannot be reached from the root, such as bodies that name each other as
        // parents, are never visited, so the count differs.
        if (visited.size() != nodes.size()) {
            throw new IllegalArgumentException("disconnected or cyclic initial hierarchy");
        }
        List<SystemSnapshot.BodyState> states = new ArrayList<>();
        // The tick is the epoch in ticks at 20 per second, so an epoch of 3.0 s evaluates the
        // orbits at tick 60. The root's subtree barycentre is placed at rest at the origin.
        place(root, Vec3d.ZERO, Vec3d.ZERO, epochSeconds * 20.0, states);
        return new ManyBodySimulation(definitions, new SystemSnapshot(epochSeconds, stepSeconds, 0L, states)).snapshot();
    }

    private static void prepare(Node node, Set<String> visiting, Set<String> visited) {
        String id = node.definition.id();
        if (!visiting.add(id)) throw new IllegalArgumentException("cyclic initial hierarchy");
        // Children are sorted by id so that traversal, and therefore the floating-point summation
        // order, is deterministic.
        node.children.sort(Comparator.comparing(n -> n.definition.id()));
        // A node's mass ends up as its own mass plus the subtree masses of all its children,
        // summed after the recursion.
        node.mass = node.definition.massKg();
        for (Node child : node.children) {
            prepare(child, visiting, visited);
            node.mass += child.mass;
        }
        if (!Double.isFinite(node.mass)) throw new IllegalArgumentException("hierarchy mass overflow");
        visiting.remove(id);
        visited.add(id);
    }

    private static void place(Node node, Vec3d centre, Vec3d centreVelocity, double tick,
                              List<SystemSnapshot.BodyState> out) {
        Map<Node, Vec3d> relative = new HashMap<>();
        Map<Node, Vec3d> velocities = new HashMap<>();
        // Children are ordered inner-first by semi-major axis, with id breaking ties. An enclosed
        // companion has an apoapsis below the child's axis, which for non-negative eccentricity
        // puts it earlier in this order, so its entries in `relative` and `velocities` already
        // exist.
        List<Node> radialOrder = node.children.stream()
                .sorted(Comparator.comparingDouble((Node n) -> n.definition.initialOrbit().semiMajorAxis())
                        .thenComparing(n -> n.definition.id())).toList();
        for (Node child : radialOrder) {
            // The central mass is the parent plus any enclosed stellar companions, and the focus
            // is their barycentre relative to the parent. For example, parent 3 and companion 1 at
            // (4,0,0) give a central mass of 4 and a focus of (1,0,0).
            double parentMass = node.definition.massKg();
            for (Node companion : node.children) if (enclosed(companion, child)) parentMass += companion.mass;
            Vec3d focus = Vec3d.ZERO;
            Vec3d focusVelocity = Vec3d.ZERO;
            for (Node companion : node.children) {
                if (enclosed(companion, child)) {
                    focus = focus.addScaled(relative.get(companion), companion.mass / parentMass);
                    focusVelocity = focusVelocity.addScaled(velocities.get(companion), companion.mass / parentMass);
                }
            }
            // The gravitational parameter uses the central mass plus the child's whole subtree
            // mass.
            KeplerOrbit orbit = new KeplerOrbit(child.definition.initialOrbit(), SpaceUnits.mu(parentMass + child.mass));
            // The orbit is evaluated at a tick; its per-tick velocity is scaled to per-second (20 ticks per second).
            relative.put(child, orbit.position(tick).add(focus));
            velocities.put(child, orbit.velocity(tick)
                    .scale(20.0).add(focusVelocity));
        }
        // Shifting the parent by −Σ(mᵢ/M)·rᵢ, where M is the node's subtree mass, puts the
        // subtree's barycentre exactly at `centre`, and does the same for its velocity.
        Vec3d offset = Vec3d.ZERO;
        Vec3d velocityOffset = Vec3d.ZERO;
        for (Node child : node.children) {
            offset = offset.addScaled(relative.get(child), -child.mass / node.mass);
            velocityOffset = velocityOffset.addScaled(velocities.get(child), -child.mass / node.mass);
        }
        Vec3d position = centre.add(offset);
        Vec3d velocity = centreVelocity.add(velocityOffset);
        Spin spin = node.definition.initialSpin();
        Rotation orientation = Rotation.IDENTITY;
        Vec3d momentum = Vec3d.ZERO;
        if (spin != null) {
            double tilt = spin.axialTilt();
            double longitude = spin.axisLongitude();
            // The axis is a unit vector with tilt as its polar angle from +z and longitude as its
            // azimuth. The tilt rotation's hinge (−sin L, cos L, 0) is horizontal and
            // perpendicular to the axis's horizontal direction.
            Vec3d axis = new Vec3d(StrictMath.sin(tilt) * StrictMath.cos(longitude),
                    StrictMath.sin(tilt) * StrictMath.sin(longitude), StrictMath.cos(tilt));
            Rotation tiltRotation = Rotation.axisAngle(new Vec3d(-StrictMath.sin(longitude),
                    StrictMath.cos(longitude), 0.0), tilt);
            // One full turn per rotation period, in radians per second (20 ticks per second).
            double angularSpeed = 125.66370614359172 / spin.rotationTicks();
            // The spin angle is the phase plus elapsed seconds times angular speed. For a rotation
            // of 24000 ticks the speed is about 0.00524 rad/s, and tick 60 adds 3 s of that.
            orientation = Rotation.axisAngle(axis, spin.rotationPhase() + (tick / 20.0) * angularSpeed)
                    .multiply(tiltRotation);
            // Angular momentum is I·ω along the spin axis. Bodies without spin keep the identity
            // orientation and zero momentum.
            momentum = axis.scale(node.definition.momentOfInertiaKgM2() * angularSpeed);
        }
        // Acceleration starts at zero here; this method does not compute it.
        out.add(new SystemSnapshot.BodyState(node.definition.id(), position, velocity, Vec3d.ZERO,
                orientation, momentum));
        for (Node child : node.children) {
            // Each child's subtree is centred at the parent body plus the child's orbital offset,
            // and its velocity is built up the same way.
            place(child, position.add(relative.get(child)), velocity.add(velocities.get(child)), tick, out);
        }
    }

    /**
     * A companion counts as enclosed only if it is a different sibling, is a star or black hole,
     * and has an apoapsis a(1+e) below the child's semi-major axis. For example, a = 1 and e = 0.5
     * give 1.5, which encloses a child at a = 2 but not one at a = 1.4.
     */
    private static boolean enclosed(Node companion, Node child) {
        return companion != child
                && (companion.definition.role() == BodyDefinition.Role.STAR
                || companion.definition.role() == BodyDefinition.Role.BLACK_HOLE)
                && companion.definition.initialOrbit().semiMajorAxis()
                * (1.0 + companion.definition.initialOrbit().eccentricity())
                < child.definition.initialOrbit().semiMajorAxis();
    }

    private static final class Node {
        final BodyDefinition definition;
        final List<Node> children = new ArrayList<>();
        /**
         * The subtree total filled in by `prepare`; it is zero until then.
         */
        double mass;
        Node(BodyDefinition definition) { this.definition = definition; }
    }
}
