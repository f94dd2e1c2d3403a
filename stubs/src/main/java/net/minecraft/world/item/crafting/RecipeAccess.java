// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeAccess
package net.minecraft.world.item.crafting;

/** What a level knows of recipes; the server side is the full {@link RecipeManager}. */
public interface RecipeAccess {
}
