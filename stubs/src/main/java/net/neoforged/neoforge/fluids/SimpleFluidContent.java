// Stand-in for NeoForge's net.neoforged.neoforge.fluids.SimpleFluidContent
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** An immutable fluid stack for item components. */
public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);

    private static Fluid fluid(String id) {
        Identifier key = Identifier.tryParse(id);
        Fluid f = key == null ? null : BuiltInRegistries.FLUID.getValue(key);
        return f == null ? Fluids.EMPTY : f;
    }

    private static String id(Fluid fluid) {
        Identifier key = BuiltInRegistries.FLUID.getKey(fluid);
        return key == null ? "minecraft:empty" : key.toString();
    }

    /**
     * An unknown or unparsable id decodes as the empty fluid in this stub, unlike NeoForge, whose
     * codec goes through the registry's name codec and fails on an unknown id.
     */
    public static final Codec<SimpleFluidContent> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(c -> id(c.stack.getFluid())),
            Codec.INT.fieldOf("amount").forGetter(c -> c.stack.getAmount()))
            .apply(i, (f, a) -> new SimpleFluidContent(new FluidStack(fluid(f), a))));

    public static final StreamCodec<ByteBuf, SimpleFluidContent> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, c -> id(c.stack.getFluid()),
            ByteBufCodecs.VAR_INT, c -> c.stack.getAmount(),
            (f, a) -> new SimpleFluidContent(new FluidStack(fluid(f), a)));

    private final FluidStack stack;

    private SimpleFluidContent(FluidStack stack) {
        this.stack = stack;
    }

    public static SimpleFluidContent copyOf(FluidStack stack) {
        return stack.isEmpty() ? EMPTY : new SimpleFluidContent(stack.copy());
    }

    public FluidStack copy() {
        return stack.copy();
    }

}
