/*
 * A chip item whose stack may carry one program, a name plus source text, stored as a data
 * component. The item instance itself only fixes the byte capacity. The static helpers read and
 * write that component on any stack: they do nothing, or return null, for stacks that are not
 * chips. The tooltip reads the program through the same helper. Program has both a codec for
 * saving and a stream codec for network sync.
 */
package com.melnevex.tech.electronics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/** A programmable chip: holds one Volt program of at most {@link #capacityBytes()} bytes. */
public class MicrocontrollerItem extends Item {

    /** A burned program: its name and source text. */
    public record Program(String name, String source) {
        /**
         * Saved form: a map with required "name" and "source" string fields.
         */
        public static final Codec<Program> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Program::name),
                Codec.STRING.fieldOf("source").forGetter(Program::source)).apply(i, Program::new));

        /**
         * Network form: the two strings written in order as UTF-8, name first.
         */
        public static final StreamCodec<ByteBuf, Program> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Program::name,
                ByteBufCodecs.STRING_UTF8, Program::source,
                Program::new);

        /**
         * Null becomes "", so name() and source() never return null, including after either codec
         * builds a Program.
         */
        public Program {
            name = name == null ? "" : name;
            source = source == null ? "" : source;
        }
    }

    /**
     * Limit in bytes, fixed per item instance and compared against the UTF-8 length in fits.
     */
    private final int capacityBytes;

    public MicrocontrollerItem(Properties properties, int capacityBytes) {
        super(properties);
        this.capacityBytes = capacityBytes;
    }

    public int capacityBytes() {
        return capacityBytes;
    }

    /**
     * False for a null stack, so program and burn accept null and simply do nothing with it.
     */
    public static boolean is(ItemStack stack) {
        return stack != null && stack.getItem() instanceof MicrocontrollerItem;
    }

    /** The chip's program, or null when blank (or not a chip). */
    public static @Nullable Program program(ItemStack stack) {
        if (!is(stack)) return null;
        // Null when the component is absent, which is what a blank chip is.
        return stack.get(ElectronicsContent.MICRO_PROGRAM.get());
    }

    /** Writes the program onto the chip; a null program erases it. */
    public static void burn(ItemStack stack, @Nullable Program program) {
        if (!is(stack)) return;
        // Setting the component to null removes it, which is how erasing works.
        stack.set(ElectronicsContent.MICRO_PROGRAM.get(), program);
    }

    /** True when the program's source fits this chip. */
    public boolean fits(String source) {
        // Counts encoded bytes, not characters: "é" is 2 bytes in UTF-8, so a chip with capacity 1
        // rejects it.
        return source.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= capacityBytes;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // A blank chip shows only its capacity; a programmed one passes name, source().length()
        // and capacity as translation arguments.
        Program p = program(stack);
        tooltip.accept(p == null
                ? Component.translatable("item.melnevex_tech.microcontroller.blank", capacityBytes)
                : Component.translatable("item.melnevex_tech.microcontroller.program", p.name(),
                        p.source().length(), capacityBytes));
    }
}
