/*
 * Lets the mod's local weather override precipitation, rain effects and sky flashes on the client
 * level. A precipitation query first asks LocalWeathers whether the position is wet and answers
 * NONE if it is not. If the query goes on, the biome's own rain-or-snow answer is passed through
 * LocalWeathers.falls. Weather-effect ticks and stronger sky flashes are offered to RainTicker and
 * ClientWeather, and either may cancel the vanilla handling. The results of the two sky lambdas
 * are passed through ClientWeather for colour and light.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.client.ClientWeather;
import com.melnevex.environment.weather.client.RainTicker;
import com.melnevex.environment.weather.model.WeatherView;
import com.melnevex.environment.weather.server.LocalWeathers;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side weather: precipitation follows the local weather view when one is present,
 * rain effects and sky flashes are handed to the client weather code.
 */
@Mixin(ClientLevel.class)
abstract class ClientLevelWeatherMixin {

    /**
     * Holds the current flash time, which melnevex$softFlash compares against the requested one.
     */
    @Shadow private int skyFlashTime;

    @Inject(method = "getPrecipitationAt", at = @At("HEAD"), cancellable = true)
    private void melnevex$dryWhereTheMirrorIs(BlockPos pos, CallbackInfoReturnable<Biome.Precipitation> cir) {
        // With a null view nothing is set and vanilla runs. A dry position returns NONE and skips
        // the rest of the method, so the wrap below only sees wet positions or levels without a
        // view.
        WeatherView weather = LocalWeathers.view((ClientLevel) (Object) this);
        if (weather != null && !LocalWeathers.wet(weather, pos)) cir.setReturnValue(Biome.Precipitation.NONE);
    }

    @WrapOperation(
            method = "getPrecipitationAt",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/biome/Biome$Precipitation;"
            )
    )
    private Biome.Precipitation melnevex$rainOrSnowByTheAir(Biome biome, BlockPos pos, int seaLevel,
                                                             Operation<Biome.Precipitation> original) {
        // The vanilla answer is always computed, so LocalWeathers.falls can start from it and
        // levels without a view get it unchanged.
        Biome.Precipitation vanilla = original.call(biome, pos, seaLevel);
        ClientLevel level = (ClientLevel) (Object) this;
        return LocalWeathers.view(level) != null ? LocalWeathers.falls(level, pos, vanilla) : vanilla;
    }

    @Inject(method = "tickWeatherEffects", at = @At("HEAD"), cancellable = true)
    private void melnevex$localSplashes(CallbackInfo ci) {
        // A true result means the client weather handled this tick and the vanilla effects are
        // skipped.
        if (RainTicker.tick((ClientLevel) (Object) this)) ci.cancel();
    }

    @Inject(method = "setSkyFlashTime", at = @At("HEAD"), cancellable = true)
    private void melnevex$softFlash(int time, CallbackInfo ci) {
        // only a new, stronger flash is offered to the client weather
        if (time <= skyFlashTime) return;
        // Cancelling skips the vanilla setter, so skyFlashTime keeps its old value. With
        // skyFlashTime 2, a request of 2 returns above and vanilla still runs.
        if (ClientWeather.askFlash((ClientLevel) (Object) this)) ci.cancel();
    }

    @ModifyReturnValue(
            method = "lambda$addEnvironmentAttributeLayers$0(Lorg/joml/Vector3fc;Lorg/joml/Vector3fc;I)Lorg/joml/Vector3fc;",
            at = @At("RETURN")
    )
    private Vector3fc melnevex$softFlashSky(Vector3fc skyColor) {
        // The colour is computed by the vanilla lambda first and then handed over for the flash to
        // adjust.
        return ClientWeather.flashSkyColour((ClientLevel) (Object) this, skyColor);
    }

    @ModifyReturnValue(
            method = "lambda$addEnvironmentAttributeLayers$1(Ljava/lang/Float;I)Ljava/lang/Float;",
            at = @At("RETURN")
    )
    private Float melnevex$softFlashLight(Float skyFactor) {
        // The vanilla sky factor is computed first and then handed over, like the colour above.
        return ClientWeather.flashSkyLight((ClientLevel) (Object) this, skyFactor);
    }
}
