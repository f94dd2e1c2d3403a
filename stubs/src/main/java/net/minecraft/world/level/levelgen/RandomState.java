// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState
package net.minecraft.world.level.levelgen;

/** The noises of one world seed; the stand-in's generators need none. */
public final class RandomState {
    public RandomState(long seed) {
    }

    /** The climate sampler biome sources read; the stand-in has no climate noise to sample. */
    public net.minecraft.world.level.biome.Climate.Sampler sampler() {
        // Always the empty sampler, where the game samples seeded climate noise.
        return net.minecraft.world.level.biome.Climate.Sampler.EMPTY;
    }

}
