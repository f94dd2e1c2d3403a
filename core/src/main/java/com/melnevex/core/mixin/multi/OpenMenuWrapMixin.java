/*
 * Passes every menu provider a player opens through MultiContainers.wrap, which replaces the
 * argument before openMenu runs.
 */
package com.melnevex.core.mixin.multi;

import com.melnevex.core.menu.multi.MultiContainers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** The open-menu hook: every menu a player opens goes through {@link MultiContainers#wrap} first. */
@Mixin(ServerPlayer.class)
abstract class OpenMenuWrapMixin {
    @ModifyVariable(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;", at = @At("HEAD"), argsOnly = true)
    private @Nullable MenuProvider melnevex$wrap(@Nullable MenuProvider provider) {
        // A null provider is passed to wrap as well. Whatever wrap returns, null included, becomes
        // the provider that openMenu uses.
        return MultiContainers.wrap((ServerPlayer) (Object) this, provider);
    }
}
