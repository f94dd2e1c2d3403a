// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings
package net.minecraft.world.level.levelgen;

/** The shape of a noise world: its height, sea level and default blocks. */
public final class NoiseGeneratorSettings {
    /** A data pack's settings; the stand-in reads the sea level alone. */
    public static final com.mojang.serialization.Codec<NoiseGeneratorSettings> DIRECT_CODEC = com.mojang.serialization.Codec.INT
            .fieldOf("sea_level").codec().xmap(NoiseGeneratorSettings::new, NoiseGeneratorSettings::seaLevel);

    private final int seaLevel;

    public NoiseGeneratorSettings(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public int seaLevel() {
        return seaLevel;
    }
}
