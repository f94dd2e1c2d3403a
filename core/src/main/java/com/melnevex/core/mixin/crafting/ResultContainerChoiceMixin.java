/*
 * Attaches one CraftingChoices store to each result container, reachable through
 * CraftingChoiceAccess, so the chosen recipe stays with the result slots.
 */
package com.melnevex.core.mixin.crafting;

import com.melnevex.core.crafting.CraftingChoiceAccess;
import com.melnevex.core.crafting.CraftingChoices;

import net.minecraft.world.inventory.ResultContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ResultContainer.class)
public abstract class ResultContainerChoiceMixin implements CraftingChoiceAccess {
	/**
	 * Created once with its container and never replaced.
	 */
	@Unique
	private final CraftingChoices melnevex$choices = new CraftingChoices();

	@Override
	public CraftingChoices melnevex$craftingChoices() {
		return this.melnevex$choices;
	}
}
