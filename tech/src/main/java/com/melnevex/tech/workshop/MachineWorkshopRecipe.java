/*
 * Defines a shaped recipe for the Machine Workshop that can be loaded from datapacks and sent to
 * clients. Both codecs build it through the same two-argument constructor, reading the fields back
 * through pattern() and resultTemplate(). Matching is left entirely to the shaped pattern, and
 * assembling ignores the grid and creates a new stack from the stored result template. The recipe
 * is kept out of recipe-book placement, so it is only crafted through the workshop's own grid.
 */
package com.melnevex.tech.workshop;

import com.melnevex.tech.MelneVexTech;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.level.Level;

/**
 * A shaped recipe of the Machine Workshop, up to 5 wide and 3 high (the limit the mod widens the
 * shaped pattern to). Datapack form: a shaped {@code pattern}/{@code key} and a {@code result}.
 */
public final class MachineWorkshopRecipe implements Recipe<CraftingInput> {

    private final ShapedRecipePattern pattern;
    private final ItemStackTemplate result;

    public MachineWorkshopRecipe(ShapedRecipePattern pattern, ItemStackTemplate result) {
        this.pattern = pattern;
        this.result = result;
    }

    /**
     * The pattern's map codec puts its pattern and key fields at the top level of the recipe
     * object, beside "result"; the group's field order must match the constructor's parameters,
     * because apply passes the fields in that order.
     */
    static final MapCodec<MachineWorkshopRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ShapedRecipePattern.MAP_CODEC.forGetter(MachineWorkshopRecipe::pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(MachineWorkshopRecipe::resultTemplate)
    ).apply(i, MachineWorkshopRecipe::new));

    /**
     * On the wire the pattern comes first, then the result template; reading and writing share
     * this one composite, so both sides stay in step.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, MachineWorkshopRecipe> STREAM_CODEC = StreamCodec.composite(
            ShapedRecipePattern.STREAM_CODEC, MachineWorkshopRecipe::pattern,
            ItemStackTemplate.STREAM_CODEC, MachineWorkshopRecipe::resultTemplate,
            MachineWorkshopRecipe::new);

    /** The one serializer instance, registered by the mod under "machine_workshop". */
    public static final RecipeSerializer<MachineWorkshopRecipe> SERIALIZER = new RecipeSerializer<>(CODEC, STREAM_CODEC);

    public ShapedRecipePattern pattern() { return pattern; }
    public int width() { return pattern.width(); }
    public int height() { return pattern.height(); }
    /** The cells row by row, {@code width()} to a row; empty for a blank cell. */
    public List<Optional<Ingredient>> ingredients() { return pattern.ingredients(); }
    public ItemStackTemplate resultTemplate() { return result; }
    /** A fresh result stack. */
    public ItemStack result() { return result.create(); }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The level is not consulted, so a given grid matches the same way in every world.
        return pattern.matches(input);
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // The grid contents never affect the output: every match yields a stack created from the
        // same template.
        return result.create();
    }

    @Override
    public boolean showNotification() {
        // No unlock notification is shown for these recipes.
        return false;
    }

    @Override
    public String group() {
        return "machine_workshop";
    }

    @Override
    public RecipeSerializer<? extends Recipe<CraftingInput>> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<? extends Recipe<CraftingInput>> getType() {
        // The type is fetched from the mod's holder on every call rather than being cached in this
        // recipe.
        return MelneVexTech.WORKSHOP_RECIPE_TYPE.get();
    }

    /** The workshop grid is not a recipe-book target. */
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        // A category is still needed by the interface, even though placementInfo keeps the recipe
        // from being placed.
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
