package com.melnevex.tech.pressure;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Every hull controller the server knows about, per dimension, and the air intake questions asked of
 * them. {@link Zone} is the {@link EnvironmentModifier} a controller posts for the room it holds.
 */
public final class PressureZones {
    /**
     * Each dimension's set is concurrent, so callers iterating the set returned by in() may see
     * adds and removes while they read.
     */
    private static final Map<ResourceKey<Level>, Set<HullControllerBlockEntity>> CONTROLLERS = new ConcurrentHashMap<>();

    private static boolean installed;

    private PressureZones() {}

    /** Clears the registry when the server stops. */
    static synchronized void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> clear());
    }

    static void add(HullControllerBlockEntity controller) {
        // A controller without a level has no dimension, so it is neither added nor removed.
        if (controller.getLevel() == null) return;
        CONTROLLERS.computeIfAbsent(controller.getLevel().dimension(), key -> ConcurrentHashMap.newKeySet())
                .add(controller);
    }

    static void remove(HullControllerBlockEntity controller) {
        if (controller.getLevel() == null) return;
        Set<HullControllerBlockEntity> set = CONTROLLERS.get(controller.getLevel().dimension());
        if (set != null) set.remove(controller);
    }

    /** A block changed: every controller watching that position is marked for a rescan. */
    static void hullChanged(ServerLevel level, BlockPos pos) {
        Set<HullControllerBlockEntity> set = CONTROLLERS.get(level.dimension());
        if (set == null) return;
        for (HullControllerBlockEntity controller : set) {
            // The level is compared by identity and removed controllers are skipped, because a set
            // can still hold stale entries.
            if (controller.getLevel() == level && !controller.isRemoved() && controller.watches(pos)) {
                controller.markDirty();
            }
        }
    }

    /** The pressure rooms the server knows about in one level. */
    public static Set<HullControllerBlockEntity> in(Level level) {
        Set<HullControllerBlockEntity> set = CONTROLLERS.get(level.dimension());
        return set == null ? Set.of() : set;
    }

    /** May people and lungs use this reading as ordinary air? */
    public static boolean airCompatible(Reading reading) {
        return reading.medium() == Reading.Medium.AIR
                && Double.isFinite(reading.pressureKpa()) && reading.pressureKpa() > 0
                && reading.gas().equals(com.melnevex.core.environment.GasMix.AIR)
                && Math.abs(reading.oxygenKpa() / reading.pressureKpa() - 0.2095) <= 1.0e-6;
    }

    /** The sealed, holding room containing this point; the lowest controller position wins. */
    public static Optional<HullControllerBlockEntity> intakeRoom(Level level, BlockPos point) {
        return in(level).stream()
                .filter(c -> c.getLevel() == level && !c.isRemoved() && c.holding()
                        && c.space() != null && c.space().sealed() && c.space().contains(point))
                .min(Comparator.comparingLong(c -> c.getBlockPos().asLong()));
    }

    /** Intake air pressure in atm at this point, or 0 if no ordinary air can be drawn there. */
    public static double intakeAirAtm(Level level, BlockPos point) {
        Optional<HullControllerBlockEntity> room = intakeRoom(level, point);
        if (room.isPresent()) {
            HullControllerBlockEntity source = room.get();
            // Inside a sealed room the room alone decides, and outside air is never consulted,
            // even when the room supplies no ordinary air.
            return source.suppliesOrdinaryAir()
                    && Double.isFinite(source.insideAtm()) && source.insideAtm() > 0
                    ? source.insideAtm() : 0;
        }
        // Unloaded positions give 0 without reading the environment.
        if (!level.isLoaded(point) || Environment.medium(level, point) != Reading.Medium.AIR) return 0;

        Reading reading = Environment.read(level, point);
        if (!airCompatible(reading)) return 0;
        EnvironmentProfile profile = PlanetFacts.environmentOf(level);
        if (profile.vacuum() || Math.abs(profile.oxygenFraction() - 0.2095) > 1.0e-6) return 0;
        // Any gas other than oxygen and nitrogen with a positive fraction rules out open air, even
        // when the oxygen fraction matches.
        boolean otherGases = profile.moleFractions().entrySet().stream().anyMatch(entry -> entry.getValue() > 0
                && !entry.getKey().equals("oxygen") && !entry.getKey().equals("nitrogen"));
        if (otherGases) return 0;
        // Open air supplies only where the planet reports pressure at this height above sea level.
        int sea = PlanetFacts.surfaceOf(level) == null
                ? Environment.facts(level, point.getX(), point.getZ()).seaLevel() : level.getSeaLevel();
        // The height passed is relative to that sea level; a planet reporting no pressure at that
        // height gives 0.
        return PlanetFacts.pressureAtm(level, point.getY() - sea) > 0 ? reading.pressureAtm() : 0;
    }

    /** Draws intake air from the room at this point, or from open air; returns the litres granted. */
    public static double takeAir(ServerLevel level, BlockPos point, double requestedSurfaceL) {
        if (!Double.isFinite(requestedSurfaceL) || requestedSurfaceL <= 0) return 0;
        // This rechecks intakeAirAtm before drawing, so any point that would read 0 grants
        // nothing.
        if (intakeAirAtm(level, point) <= 0) return 0;
        Optional<HullControllerBlockEntity> room = intakeRoom(level, point);
        // Open air grants the full request; a room grants whatever its controller allows.
        return room.isPresent() ? room.get().takeIntakeAir(requestedSurfaceL) : requestedSurfaceL;
    }

    private static void clear() {
        // Every zone is released before the map is emptied, so no controller keeps a zone posted
        // into the next server run.
        for (Set<HullControllerBlockEntity> set : CONTROLLERS.values()) {
            for (HullControllerBlockEntity controller : set) controller.releaseZone();
        }
        CONTROLLERS.clear();
    }

    /** The room a controller holds, applying its rule to readings inside the room's bounding box. */
    public static final class Zone implements EnvironmentModifier {
        private final ResourceKey<Level> dimension;
        private final HullScan.Result space;
        private final EnvironmentModifier.Reach reach;

        /**
         * Volatile so that a rule swapped by rule() reaches readers on other threads without
         * locking; the other fields are final.
         */
        private volatile UnaryOperator<Reading> rule;

        Zone(ResourceKey<Level> dimension, HullScan.Result space, UnaryOperator<Reading> rule) {
            this.dimension = dimension;
            this.space = space;
            this.rule = rule;
            // The reach is the box around the scan bounds and can be larger than the room; modify
            // still checks space.contains to restrict the rule to the room.
            this.reach = EnvironmentModifier.Reach.box(dimension, AABB.encapsulatingFullBlocks(space.min(), space.max()));
        }

        void rule(UnaryOperator<Reading> rule) {
            this.rule = rule;
        }

        public HullScan.Result space() {
            return space;
        }

        @Override
        public Reading modify(Level level, BlockPos pos, Reading reading) {
            // Readings from other dimensions or outside the room pass through unchanged.
            if (!level.dimension().equals(dimension) || !space.contains(pos)) return reading;
            return rule.apply(reading);
        }

        @Override
        public EnvironmentModifier.Source source() {
            return EnvironmentModifier.Source.TECH;
        }

        @Override
        public EnvironmentModifier.Reach reach() {
            return reach;
        }
    }
}
