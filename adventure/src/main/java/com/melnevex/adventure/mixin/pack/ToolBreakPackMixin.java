/*
 * Once a living entity's onEquippedItemBroken has finished, server players alone are reported to
 * ToolSwap.broken with the broken stack and its equipment slot.
 */
package com.melnevex.adventure.mixin.pack;

import com.melnevex.adventure.pack.ToolSwap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the tool swap when a server player's equipped item breaks. */
@Mixin(LivingEntity.class)
abstract class ToolBreakPackMixin {
    @Inject(method = "onEquippedItemBroken", at = @At("TAIL"))
    private void melnevex$toolBroke(ItemStack brokenItem, EquipmentSlot slot, CallbackInfo ci) {
        // Any other entity, including a client-side player, is ignored.
        if ((Object) this instanceof ServerPlayer player) ToolSwap.broken(player, brokenItem, slot);
    }
}
