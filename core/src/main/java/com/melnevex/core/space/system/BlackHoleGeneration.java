package com.melnevex.core.space.system;

import com.melnevex.core.space.OrbitElements;

import java.util.ArrayList;

/** Black-hole stage: some systems carry a separate stellar-mass black hole whose horizon is sized
 *  from the saved Earth radius scale. Its warning and tidal annuli are stored beside the body. */
final class BlackHoleGeneration {

    private static final int STAGE = 15;

    private BlackHoleGeneration() {}

    static StarSystem add(StarSystem system, SystemScale scale, boolean guaranteed) {
        // Slot 0 of this stage's stream, so the draws here do not shift when other stages change
        // order.
        final var dice = Dice.of(system.seed(), STAGE, 0);
        // About one system in four carries a black hole; a guaranteed system always does.
        if (!guaranteed && dice.between(0, 3) != 0) return system;

        // Half an Earth radius in blocks, held between 16 and 4096.
        final double horizon = Math.clamp(scale.earthRadiusBlocks() * 0.5, 16, 4096);
        final var policy = BlackHoleProfile.scaled(horizon);
        // Starts at ten AU or eight primary radii, so an empty system still gets a distance.
        double extent = Math.max(system.blocksPerAu() * 10, system.primary().radiusBlocks() * 8);
        for (var star : system.stars())
            if (star.orbit() != null)
                extent = Math.max(extent, star.orbit().semiMajorAxis()
                        * (1 + star.orbit().eccentricity()) + star.radiusBlocks());
        for (var body : system.bodies()) {
            // Only direct star children set the outer bound; their moons and rings ride along.
            if (system.star(body.parentId()).isEmpty()) continue;
            // Apoapsis plus the body's radius, the farthest it reaches.
            double edge = body.orbit().semiMajorAxis() * (1 + body.orbit().eccentricity())
                    + body.radiusBlocks();
            // A moon's apoapsis is added to its planet's, taking the worst case where both reach
            // out on the same side.
            for (var moon : system.children(body.id()))
                edge = Math.max(edge, body.orbit().semiMajorAxis()
                        * (1 + body.orbit().eccentricity()) + moon.orbit().semiMajorAxis()
                        * (1 + moon.orbit().eccentricity()) + moon.radiusBlocks());
            if (body.ring() != null) edge = Math.max(edge, body.ring().outerBlocks());
            extent = Math.max(extent, edge);
        }
        // Far enough out that the warning radius stays clear of the system's outer bound.
        final double distance = Math.max(extent * 32,
                extent + policy.warningMetres() * 4);

        final double massSuns = dice.uniform(2.5, 7.0);
        final var physical = new Physical(scale.sunMassKg() * massSuns,
                333000.0 * massSuns, horizon, horizon / scale.earthRadiusBlocks());
        final var orbit = new OrbitElements(distance, 0.02, dice.uniform(-0.12, 0.12),
                dice.uniform(0, Math.PI * 2), dice.uniform(0, Math.PI * 2),
                dice.uniform(0, Math.PI * 2), 0);
        final var spin = new Spin(24_000, 0.15, dice.uniform(0, Math.PI * 2),
                0, Spin.Lock.FREE);
        final var surface = new Surface(AirKind.NONE, 0, 0.00, 2.7, 2.7, 0.00, false, 0);
        // The surface is vacuum with no life, as the body check demands of a black hole.
        final var body = new Body("black-hole-1", system.catalogue() + " X",
                system.catalogue() + " X", BodyKind.BLACK_HOLE, system.primary().id(),
                orbit, physical, spin, surface, null, null, policy);
        final var bodies = new ArrayList<Body>(system.bodies());
        bodies.add(body);
        // Returns a new system; the input and its body list are left untouched.
        return new StarSystem(system.generatorVersion(), system.worldSeed(), system.index(),
                system.seed(), system.name(), system.catalogue(), system.blocksPerAu(),
                system.stars(), bodies, system.homeId());
    }
}
