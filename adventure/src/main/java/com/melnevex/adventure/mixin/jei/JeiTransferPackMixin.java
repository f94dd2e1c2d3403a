/*
 * Wraps the call in JEI's basic transfer handler that fetches the inventory slots a recipe may
 * draw from. The list JEI gets back first passes through PackSlots.withDeep together with the
 * menu, so recipe transfer can also reach the pack's slots.
 */
package com.melnevex.adventure.mixin.jei;

import com.melnevex.adventure.pack.PackSlots;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.library.transfer.BasicRecipeTransferHandler;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets JEI recipe transfer reach the pack's slots by widening the inventory slot list
 * it is given.
 */
@Mixin(value = BasicRecipeTransferHandler.class, remap = false)
abstract class JeiTransferPackMixin {
    /**
     * remap = false on the class means the method and target names here are matched exactly as
     * written.
     */
    @WrapOperation(
            method = "transferRecipeInternal",
            at = @At(value = "INVOKE",
                     target = "Lmezz/jei/api/recipe/transfer/IRecipeTransferInfo;"
                            + "getInventorySlots(Lnet/minecraft/world/inventory/AbstractContainerMenu;"
                            + "Ljava/lang/Object;)Ljava/util/List;")
    )
    private List<Slot> melnevex$withDeep(IRecipeTransferInfo<?, ?> info, AbstractContainerMenu menu,
                                         Object recipe, Operation<List<Slot>> original) {
        // The original lookup still runs first, and the list PackSlots.withDeep builds from it
        // replaces its result.
        return PackSlots.withDeep(menu, original.call(info, menu, recipe));
    }
}
