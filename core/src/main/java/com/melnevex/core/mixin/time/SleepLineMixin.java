/*
 * Replaces the overlay line sent while updating the sleeping player list with
 * SleepRules.lyingDownLine.
 */
package com.melnevex.core.mixin.time;

import com.melnevex.core.time.SleepRules;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** The line players see when someone lies down says the night is not skipped ({@link SleepRules#lyingDownLine}). */
@Mixin(ServerLevel.class)
abstract class SleepLineMixin {
    /**
     * Every sendOverlayMessage argument in this method is replaced, whatever the original
     * component said.
     */
    @ModifyArg(
            method = "updateSleepingPlayerList",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;sendOverlayMessage(Lnet/minecraft/network/chat/Component;)V"))
    private Component melnevex$noSkipLine(Component line) {
        return SleepRules.lyingDownLine();
    }
}
