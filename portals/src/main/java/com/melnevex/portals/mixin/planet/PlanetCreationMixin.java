/*
 * After the dedicated server properties build their world dimensions, that result goes to the
 * planet creation code together with the registries, the level type string and the generator
 * settings JSON. Whatever that code returns replaces the dimensions the server uses.
 */
package com.melnevex.portals.mixin.planet;

import com.google.gson.JsonObject;
import com.melnevex.portals.dim.planet.PlanetCreation;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets {@link PlanetCreation} adjust the dimensions created from the dedicated server properties. */
@Mixin(targets = "net.minecraft.server.dedicated.DedicatedServerProperties$WorldDimensionData")
public abstract class PlanetCreationMixin {

    @Shadow
    @Final
    private JsonObject generatorSettings;

    @Shadow
    @Final
    private String levelType;

    @Inject(method = "create", at = @At("RETURN"), cancellable = true)
    private void melnevex$planetSettings(HolderLookup.Provider registries,
                                         CallbackInfoReturnable<WorldDimensions> cir) {
        // The original result is read from the callback, so configure sees the dimensions the
        // properties built and its return value is used as given.
        cir.setReturnValue(PlanetCreation.configure(registries, levelType, generatorSettings,
                cir.getReturnValue()));
    }
}
