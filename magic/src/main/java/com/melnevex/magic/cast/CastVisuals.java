/*
 * Static helpers that send dust particles from a server level for a cast's visuals, each colour
 * turned into dust options by dust.
 */
package com.melnevex.magic.cast;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** The particles a cast shows: a puff of colour, a beam, a ring. */
public final class CastVisuals {

    /** Coloured dust in {@code rgb} (any alpha bits ignored). */
    public static DustParticleOptions dust(int rgb) {
        // Masking keeps only the low 24 bits, and the particle scale is always 1.
        return new DustParticleOptions(rgb & 0xFFFFFF, 1.0f);
    }

    /** A line of dust from {@code from} to {@code to}, two puffs a block. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, int rgb) {
        Vec3 d = to.subtract(from);
        // Two puffs per block, rounded up, with at least one segment; the loop runs n + 1 times so
        // both ends get a puff, so a 3-block beam gives n = 6 and 7 puffs, and a zero-length one
        // gives two puffs at the same point.
        int n = Math.max(1, (int) Math.ceil(d.length() * 2));
        DustParticleOptions dust = dust(rgb);
        for (int i = 0; i <= n; i++) {
            Vec3 at = from.add(d.scale(i / (double) n));
            level.sendParticles(dust, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /** A flat ring of dust of {@code radius} about {@code centre}. */
    public static void ring(ServerLevel level, Vec3 centre, double radius, int rgb) {
        // About two puffs per block of circumference and never fewer than 8, so radius 2 gives
        // ceil(25.13) = 26 puffs; each sits 0.2 above the centre's height.
        int n = Math.max(8, (int) Math.ceil(2 * Math.PI * radius * 2));
        DustParticleOptions dust = dust(rgb);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            level.sendParticles(dust, centre.x + radius * Math.cos(a), centre.y + 0.2,
                    centre.z + radius * Math.sin(a), 1, 0, 0, 0, 0);
        }
    }

    private CastVisuals() {
    }
}
