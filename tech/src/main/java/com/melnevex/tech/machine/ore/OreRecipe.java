/*
 * One recipe class serves every ore-line machine. The machine is not a data field; each machine's
 * serializer binds it into its codecs, so every recipe decoded knows its machine, and through it
 * its recipe type, serializer and group. The data codec and the network codec carry the same five
 * fields. count must be 1–64 and every 1–4096 in data, while the network codec sends both as plain
 * varints. matches tests only the item; batch size and by-product counting are left to the
 * machine.
 */
package com.melnevex.tech.machine.ore;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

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
 * What one ore-line machine makes of an input. A batch takes {@link #count}
 * inputs and gives the {@link #result} stack, so a yield of 1.5 is two in,
 * three out. The washer may also free a {@link #byproduct}: one for every
 * {@link #every} inputs washed.
 *
 * <p>Data form: {@code ingredient}, {@code result}, optional {@code count}
 * (default 1), optional {@code byproduct} and {@code every} (default 1).
 */
public final class OreRecipe implements Recipe<SingleRecipeInput> {
    /**
     * Never written out; supplied by the serializer that decoded the recipe.
     */
    private final OreMachine machine;
    private final Ingredient ingredient;
    private final int count;
    private final ItemStackTemplate result;
    private final Optional<ItemStackTemplate> byproduct;
    private final int every;

    public OreRecipe(OreMachine machine, Ingredient ingredient, int count, ItemStackTemplate result,
                     Optional<ItemStackTemplate> byproduct, int every) {
        this.machine = machine;
        this.ingredient = ingredient;
        this.count = count;
        this.result = result;
        this.byproduct = byproduct;
        this.every = every;
    }

    private static MapCodec<OreRecipe> codec(OreMachine machine) {
        // intRange makes a count outside 1–64, or an every outside 1–4096, fail to decode instead
        // of being clamped.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Ingredient.CODEC.fieldOf("ingredient").forGetter(OreRecipe::ingredient),
                ExtraCodecs.intRange(1, 64).optionalFieldOf("count", 1).forGetter(OreRecipe::count),
                ItemStackTemplate.CODEC.fieldOf("result").forGetter(OreRecipe::resultTemplate),
                ItemStackTemplate.CODEC.optionalFieldOf("byproduct").forGetter(OreRecipe::byproductTemplate),
                ExtraCodecs.intRange(1, 4096).optionalFieldOf("every", 1).forGetter(OreRecipe::every)
        ).apply(i, (in, n, out, by, ev) -> new OreRecipe(machine, in, n, out, by, ev)));
    }

    private static StreamCodec<RegistryFriendlyByteBuf, OreRecipe> streamCodec(OreMachine machine) {
        // composite writes and reads the fields in the order listed, so both ends must use this
        // same list.
        return StreamCodec.composite(
                Ingredient.CONTENTS_STREAM_CODEC, OreRecipe::ingredient,
                ByteBufCodecs.VAR_INT, OreRecipe::count,
                ItemStackTemplate.STREAM_CODEC, OreRecipe::resultTemplate,
                ByteBufCodecs.optional(ItemStackTemplate.STREAM_CODEC), OreRecipe::byproductTemplate,
                ByteBufCodecs.VAR_INT, OreRecipe::every,
                (in, n, out, by, ev) -> new OreRecipe(machine, in, n, out, by, ev));
    }

    /** The serializer of one machine's recipe type. */
    public static RecipeSerializer<OreRecipe> serializer(OreMachine machine) {
        // Each call builds a new serializer whose codecs carry this machine.
        return new RecipeSerializer<>(codec(machine), streamCodec(machine));
    }

    public OreMachine machine() { return machine; }
    public Ingredient ingredient() { return ingredient; }
    /** Inputs one batch takes. */
    public int count() { return count; }
    public ItemStackTemplate resultTemplate() { return result; }
    /** A fresh result stack for one batch. */
    public ItemStack result() { return result.create(); }
    public Optional<ItemStackTemplate> byproductTemplate() { return byproduct; }
    /** A fresh by-product stack; empty when the recipe frees none. */
    public ItemStack byproduct() { return byproduct.map(ItemStackTemplate::create).orElse(ItemStack.EMPTY); }
    /** Inputs per by-product. */
    public int every() { return every; }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the item is tested; whether a whole batch is there is the machine's check.
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        // The input is ignored; every match gives the same result as result().
        return result.create();
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        // Grouping by machine id keeps each machine's recipes together.
        return machine.id();
    }

    @Override
    public RecipeSerializer<? extends Recipe<SingleRecipeInput>> getSerializer() {
        return OreContent.serializer(machine);
    }

    @Override
    public RecipeType<? extends Recipe<SingleRecipeInput>> getType() {
        return machine.recipeType();
    }
}
