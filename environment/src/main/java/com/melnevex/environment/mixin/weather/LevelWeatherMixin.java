/*
 * Attaches a nullable WeatherView to each Level through WeatherHolder and answers weather queries
 * from it. When the view is a PlanetWeather, isRaining, isThundering, getRainLevel and
 * getThunderLevel return its values at HEAD, and the vanilla bodies are skipped. In
 * precipitationAt, any non-null view replaces the global isRaining check with a per-column wet
 * check. The biome's rain-or-snow answer is then passed through LocalWeathers.falls. A view that
 * is not a PlanetWeather therefore changes only precipitationAt.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.model.WeatherHolder;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetWeather;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every level a weather holder and answers vanilla weather queries from it.
 */
@Mixin(Level.class)
public abstract class LevelWeatherMixin implements WeatherHolder {

    /**
     * Null means the level has no local weather and every hook below falls back to vanilla; set
     * through melnevex$setWeather.
     */
    @Unique private @Nullable WeatherView melnevex$weather;

    @Override
    public @Nullable WeatherView melnevex$weather() {
        return melnevex$weather;
    }

    /**
     * Replaces any earlier view with no checks. Every hook reads the field on each call, so the
     * next query already sees the new value.
     */
    @Override
    public void melnevex$setWeather(@Nullable WeatherView weather) {
        melnevex$weather = weather;
    }

    @Inject(method = "isRaining", at = @At("HEAD"), cancellable = true)
    private void melnevex$rainingForSubject(CallbackInfoReturnable<Boolean> cir) {
        // instanceof is false for null, so a level without weather, or with a non-planet view,
        // keeps the vanilla answer.
        if (melnevex$weather instanceof PlanetWeather planet) cir.setReturnValue(planet.raining());
    }

    @Inject(method = "isThundering", at = @At("HEAD"), cancellable = true)
    private void melnevex$thunderingForSubject(CallbackInfoReturnable<Boolean> cir) {
        if (melnevex$weather instanceof PlanetWeather planet) cir.setReturnValue(planet.thundering());
    }

    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void melnevex$rainLevelForSubject(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // partialTicks is ignored, so the planet's rain level is not interpolated between ticks.
        if (melnevex$weather instanceof PlanetWeather planet) cir.setReturnValue(planet.rainLevel());
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void melnevex$thunderLevelForSubject(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // Like the rain level, this returns the planet's value unchanged for any partialTicks.
        if (melnevex$weather instanceof PlanetWeather planet) cir.setReturnValue(planet.thunderLevel());
    }

    @WrapOperation(
            method = "precipitationAt",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;isRaining()Z")
    )
    private boolean melnevex$rainingHere(Level level, Operation<Boolean> original,
                                          @Local(argsOnly = true) BlockPos pos) {
        WeatherView weather = melnevex$weather;
        // Only x and z are passed, so every height in a column shares one wet or dry answer.
        return weather != null ? weather.columns().wet(pos.getX(), pos.getZ()) : original.call(level);
    }

    @WrapOperation(
            method = "precipitationAt",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/biome/Biome$Precipitation;"
            )
    )
    private Biome.Precipitation melnevex$rainOrSnowByTheAir(Biome biome, BlockPos pos, int seaLevel,
                                                             Operation<Biome.Precipitation> original) {
        Biome.Precipitation vanilla = original.call(biome, pos, seaLevel);
        // The vanilla answer is computed first so levels without a view get it unchanged and
        // LocalWeathers.falls can start from it.
        return melnevex$weather != null ? LocalWeathers.falls((Level) (Object) this, pos, vanilla) : vanilla;
    }
}
