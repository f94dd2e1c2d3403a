/*
 * Value type wrapping a block tag that names an ore family, with a codec for saved data and a
 * stream codec for the network. ofBlock and ofItem turn a clicked block or a held item into a
 * target. Both check the registered core metals first and then fall back to common c: tags. name
 * builds a translatable label from the tag id.
 */
package com.melnevex.core.material;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** What a dowsing rod or lens hunts: an ore family, named by its {@code c:ores/<name>} block tag. */
public record DowsingTarget(TagKey<Block> ores) {

    public static final Codec<DowsingTarget> CODEC =
            TagKey.codec(Registries.BLOCK).xmap(DowsingTarget::new, DowsingTarget::ores);

    /**
     * Sends only the tag's identifier and rebuilds the TagKey on receipt.
     */
    public static final StreamCodec<ByteBuf, DowsingTarget> STREAM_CODEC = Identifier.STREAM_CODEC.map(
            id -> new DowsingTarget(TagKey.create(Registries.BLOCK, id)), target -> target.ores().location());

    /** The target hunting the given ore family. */
    public static DowsingTarget named(TagKey<Block> ores) {
        return new DowsingTarget(ores);
    }

    /** The ore family a block belongs to: a core metal's ore, else its first {@code c:ores/...} tag. */
    public static Optional<DowsingTarget> ofBlock(BlockState state) {
        for (Metal metal : Metals.all()) {
            for (Metal.Form form : new Metal.Form[] {Metal.Form.ORE, Metal.Form.DEEPSLATE_ORE}) {
                // has is checked first because block throws for a form the metal lacks. Only the
                // ore and deepslate-ore blocks count here.
                if (metal.has(form) && state.is(metal.block(form).get())) return Optional.of(named(metal.ores()));
            }
        }
        // Otherwise the first tag of the state under c:ores/ wins. For a block in several such
        // tags, the choice follows the stream's order.
        return state.tags()
                .filter(tag -> tag.location().getNamespace().equals("c") && tag.location().getPath().startsWith("ores/"))
                .findFirst()
                .map(DowsingTarget::named);
    }

    /**
     * The ore family an item names directly: an ore block item, a core metal's raw form, or a raw
     * material tagged {@code c:raw_materials/<name>}.
     */
    public static Optional<DowsingTarget> ofItem(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        Item item = stack.getItem();
        if (item instanceof BlockItem block) {
            // A block item is judged by its block's default state, so an ore block held in hand
            // tunes the same as clicking it.
            Optional<DowsingTarget> ore = ofBlock(block.getBlock().defaultBlockState());
            if (ore.isPresent()) return ore;
        }
        for (Metal metal : Metals.all()) {
            // has is checked first because item throws for a metal with no raw form.
            if (metal.has(Metal.Form.RAW) && stack.is(metal.item(Metal.Form.RAW).get())) {
                return Optional.of(named(metal.ores()));
            }
        }
        return stack.typeHolder().tags()
                .map(TagKey::location)
                .filter(loc -> loc.getNamespace().equals("c") && loc.getPath().startsWith("raw_materials/"))
                .findFirst()
                .map(loc -> named(TagKey.create(Registries.BLOCK,
                        Identifier.fromNamespaceAndPath("c", "ores/" + loc.getPath().substring("raw_materials/".length())))));
    }

    /** The family's display name, from the tag's translation key. */
    public Component name() {
        Identifier id = ores.location();
        // Slashes become dots, so c:ores/tin gives tag.block.c.ores.tin.
        return Component.translatable("tag.block." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }
}
