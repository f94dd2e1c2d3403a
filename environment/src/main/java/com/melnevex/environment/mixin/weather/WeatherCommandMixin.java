/*
 * Hooks the start of each of the three vanilla weather setters and asks WeatherCommands first. A
 * non-null answer becomes the command's return value, and the vanilla body is skipped. A null
 * answer lets vanilla run unchanged.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.server.WeatherCommands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.WeatherCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes vanilla {@code /weather clear|rain|thunder} to the local versions in
 * {@link WeatherCommands} where the level has local weather; elsewhere vanilla runs as before.
 */
@Mixin(WeatherCommand.class)
abstract class WeatherCommandMixin {

    /**
     * The hook runs at HEAD, so the vanilla weather state is left untouched whenever the local
     * path answers.
     */
    @Inject(method = "setClear", at = @At("HEAD"), cancellable = true)
    private static void melnevex$localClear(CommandSourceStack source, int time, CallbackInfoReturnable<Integer> cir) {
        Integer local = WeatherCommands.clear(source, time);
        // Null means the level has no local weather; only then does the vanilla setter go on to
        // change the level-wide weather.
        if (local != null) cir.setReturnValue(local);
    }

    @Inject(method = "setRain", at = @At("HEAD"), cancellable = true)
    private static void melnevex$localRain(CommandSourceStack source, int time, CallbackInfoReturnable<Integer> cir) {
        Integer local = WeatherCommands.rain(source, time);
        if (local != null) cir.setReturnValue(local);
    }

    @Inject(method = "setThunder", at = @At("HEAD"), cancellable = true)
    private static void melnevex$localThunder(CommandSourceStack source, int time, CallbackInfoReturnable<Integer> cir) {
        Integer local = WeatherCommands.thunder(source, time);
        if (local != null) cir.setReturnValue(local);
    }
}
