// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A stack as a description: its item and count, from which stacks are made. */
public record ItemStackTemplate(Item item, int count) {
    private static final Codec<Item> ITEM_CODEC = Identifier.CODEC.xmap(BuiltInRegistries.ITEM::getValue, BuiltInRegistries.ITEM::getKey);

    public static final Codec<ItemStackTemplate> CODEC = RecordCodecBuilder.create(i -> i.group(
            ITEM_CODEC.fieldOf("id").forGetter(ItemStackTemplate::item),
            Codec.INT.fieldOf("count").forGetter(ItemStackTemplate::count)
    ).apply(i, ItemStackTemplate::new));

    public static final StreamCodec<ByteBuf, ItemStackTemplate> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC.map(BuiltInRegistries.ITEM::getValue, BuiltInRegistries.ITEM::getKey), ItemStackTemplate::item,
            ByteBufCodecs.VAR_INT, ItemStackTemplate::count,
            ItemStackTemplate::new);

    /** The template of {@code count} of the stack's item; the stack must not be empty. */
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack, int count) {
        if (stack.isEmpty()) throw new IllegalArgumentException("an empty stack has no template");
        return new ItemStackTemplate(stack.getItem(), count);
    }

    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
