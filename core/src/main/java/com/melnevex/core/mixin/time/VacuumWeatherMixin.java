package com.melnevex.core.mixin.time;

import com.melnevex.core.environment.PlanetFacts;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Disables weather in levels where {@link PlanetFacts#weatherAllowed} says there is none: no rain or
 * thunder, zero weather levels and no precipitation.
 */
// Priority 2000 sets where these wrappers run among other wrappers of the same methods.
@Mixin(value = Level.class, priority = 2000)
abstract class VacuumWeatherMixin {

    @WrapMethod(method = {"canHaveWeather", "isRaining", "isThundering"})
    private boolean melnevex$vacuumHasNoWeather(final Operation<Boolean> original) {
        // Short-circuits: vanilla is not consulted at all where weather is not allowed.
        return PlanetFacts.weatherAllowed((Level) (Object) this) && original.call();
    }

    /** Zero rain and thunder strength where weather is not allowed. */
    @WrapMethod(method = {"getRainLevel", "getThunderLevel"})
    private float melnevex$vacuumWeatherLevel(final float partialTicks, final Operation<Float> original) {
        // The vanilla level is computed only when weather is allowed; otherwise it is 0.
        return PlanetFacts.weatherAllowed((Level) (Object) this)
                ? original.call(partialTicks).floatValue()
                : 0.0F;
    }

    /** No precipitation where weather is not allowed. */
    @WrapMethod(method = "precipitationAt")
    private Biome.Precipitation melnevex$vacuumPrecipitation(
            final BlockPos pos, final Operation<Biome.Precipitation> original) {
        // NONE stops rain and snow at every position in such a level.
        return PlanetFacts.weatherAllowed((Level) (Object) this) ? original.call(pos) : Biome.Precipitation.NONE;
    }
}
