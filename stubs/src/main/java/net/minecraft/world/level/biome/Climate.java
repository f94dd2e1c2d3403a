// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate
package net.minecraft.world.level.biome;

/** The climate noise a biome source may sample. */
public final class Climate {
    private Climate() {
    }

    /** Samples the climate at a quarter position; the stand-in has no climate noise. */
    public interface Sampler {
        Sampler EMPTY = new Sampler() { };
    }
}
