// Stand-in for Minecraft's net.minecraft.world.inventory.ResultContainer
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The one slot holding a crafting result. */
public class ResultContainer implements Container {
    private ItemStack result = ItemStack.EMPTY;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot == 0 ? result : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 0) result = stack;
    }

    private net.minecraft.world.item.crafting.@org.jspecify.annotations.Nullable RecipeHolder<?> recipeUsed;

    /** Notes the recipe that made the result; true when the player may use it (always, in the stand-in). */
    public boolean setRecipeUsed(net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.crafting.RecipeHolder<?> recipe) {
        // Minecraft refuses, leaving the recipe unset, when the limited-crafting rule is on and
        // the player lacks a non-special recipe.
        this.recipeUsed = recipe;
        return true;
    }

}
