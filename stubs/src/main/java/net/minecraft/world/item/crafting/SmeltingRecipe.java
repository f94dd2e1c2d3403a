// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe
package net.minecraft.world.item.crafting;

import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** A smelting recipe. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    /** The data form: an ingredient and a result, with optional experience and cooking time in ticks. */
    public static final MapCodec<SmeltingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(r -> (Ingredient) r.input()),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> ItemStackTemplate.fromNonEmptyStack(r.result(), r.result().getCount())),
            Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter(AbstractCookingRecipe::experience),
            Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(AbstractCookingRecipe::cookingTime)
    ).apply(i, (in, out, xp, time) -> new SmeltingRecipe(in, out.create(), xp, time)));

    /**
     * Unlike Minecraft's, neither this nor the data form carries a group or a book category, only
     * the ingredient, result, experience and cooking time.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, r -> (Ingredient) r.input(),
            ItemStackTemplate.STREAM_CODEC, r -> ItemStackTemplate.fromNonEmptyStack(r.result(), r.result().getCount()),
            ByteBufCodecs.FLOAT, AbstractCookingRecipe::experience,
            ByteBufCodecs.VAR_INT, AbstractCookingRecipe::cookingTime,
            (in, out, xp, time) -> new SmeltingRecipe(in, out.create(), xp, time));

    public SmeltingRecipe(Predicate<ItemStack> input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }
}
