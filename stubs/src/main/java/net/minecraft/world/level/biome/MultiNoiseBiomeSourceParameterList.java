// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList
package net.minecraft.world.level.biome;

/** A named set of climate points for a multi-noise biome source. */
public final class MultiNoiseBiomeSourceParameterList {
    /** A data pack's list, named by the {@code preset} it is built from. */
    public static final com.mojang.serialization.Codec<MultiNoiseBiomeSourceParameterList> DIRECT_CODEC =
            net.minecraft.resources.Identifier.CODEC.fieldOf("preset").codec().xmap(
                    MultiNoiseBiomeSourceParameterList::new, list -> list.preset);

    /**
     * Only the preset name is kept here; the game also builds the climate points from it.
     */
    private final net.minecraft.resources.Identifier preset;

    private MultiNoiseBiomeSourceParameterList(net.minecraft.resources.Identifier preset) {
        this.preset = preset;
    }
}
