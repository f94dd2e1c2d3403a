/*
 * Takes over ResultSlot's remainder lookup at its start, reading the recipe stored on the slot's
 * result container and cancelling the stock computation only when that recipe applies.
 */
package com.melnevex.core.mixin.crafting;

import com.melnevex.core.crafting.CraftingChoiceAccess;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When a craft is taken on the server, the remaining items come from the
 * chosen recipe if it still matches the grid; otherwise vanilla decides.
 */
@Mixin(ResultSlot.class)
public abstract class ResultSlotChoiceMixin {
	@Inject(method = "getRemainingItems", at = @At("HEAD"), cancellable = true)
	private void melnevex$chosenRemainders(CraftingInput input, Level level, CallbackInfoReturnable<NonNullList<ItemStack>> callback) {
		// Client-side levels, and slots whose container has no choice store, fall through to the
		// stock lookup.
		if (!(level instanceof ServerLevel) || !(((Slot) (Object) this).container instanceof CraftingChoiceAccess access)) {
			return;
		}
		RecipeHolder<CraftingRecipe> chosen = access.melnevex$craftingChoices().current();
		// The grid may have changed since the choice was stored, so a choice that no longer
		// matches the input is ignored.
		if (chosen != null && chosen.value().matches(input, level)) {
			// Setting the return value cancels the original method, so only the chosen recipe's
			// remainders are used.
			callback.setReturnValue(chosen.value().getRemainingItems(input));
		}
	}
}
