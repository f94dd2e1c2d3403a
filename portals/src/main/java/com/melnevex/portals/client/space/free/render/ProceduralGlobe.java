package com.melnevex.portals.client.space.free.render;

import com.melnevex.core.space.celestial.SurfaceProfile;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.LandingProfile;
import com.melnevex.portals.client.space.globe.GlobeImage;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.space.PlanetFrame;

import java.util.Arrays;

/**
 * A painted equirectangular globe image for a body: colour, water coverage and relief, generated
 * from noise seeded by the system and the body ID.
 */
public final class ProceduralGlobe {

    /** Width in texels. */
    public static final int WIDTH = 256;

    /** Surface relief, as a share of the radius — rock, then ice. */
    static final double ROCK_RELIEF = 0.03;

    static final double ICE_RELIEF = 0.01;

    static final int SEA = 0x1D3A6E;

    static final int LIFE = 0x4E6A35;

    static final int CAP = 0xF2F4F7;

    private ProceduralGlobe() {}

    /** Per-body detail seed: independent of orbital phase and of the list's order. */
    public static long seed(long systemSeed, Body body) {
        // The golden-ratio multiply spreads nearby system seeds apart before the body ID hash is
        // added.
        return mix(systemSeed * 0x9E3779B97F4A7C15L + body.id().hashCode());
    }

    /** The texture for {@code body}, seeded from the system and the body ID. */
    public static GlobeImage of(Body body, long systemSeed, PlanetFrame frame) {
        return of(body, systemSeed, frame, SurfaceProfile.LEGACY_TERRAN);
    }

    /** {@link SurfaceProfile} overload: an airless profile gets a mottled regolith surface instead of
     * seas or bands. */
    public static GlobeImage of(Body body, long systemSeed, PlanetFrame frame,
                                SurfaceProfile surface) {
        int width = WIDTH;
        // Height follows the frame's aspect, clamped to 8..256 texels.
        int height = Math.clamp(Math.round((double) width * frame.blocksZ() / frame.blocksX()), 8, WIDTH);
        // Blocks per texel, at least 1 so small frames never yield a zero cell.
        int cell = (int) Math.max(1, Math.round((double) frame.blocksX() / width));
        int count = width * height;
        float[] r = new float[count];
        float[] g = new float[count];
        float[] b = new float[count];
        float[] a = new float[count];
        float[] top = new float[count];
        long seed = seed(systemSeed, body);
        BodyKind kind = body.kind();
        int base = body.colourRgb();

        // An airless profile overrides the body kind, so even an ocean body gets regolith here.
        if (surface.airless()) {
            mottled(seed, PlanetBiome.AIRLESS_REGOLITH.mapColor, 0.03, frame.radius(),
                    width, height, r, g, b, top);
        } else if (kind.giant() || kind == BodyKind.HOTHOUSE) {
            bands(seed, base, kind == BodyKind.HOTHOUSE, width, height, r, g, b);
        } else if (kind == BodyKind.OCEAN || kind == BodyKind.ROCKY) {
            seas(seed, body, frame, width, height, r, g, b, a, top);
        } else {
            mottled(seed, base, kind == BodyKind.ICE ? ICE_RELIEF : ROCK_RELIEF,
                    frame.radius(), width, height, r, g, b, top);
        }
        return GlobeImage.of(width, height, cell, r, g, b, a, top);
    }

    /** Giants and hothouses: latitude bands, wavered along longitude. */
    private static void bands(long seed, int base, boolean hazy, int width, int height,
                              float[] r, float[] g, float[] b) {
        // Six to twelve bands, picked from bits of the seed.
        int count = 6 + (int) Math.floorMod(seed >>> 7, 7);
        double depth = hazy ? 0.06 : 0.16;
        for (int y = 0; y < height; y++) {
            double v = (y + 0.5) / height;
            for (int x = 0; x < width; x++) {
                double u = (x + 0.5) / width;
                double wobble = 0.035 * (fbm(seed, u, v, 4, 4, 3) - 0.5);
                double band = Math.sin(2 * Math.PI * count * (v + wobble));
                // A second, weaker harmonic breaks the perfect zebra into something reading as weather.
                double second = Math.sin(2 * Math.PI * (count * 0.5 + 1.5) * (v + 0.7 * wobble) + 1.3);
                double swirl = fbm(seed ^ 0x5A5A5A5AL, u, v, 16, 8, 3) - 0.5;
                double shade = 1 + depth * band + 0.06 * swirl;
                double warm = hazy ? 0.02 : 0.05;
                r[y * width + x] = channel(base, 16, shade * (1 + warm * second));
                g[y * width + x] = channel(base, 8, shade);
                b[y * width + x] = channel(base, 0, shade * (1 - warm * second));
            }
        }
    }

    /** Rocky and ocean worlds: continents and seas whose ratio follows the declared landing. Land
     *  rises with its height above the sea threshold; water sits at height zero. */
    private static void seas(long seed, Body body, PlanetFrame frame, int width, int height,
                             float[] r, float[] g, float[] b, float[] a, float[] top) {
        int count = width * height;
        float[] land = new float[count];
        for (int y = 0; y < height; y++) {
            double v = (y + 0.5) / height;
            for (int x = 0; x < width; x++) {
                land[y * width + x] = (float) fbm(seed, (x + 0.5) / width, v, 4, 2, 5);
            }
        }
        // The threshold puts exactly the sea share of texels below it, so coverage matches the
        // landing rather than the noise.
        float threshold = quantile(land, seaShare(body));
        int life = body.surface().life() ? LIFE : 0x8A7458;
        double relief = ROCK_RELIEF * frame.radius();

        for (int y = 0; y < height; y++) {
            double v = (y + 0.5) / height;
            // Zero until latitude reaches 0.84 of the way to a pole, full cap from 0.94.
            double cap = smooth(0.84, 0.94, Math.abs(1.0 - 2.0 * v));   // poles
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                double u = (x + 0.5) / width;
                double fine = fbm(seed ^ 0x77L, u, v, 32, 16, 3);
                int rgb;
                if (land[i] < threshold) {
                    // The max keeps a near-zero threshold from dividing by zero.
                    double depth = (threshold - land[i]) / Math.max(threshold, 0.001);
                    rgb = mix(SEA, body.colourRgb(), 0.2);
                    rgb = mix(rgb, 0x0E2448, 0.3 * depth);          // deeper reads darker
                    // Water under the polar caps is not marked as a water surface.
                    a[i] = cap > 0.5 ? 0 : 1;
                    top[i] = 0;
                } else {
                    // Elevation runs 0 at the shoreline to 1 at the highest possible height.
                    double elevation = (land[i] - threshold) / Math.max(0.001, 1 - threshold);
                    rgb = mix(mix(life, body.colourRgb(), 0.35), 0x9C8F7E, Math.min(1, elevation * 1.4));
                    rgb = mix(rgb, 0, 0.12 * (fine - 0.5));
                    top[i] = (float) (relief * elevation);
                }
                rgb = mix(rgb, CAP, cap);
                r[i] = channel(rgb, 16, 1);
                g[i] = channel(rgb, 8, 1);
                b[i] = channel(rgb, 0, 1);
            }
        }
    }

    /** Airless, icy and other solid bodies: mottled shading with matching relief. */
    private static void mottled(long seed, int base, double reliefShare, double radius,
                                int width, int height, float[] r, float[] g, float[] b, float[] top) {
        double relief = reliefShare * radius;
        for (int y = 0; y < height; y++) {
            double v = (y + 0.5) / height;
            for (int x = 0; x < width; x++) {
                double u = (x + 0.5) / width;
                // Two scales: broad mottling, which also sets the relief, and fine detail on top.
                double broad = fbm(seed, u, v, 4, 2, 4);
                double fine = fbm(seed ^ 0x33L, u, v, 32, 16, 3);
                double shade = 0.78 + 0.34 * broad + 0.12 * (fine - 0.5);
                int i = y * width + x;
                r[i] = channel(base, 16, shade);
                g[i] = channel(base, 8, shade);
                b[i] = channel(base, 0, shade);
                // Relief is centred on zero, spanning minus to plus the relief share times the
                // radius.
                top[i] = (float) (relief * (broad - 0.5) * 2);
            }
        }
    }

    /** How much of the surface is ocean: the declared landing when there is one, else the class. */
    static double seaShare(Body body) {
        LandingProfile landing = body.landing();
        if (landing != null) {
            return landing.oceanPercent() / 100.0;
        }
        return body.kind() == BodyKind.OCEAN ? 0.92 : 0.6;
    }

    /** Fractal value noise: weighted octaves of {@link #value}, doubling the period at each step. */
    static double fbm(long seed, double u, double v, int periodX, int periodZ, int octaves) {
        double sum = 0, weight = 0, amplitude = 1;
        int px = periodX;
        int pz = periodZ;
        for (int o = 0; o < octaves; o++) {
            // Each octave gets its own seed offset so octaves are not copies at another scale.
            sum += amplitude * value(seed + o * 0x632BE59BD9B4E019L, u * px, v * pz, px, pz);
            weight += amplitude;
            amplitude *= 0.5;
            px *= 2;
            pz *= 2;
        }
        // Dividing by the summed weights keeps the result within 0..1.
        return sum / weight;
    }

    /** Smooth value noise on a periodic lattice — smoothed bilinear interpolation of lattice hashes,
     * with the period wrapping so the longitude seam is the same seam. */
    static double value(long seed, double x, double z, int px, int pz) {
        double fx = Math.floor(x);
        double fz = Math.floor(z);
        int i = (int) fx;
        int j = (int) fz;
        double tx = x - fx;
        double tz = z - fz;
        // Smoothstep easing hides the lattice grid edges.
        tx = tx * tx * (3 - 2 * tx);
        tz = tz * tz * (3 - 2 * tz);
        double a = lattice(seed, i, j, px, pz);
        double b = lattice(seed, i + 1, j, px, pz);
        double c = lattice(seed, i, j + 1, px, pz);
        double d = lattice(seed, i + 1, j + 1, px, pz);
        return a + (b - a) * tx + (c + (d - c) * tx - (a + (b - a) * tx)) * tz;
    }

    private static double lattice(long seed, int i, int j, int px, int pz) {
        // floorMod wraps lattice indices by the period, so columns 0 and px share values and the
        // seam matches.
        long h = mix(seed ^ Math.floorMod(i, px) * 0x9E3779B97F4A7C15L
                ^ Math.floorMod(j, pz) * 0xC2B2AE3D27D4EB4FL);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /** One splitmix64 finalizer round. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** The value at the given quantile, for carving exact water fractions out of a height field. */
    static float quantile(float[] values, double share) {
        float[] sorted = values.clone();
        Arrays.sort(sorted);
        // share 1 would round to the length, so the index is clamped to the last element.
        int at = Math.clamp(Math.round(share * sorted.length), 0, sorted.length - 1);
        // A share of zero or less means no water at all: every texel is at or above negative
        // infinity.
        return share <= 0 ? Float.NEGATIVE_INFINITY : sorted[at];
    }

    private static float channel(int rgb, int shift, double k) {
        return (float) Math.clamp(((rgb >> shift) & 0xFF) / 255.0 * k, 0, 1);
    }

    private static int mix(int a, int b, double t) {
        double w = Math.clamp(t, 0, 1);
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double ca = (a >> shift) & 0xFF;
            double cb = (b >> shift) & 0xFF;
            // Channels are blended separately; any alpha byte in the inputs is dropped.
            out |= ((int) Math.round(ca + (cb - ca) * w)) << shift;
        }
        return out;
    }

    private static double smooth(double from, double to, double at) {
        if (at <= from) {
            return 0;
        }
        if (at >= to) {
            return 1;
        }
        double t = (at - from) / (to - from);
        return t * t * (3 - 2 * t);
    }
}
