/*
 * Makes WorldDimensions.isStableOverworld answer true for a level stem that pairs a
 * PlanetChunkGenerator with one of the three planet dimension types, and leaves every other stem
 * to the vanilla check.
 */
package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldDimensions.class)
public abstract class WorldDimensionsStableMixin {
    @Inject(method = "isStableOverworld", at = @At("HEAD"), cancellable = true)
    private static void melnevex$tallIsStable(LevelStem dimension, CallbackInfoReturnable<Boolean> callback) {
        // Both parts must hold: a planet generator under another dimension type, or a planet type
        // with another generator, still falls through to the vanilla code.
        if (dimension.generator() instanceof PlanetChunkGenerator
                && (dimension.type().is(PlanetWorlds.PLANET_TALL_TYPE)
                || dimension.type().is(PlanetWorlds.PLANET_COMPACT_TYPE)
                || dimension.type().is(PlanetWorlds.PLANET_DEEP_TYPE))) {
            callback.setReturnValue(true);
        }
    }
}
