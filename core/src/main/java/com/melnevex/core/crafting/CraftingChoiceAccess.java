package com.melnevex.core.crafting;

/** Access to the {@link CraftingChoices} held by a {@link net.minecraft.world.inventory.ResultContainer}, used as a cast target. */
public interface CraftingChoiceAccess {
	/**
	 * Implemented on the result container so crafting code can reach its choices by a cast.
	 */
	CraftingChoices melnevex$craftingChoices();
}
