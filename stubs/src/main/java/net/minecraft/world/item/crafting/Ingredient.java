// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * What a recipe accepts in one place: a list of items, or an item tag. The data form is an item id,
 * a list of ids, or "#namespace:tag".
 */
public final class Ingredient implements Predicate<ItemStack> {
    private final List<Holder<Item>> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Holder<Item>> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    private static Holder<Item> holder(Identifier id) {
        return BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.getValue(id));
    }

    private static DataResult<Ingredient> parse(String text) {
        if (text.startsWith("#")) {
            Identifier id = Identifier.tryParse(text.substring(1));
            return id == null ? DataResult.error(() -> "bad tag " + text)
                    : DataResult.success(new Ingredient(null, TagKey.create(Registries.ITEM, id)));
        }
        Identifier id = Identifier.tryParse(text);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error(() -> "unknown item " + text);
        return DataResult.success(new Ingredient(List.of(holder(id)), null));
    }

    private static String single(Ingredient in) {
        return in.tag != null ? "#" + in.tag.location() : in.items.getFirst().getRegisteredName();
    }

    private List<String> ids() {
        return items == null ? List.of(single(this)) : items.stream().map(Holder::getRegisteredName).toList();
    }

    private static DataResult<Ingredient> parseAll(List<String> texts) {
        List<Holder<Item>> out = new ArrayList<>();
        for (String text : texts) {
            DataResult<Ingredient> one = parse(text);
            if (one.error().isPresent() || one.result().get().tag != null)
                return DataResult.error(() -> "bad ingredient entry " + text);
            out.addAll(one.result().get().items);
        }
        return out.isEmpty() ? DataResult.error(() -> "empty ingredient") : DataResult.success(new Ingredient(List.copyOf(out), null));
    }

    public static final Codec<Ingredient> CODEC = Codec.either(Codec.STRING, Codec.STRING.listOf()).comapFlatMap(
            e -> e.map(Ingredient::parse, Ingredient::parseAll),
            in -> in.tag != null || in.items.size() == 1 ? Either.left(single(in)) : Either.right(in.ids()));

    /** The items the ingredient accepts, written out as ids (tags are resolved as sent). */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC =
            Identifier.STREAM_CODEC.apply(ByteBufCodecs.list()).<RegistryFriendlyByteBuf>cast().map(
                    ids -> new Ingredient(ids.stream().map(Ingredient::holder).toList(), null),
                    in -> in.items().map(h -> h.unwrapKey().orElseThrow().identifier()).toList());

    /** The accepted items, in order. */
    public Stream<Holder<Item>> items() {
        if (tag == null) return items.stream();
        return BuiltInRegistries.ITEM.get(tag).map(List::stream).orElseGet(Stream::empty);
    }

    @Override
    public boolean test(ItemStack stack) {
        // A null stack gives false in this stub, where Minecraft's test would throw.
        if (stack == null || stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        for (Holder<Item> h : items) if (stack.is(h.value())) return true;
        return false;
    }
}
