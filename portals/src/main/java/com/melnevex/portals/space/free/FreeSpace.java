package com.melnevex.portals.space.free;

import com.melnevex.core.space.orbit.Vec3d;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FreeSpace {

    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("melnevex_portals", "space"));

    /** The largest distance from the origin, in blocks, that the scale is chosen to fit the system into. */
    public static final double MAX_EXTENT = 20_000_000.0;

    private FreeSpace() {
    }

    /** Metres per block: the smallest power of two that fits the farthest apoapsis of the primary's bodies and of
     * the stars, with a quarter to spare. */
    public static double scale(StarSystem system) {
        // Only bodies orbiting the primary directly count; moons and bodies of other stars are
        // left to the stars' orbits below.
        double farthest = 0.0;
        for (Body b : system.bodies()) if (b.parentId().equals(system.primary().id())) farthest = Math.max(farthest, apoapsis(b.orbit().semiMajorAxis(), b.orbit().eccentricity()));
        // A star with no orbit sits at the origin and adds no extent.
        for (Star s : system.stars()) if (s.orbit() != null) farthest = Math.max(farthest, apoapsis(s.orbit().semiMajorAxis(), s.orbit().eccentricity()));
        double scale = 1.0;
        while (farthest * 1.25 / scale > MAX_EXTENT) scale *= 2.0;
        return scale;
    }

    /** System units (metres, ecliptic) to free-space level coordinates (blocks, y up). The ecliptic's z becomes the
     * level's y and its y the level's -z. */
    public static Vec3 toLevel(Vec3d system, double scale) {
        return new Vec3(system.x() / scale, system.z() / scale, -system.y() / scale);
    }

    /**
     * Inverse of toLevel: level y goes back to ecliptic z and level z to -y, so
     * toSystem(toLevel(v)) returns v.
     */
    public static Vec3d toSystem(double x, double y, double z, double scale) {
        return new Vec3d(x * scale, -z * scale, y * scale);
    }

    /** A direction keeps its length, so it goes through the same axis swap as {@link #toLevel} with no scale. */
    public static Vec3 axesToLevel(Vec3d v) {
        return new Vec3(v.x(), v.z(), -v.y());
    }

    /**
     * Inverse of axesToLevel, with no scale.
     */
    public static Vec3d axesToSystem(double x, double y, double z) {
        return new Vec3d(x, -z, y);
    }

    public static boolean is(Level level) {
        // Identity comparison works because resource keys are interned, so LEVEL is the same
        // instance the level reports.
        return level.dimension() == LEVEL;
    }

    /**
     * Apoapsis as a(1 + e); for example a = 1.0e11 and e = 0.2 give 1.2e11.
     */
    private static double apoapsis(double a, double e) {
        return a * (1.0 + e);
    }
}
