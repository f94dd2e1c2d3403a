package com.melnevex.tech.machine.leach;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/**
 * An ingredient worked with a reagent into a result.
 *
 * <p>Two fields are optional in the datapack form: {@link #count}, defaulting
 * to one, and {@link #work}, the multiple of the tier's per-unit energy that a
 * pass charges (default one).
 */
public final class LeachRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient ingredient;
    private final int count;
    private final Ingredient reagent;
    private final int reagentCount;
    private final double work;
    private final ItemStackTemplate result;
    private PlacementInfo placementInfo;

    public LeachRecipe(Ingredient ingredient, int count, Ingredient reagent, int reagentCount,
                       double work, ItemStackTemplate result) {
        this.ingredient = ingredient;
        this.count = count;
        this.reagent = reagent;
        this.reagentCount = reagentCount;
        this.work = work;
        this.result = result;
    }

    /**
     * {@code reagent_count} defaults to 1; 0 means the recipe needs no reagent.
     */
    static final MapCodec<LeachRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(LeachRecipe::ingredient),
            ExtraCodecs.intRange(1, 256).optionalFieldOf("count", 1).forGetter(LeachRecipe::count),
            Ingredient.CODEC.fieldOf("reagent").forGetter(LeachRecipe::reagent),
            ExtraCodecs.intRange(0, 64).optionalFieldOf("reagent_count", 1).forGetter(LeachRecipe::reagentCount),
            // Bounded so a datapack cannot set a zero, negative or non-finite work.
            Codec.doubleRange(0.01, 100).optionalFieldOf("work", 1d).forGetter(LeachRecipe::work),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(LeachRecipe::resultTemplate)
    ).apply(i, LeachRecipe::new));

    /**
     * The stream form keeps no range checks; only the datapack CODEC limits count, reagent_count
     * and work.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, LeachRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, LeachRecipe::ingredient,
            ByteBufCodecs.VAR_INT, LeachRecipe::count,
            Ingredient.CONTENTS_STREAM_CODEC, LeachRecipe::reagent,
            ByteBufCodecs.VAR_INT, LeachRecipe::reagentCount,
            ByteBufCodecs.DOUBLE, LeachRecipe::work,
            ItemStackTemplate.STREAM_CODEC, LeachRecipe::resultTemplate,
            LeachRecipe::new
    );

    public Ingredient ingredient() { return ingredient; }
    public int count() { return count; }
    public Ingredient reagent() { return reagent; }
    public int reagentCount() { return reagentCount; }
    /** The work one pass charges, as a multiple of the tier's per-unit energy. */
    public double work() { return work; }
    /** The serialized form of the result. */
    public ItemStackTemplate resultTemplate() { return result; }
    /** A fresh result stack. */
    public ItemStack result() { return result.create(); }

    /**
     * Paid what it asks: either no reagent at all, or at least
     * {@link #reagentCount} of it in the stack.
     */
    public boolean paidBy(ItemStack slot) {
        // With reagentCount 0 the slot is never checked, so anything or nothing pays.
        return reagentCount == 0 || (reagent.test(slot) && slot.getCount() >= reagentCount);
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        // Only the ingredient's type is tested here; whether the input holds count items and
        // whether the reagent is paid are checked outside matches.
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        // Each call creates a new stack from the template, so callers can change it freely.
        return result.create();
    }

    // No recipe-book toast for leach recipes.
    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "leach";
    }

    @Override
    public RecipeSerializer<? extends Recipe<SingleRecipeInput>> getSerializer() {
        return LeachContent.RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<? extends Recipe<SingleRecipeInput>> getType() {
        return LeachContent.RECIPE_TYPE.get();
    }

    @Override
    public PlacementInfo placementInfo() {
        // Built lazily and cached on first use; the field is not final because it is created
        // later.
        if (placementInfo == null) placementInfo = PlacementInfo.create(ingredient);
        return placementInfo;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
