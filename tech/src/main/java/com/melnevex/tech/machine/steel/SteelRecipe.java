/*
 * Holds one blast furnace recipe and turns it to and from recipe files and network buffers. The
 * map codec reads a file with range checks and defaults for count, coke and ticks. The stream
 * codec sends the same five fields to clients in constructor order. SERIALIZER ties both codecs to
 * this type; the game asks matches to pick a recipe and assemble to make its output.
 */
package com.melnevex.tech.machine.steel;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * One charge of the blast furnace: {@link #count} of the metal and
 * {@link #coke} coke, held hot for {@link #ticks}, tapped as the result.
 *
 * <p>Data form: {@code ingredient}, {@code result}, optional {@code count}
 * (default 2), {@code coke} (default 1) and {@code ticks} (default 200).
 */
public final class SteelRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient ingredient;
    private final int count;
    private final int coke;
    private final int ticks;
    private final ItemStackTemplate result;

    public SteelRecipe(Ingredient ingredient, int count, int coke, int ticks, ItemStackTemplate result) {
        this.ingredient = ingredient;
        this.count = count;
        this.coke = coke;
        this.ticks = ticks;
        this.result = result;
    }

    /**
     * Field order must match the constructor: ingredient, count, coke, ticks, result. A file that
     * leaves out count, coke and ticks gives a recipe taking 2 metal and 1 coke for 200 ticks.
     * Values outside 1..64, 0..64 and 1..72000 fail to decode.
     */
    static final MapCodec<SteelRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SteelRecipe::ingredient),
            ExtraCodecs.intRange(1, 64).optionalFieldOf("count", 2).forGetter(SteelRecipe::count),
            ExtraCodecs.intRange(0, 64).optionalFieldOf("coke", 1).forGetter(SteelRecipe::coke),
            ExtraCodecs.intRange(1, 72000).optionalFieldOf("ticks", 200).forGetter(SteelRecipe::ticks),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(SteelRecipe::resultTemplate)
    ).apply(i, SteelRecipe::new));

    /**
     * Writes and reads the fields in the order the constructor takes them; the three numbers go as
     * plain variable-length ints.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, SteelRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SteelRecipe::ingredient,
            ByteBufCodecs.VAR_INT, SteelRecipe::count,
            ByteBufCodecs.VAR_INT, SteelRecipe::coke,
            ByteBufCodecs.VAR_INT, SteelRecipe::ticks,
            ItemStackTemplate.STREAM_CODEC, SteelRecipe::resultTemplate,
            SteelRecipe::new);

    /** The one serializer, registered under "blast_furnace". */
    public static final RecipeSerializer<SteelRecipe> SERIALIZER = new RecipeSerializer<>(CODEC, STREAM_CODEC);

    public Ingredient ingredient() { return ingredient; }
    /** Metal one charge takes. */
    public int count() { return count; }
    /** Coke one charge takes. */
    public int coke() { return coke; }
    /** Ticks a charge stays in the hot furnace. */
    public int ticks() { return ticks; }
    public ItemStackTemplate resultTemplate() { return result; }
    /**
     * Makes a fresh stack from the template on each call, so callers may change what they get
     * back.
     */
    public ItemStack result() { return result.create(); }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the item is tested against the ingredient; how many sit in the slot plays no part
        // here.
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        return result.create();
    }

    @Override
    public boolean showNotification() {
        // Unlocking one of these recipes shows no toast.
        return false;
    }

    @Override
    public String group() {
        // Every recipe of this kind shares one group name.
        return "blast_furnace";
    }

    @Override
    public RecipeSerializer<? extends Recipe<SingleRecipeInput>> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<? extends Recipe<SingleRecipeInput>> getType() {
        return SteelContent.RECIPE_TYPE.get();
    }
}
