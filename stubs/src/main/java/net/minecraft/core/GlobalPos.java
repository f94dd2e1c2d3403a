// Stand-in for Minecraft's net.minecraft.core.GlobalPos
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A block position in a named dimension. */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    public static final Codec<GlobalPos> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(g -> g.dimension().identifier()),
            BlockPos.CODEC.fieldOf("pos").forGetter(GlobalPos::pos)
    ).apply(i, (dim, pos) -> new GlobalPos(ResourceKey.create(Registries.DIMENSION, dim), pos)));

    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, g -> g.dimension().identifier(),
            BlockPos.STREAM_CODEC, GlobalPos::pos,
            (dim, pos) -> new GlobalPos(ResourceKey.create(Registries.DIMENSION, dim), pos));

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
