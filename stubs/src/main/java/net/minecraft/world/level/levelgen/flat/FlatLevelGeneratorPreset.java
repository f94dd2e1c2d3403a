// Stand-in for Minecraft's net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPreset
package net.minecraft.world.level.levelgen.flat;

/** A named flat world layout. */
public record FlatLevelGeneratorPreset(FlatLevelGeneratorSettings settings) {
    /** One layer of a data pack's preset: {@code height} blocks of {@code block}. */
    private record Layer(net.minecraft.world.level.block.Block block, int height) {
        /**
         * Only block and height are read, so a preset's display item and biome are ignored;
         * encoding writes one layer of height 1 per stored state, keeping only its block.
         */
        static final com.mojang.serialization.Codec<Layer> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(Layer::block),
                com.mojang.serialization.Codec.intRange(0, 4064).fieldOf("height").forGetter(Layer::height)
        ).apply(i, Layer::new));
    }

    /** A data pack's preset: its {@code settings}, whose {@code layers} stack up from the bottom of the world. */
    public static final com.mojang.serialization.Codec<FlatLevelGeneratorPreset> DIRECT_CODEC =
            Layer.CODEC.listOf().fieldOf("layers").codec().<FlatLevelGeneratorSettings>xmap(
                    layers -> new FlatLevelGeneratorSettings(layers.stream().flatMap(l -> java.util.Collections.nCopies(
                            l.height(), l.block().defaultBlockState()).stream()).toList()),
                    settings -> settings.getLayers().stream().map(b -> new Layer(b.getBlock(), 1)).toList())
                    .fieldOf("settings").codec().xmap(FlatLevelGeneratorPreset::new, FlatLevelGeneratorPreset::settings);
}
