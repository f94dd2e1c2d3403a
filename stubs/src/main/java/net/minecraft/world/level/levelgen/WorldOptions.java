// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions
package net.minecraft.world.level.levelgen;

/** A new world's seed and generation switches. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    /** A fresh random seed. */
    public static long randomSeed() {
        return new java.util.Random().nextLong();
    }
}
