// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState
package net.minecraft.world.level.levelgen;

/** The noises of one world seed; the stand-in's generators need none. */
public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

}
