/*
 * Forces WorldDimensions.isStableOverworld to return true for a dimension whose type is the tall
 * planet type and whose generator is a PlanetChunkGenerator, cancelling the vanilla check; every
 * other dimension falls through to vanilla.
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

/** Treats the tall planet dimension type with a planet generator as a stable overworld. */
@Mixin(WorldDimensions.class)
public abstract class WorldDimensionsStableMixin {
	@Inject(method = "isStableOverworld", at = @At("HEAD"), cancellable = true)
	private static void melnevex$tallIsStable(LevelStem dimension, CallbackInfoReturnable<Boolean> callback) {
		// Both conditions must hold, so a tall-typed stem with any other generator still gets the
		// vanilla answer.
		if (dimension.type().is(PlanetWorlds.PLANET_TALL_TYPE)
				&& dimension.generator() instanceof PlanetChunkGenerator) {
			callback.setReturnValue(true);
		}
	}
}
