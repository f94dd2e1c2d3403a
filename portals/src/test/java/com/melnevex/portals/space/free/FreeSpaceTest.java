/*
 * Checks the conversion between system coordinates and level coordinates. Positions are divided by
 * a scale; the system's z becomes the level's y, and its y becomes the negated level z. Converting
 * there and back should give the exact same point.
 */
package com.melnevex.portals.space.free;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.core.space.orbit.Vec3d;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Free space's frame: system metres on the ecliptic against level blocks with y up. */
class FreeSpaceTest {
    @Test
    void theEclipticsZIsTheLevelsHeightAndItsYTheLevelsMinusZ() {
        // With scale 1000, (2000, 4000, 6000) becomes x 2, y 6 and z -4.
        Vec3 level = FreeSpace.toLevel(new Vec3d(2_000.0, 4_000.0, 6_000.0), 1_000.0);
        assertEquals(2.0, level.x, 1e-12);
        assertEquals(6.0, level.y, 1e-12);
        assertEquals(-4.0, level.z, 1e-12);
        // Directions only swap axes, with no scale: (1, 2, 3) becomes (1, 3, -2).
        Vec3 direction = FreeSpace.axesToLevel(new Vec3d(1.0, 2.0, 3.0));
        assertEquals(new Vec3(1.0, 3.0, -2.0), direction);
    }

    @Test
    void levelCoordinatesGoBackToTheSamePointInTheSystem() {
        Vec3d point = new Vec3d(1.5e11, -3.25e10, 7.0e9);
        Vec3 level = FreeSpace.toLevel(point, 65_536.0);
        // Vec3d equality is tested without tolerance here, so the round trip must be exact even at
        // 1.5e11 with scale 65536.
        assertEquals(point, FreeSpace.toSystem(level.x, level.y, level.z, 65_536.0));
        Vec3 axes = FreeSpace.axesToLevel(point);
        assertEquals(point, FreeSpace.axesToSystem(axes.x, axes.y, axes.z));
    }
}
