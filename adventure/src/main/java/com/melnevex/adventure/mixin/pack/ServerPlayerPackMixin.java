/*
 * At the head of ServerPlayer.initMenu, before its own setup runs, each menu and its player go to
 * PackSlots.onServerOpen.
 */
package com.melnevex.adventure.mixin.pack;

import com.melnevex.adventure.pack.PackSlots;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands every menu the server player opens to the pack slots. */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerPackMixin {
    @Inject(method = "initMenu", at = @At("HEAD"))
    private void melnevex$addDeep(AbstractContainerMenu menu, CallbackInfo ci) {
        // The cast holds because this mixin only targets ServerPlayer.
        PackSlots.onServerOpen(menu, (ServerPlayer) (Object) this);
    }
}
