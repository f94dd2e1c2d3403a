// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings
package net.minecraft.world.level.levelgen;

/** The shape of a noise world: its height, sea level and default blocks. */
public final class NoiseGeneratorSettings {
    private final int seaLevel;

    public NoiseGeneratorSettings(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public int seaLevel() {
        return seaLevel;
    }
}
