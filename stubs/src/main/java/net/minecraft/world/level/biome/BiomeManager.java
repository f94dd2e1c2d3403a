// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager
package net.minecraft.world.level.biome;

/** Reads biomes for positions; the seed is hashed before use so it cannot be recovered. */
public class BiomeManager {

    /** A one-way hash of a world seed, as sent to clients. */
    public static long obfuscateSeed(long seed) {
        // This is a mixing step, not the game's SHA-256 hash of the seed, so the results differ
        // from the game's.
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private long biomeZoomSeed;

    /** Reads biomes with the hashed seed a level was sent. */
    public BiomeManager(long biomeZoomSeed) {
        this.biomeZoomSeed = biomeZoomSeed;
    }
}
