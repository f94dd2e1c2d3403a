package com.melnevex.core.space.system;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.SurfaceLayout;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adds explorable stellar atmospheres to stars that lack one, without
 * changing any other draw for an existing star. Each star's stream is keyed
 * by its index in the star list.
 */
final class StellarLandingGeneration {
    /**
     * Stage number in the dice key; it must stay apart from other stages so these draws do not
     * alter theirs.
     */
    private static final int STAGE = 16;
    private static final double HYDROGEN = 0.92;
    private static final double HELIUM = 0.08;
    private static final double MOLAR_MASS_KG = 0.00217496;

    private StellarLandingGeneration() {}

    static StarSystem add(StarSystem system) {
        ArrayList<Star> stars = new ArrayList<>(system.stars().size());
        boolean changed = false;
        for (int index = 0; index < system.stars().size(); index++) {
            Star star = system.stars().get(index);
            // Stars that already have a landing keep it untouched and draw nothing, so reruns give
            // the same result.
            if (star.stellarLanding() != null) {
                stars.add(star);
                continue;
            }
            // Keyed by list index, so reordering stars changes every draw that follows.
            Dice dice = Dice.of(system.seed(), STAGE, index);
            // The seed is drawn before the two angles; changing this order changes all three
            // values.
            long seed = dice.nextLong();
            // Fixed rotation period and tilt; only the orientation is random.
            Spin spin = new Spin(600_000.0, 0.126, dice.angle(), dice.angle(), Spin.Lock.FREE);
            EnvironmentProfile environment = new EnvironmentProfile(
                    10_000.0, 5_000.0, star.temperatureK(), 0.0, MOLAR_MASS_KG,
                    Map.of("hydrogen", HYDROGEN, "helium", HELIUM));
            // 4096 blocks is 256 chunks per axis, within the 64 to 1024 limit.
            StellarLanding landing = new StellarLanding(
                    4096, 4096, 63, SurfaceLayout.COMPACT, seed, spin, environment);
            stars.add(star.withStellarLanding(landing));
            changed = true;
        }
        // Returns the same instance when nothing was added, so callers can test with ==.
        return changed ? new StarSystem(
                system.generatorVersion(),
                system.worldSeed(),
                system.index(),
                system.seed(),
                system.name(),
                system.catalogue(),
                system.blocksPerAu(),
                stars,
                system.bodies(),
                system.homeId()) : system;
    }
}
