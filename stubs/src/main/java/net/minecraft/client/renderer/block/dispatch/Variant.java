// Stand-in for Minecraft's net.minecraft.client.renderer.block.dispatch.Variant
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.resources.Identifier;

/** One model of a blockstate file, with its rotation. */
public record Variant(Identifier modelLocation, SimpleModelState modelState) {
    public Variant(Identifier modelLocation) {
        this(modelLocation, SimpleModelState.DEFAULT);
    }

    /** Rotation in quarter turns about x and y, and whether the texture stays put. */
    public record SimpleModelState(int x, int y, boolean uvLock) {
        public static final SimpleModelState DEFAULT = new SimpleModelState(0, 0, false);

        public static final MapCodec<SimpleModelState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("x", 0).forGetter(SimpleModelState::x),
                Codec.INT.optionalFieldOf("y", 0).forGetter(SimpleModelState::y),
                Codec.BOOL.optionalFieldOf("uvlock", false).forGetter(SimpleModelState::uvLock)
        ).apply(i, SimpleModelState::new));
    }

    public BlockStateModelPart bake(ModelBaker baker) {
        return baker.bake(this);
    }
}
