/*
 * Cancels a server level's custom-spawner tick before it starts whenever the planet facts report
 * that native spawns are not allowed in that level, so none of those spawners run on that tick.
 */
package com.melnevex.portals.mixin.mobs;

import com.melnevex.core.environment.PlanetFacts;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the level's custom spawners wherever {@link PlanetFacts} does not allow native spawns.
 */
@Mixin(ServerLevel.class)
abstract class AirlessSpawnerMixin {

    @Inject(method = "tickCustomSpawners", at = @At("HEAD"), cancellable = true)
    private void melnevex$noUnsupportedSpawners(boolean spawnEnemies, CallbackInfo ci) {
        // The check is made on every tick.
        if (!PlanetFacts.nativeSpawnsAllowed((ServerLevel) (Object) this)) {
            ci.cancel();
        }
    }
}
