/*
 * Hands the server level's weather work to a planet weather whenever LocalWeathers.server returns
 * one for the level, and otherwise leaves each path to vanilla. The weather cycle is stopped where
 * vanilla first writes oThunderLevel, and lightning for each chunk goes to WeatherLightning.
 * Inside tickPrecipitation, the rain check, the snow depth rule, the snow and freeze tests and the
 * precipitation type are each wrapped. After it, WeatherSnow settles and then melts snow at the
 * same position. Each chunk tick also starts with WeatherSnow's extra ticks. No state is shared
 * between hooks: each one looks up the planet again.
 */
package com.melnevex.environment.mixin.weather;

import com.melnevex.environment.weather.server.LocalWeathers;
import com.melnevex.environment.weather.server.PlanetWeather;
import com.melnevex.environment.weather.server.WeatherLightning;
import com.melnevex.environment.weather.server.WeatherSnow;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The weather slice of ServerLevel. Levels with a planet weather get lightning, precipitation
 * and snow from it; all other levels keep vanilla behaviour.
 */
@Mixin(ServerLevel.class)
abstract class ServerLevelWeatherMixin {

    /**
     * The mixin class is not a ServerLevel to the compiler, so the cast has to go through Object.
     */
    @Unique
    private ServerLevel melnevex$self() {
        return (ServerLevel) (Object) this;
    }

    @Inject(
            method = "advanceWeatherCycle",
            at = @At(value = "FIELD", target = "Lnet/minecraft/server/level/ServerLevel;oThunderLevel:F",
                    ordinal = 0, opcode = Opcodes.PUTFIELD),
            cancellable = true
    )
    private void melnevex$planetSkipsEasing(CallbackInfo ci) {
        // A null planet returns before any change, so the vanilla cycle runs in full. Otherwise,
        // cancelling at the first write to oThunderLevel skips that write and everything after it,
        // while code before that point still runs.
        var self = melnevex$self();
        if (LocalWeathers.server(self) == null) return;

        // vanilla rain and thunder levels are cleared and their easing skipped
        self.rainLevel = 0.0F;
        self.oRainLevel = 0.0F;
        self.thunderLevel = 0.0F;
        self.oThunderLevel = 0.0F;

        // Cancelling after the zeroing keeps the vanilla easing from moving the four levels back
        // up in this call.
        ci.cancel();
    }

    @Inject(method = "tickThunder", at = @At("HEAD"), cancellable = true)
    private void melnevex$localLightning(LevelChunk chunk, CallbackInfo ci) {
        var self = melnevex$self();
        var planet = LocalWeathers.server(self);
        if (planet == null) return;
        // The planet decides lightning for this chunk, and vanilla thunder for the chunk is
        // skipped entirely.
        WeatherLightning.tickChunk(self, planet, chunk);
        ci.cancel();
    }

    @WrapOperation(
            method = "tickPrecipitation",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;isRaining()Z"
            )
    )
    private boolean melnevex$precipitationHere(ServerLevel level, Operation<Boolean> original,
                                               @Local(argsOnly = true) BlockPos pos) {
        PlanetWeather planet = LocalWeathers.server(level);
        // The wet check uses only the column's x and z, so the height of the position plays no
        // part in it.
        return planet != null ? planet.columns().wet(pos.getX(), pos.getZ()) : original.call(level);
    }

    @WrapOperation(
            method = "tickPrecipitation",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/gamerules/GameRules;get(Lnet/minecraft/world/level/gamerules/GameRule;)Ljava/lang/Object;"
            )
    )
    private Object melnevex$blizzardDepth(GameRules rules, GameRule<?> rule,
                                          Operation<Object> original,
                                          @Local(argsOnly = true) BlockPos pos) {
        // The original lookup always runs. Other rules, and any value that is not an Integer, go
        // back to vanilla unchanged.
        Object value = original.call(rules, rule);
        // only the snow accumulation height is adjusted by the planet weather
        if (rule != GameRules.MAX_SNOW_ACCUMULATION_HEIGHT || !(value instanceof Integer vanilla)) return value;
        var self = melnevex$self();
        var planet = LocalWeathers.server(self);
        // WeatherSnow.cap receives the vanilla height as its starting value.
        return planet != null ? WeatherSnow.cap(self, planet, pos, vanilla) : value;
    }

    @WrapOperation(
            method = "tickPrecipitation",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;shouldSnow(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)Z")
    )
    private boolean melnevex$snowByTheAir(Biome biome, LevelReader reader, BlockPos pos, Operation<Boolean> original) {
        var self = melnevex$self();
        // When a planet exists, the biome's own snow test is never called and the reader argument
        // goes unused.
        return LocalWeathers.server(self) != null ? WeatherSnow.snows(self, biome, pos) : original.call(biome, reader, pos);
    }

    @WrapOperation(
            method = "tickPrecipitation",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;shouldFreeze(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)Z")
    )
    private boolean melnevex$freezeByTheAir(Biome biome, LevelReader reader, BlockPos pos, Operation<Boolean> original) {
        boolean vanilla = original.call(biome, reader, pos);
        var self = melnevex$self();
        // The planet can only veto freezing and never adds it. If vanilla says false, the result
        // is false whatever WeatherSnow.freezes would say.
        return vanilla && (LocalWeathers.server(self) == null || WeatherSnow.freezes(self, pos));
    }

    @WrapOperation(
            method = "tickPrecipitation",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/world/level/biome/Biome$Precipitation;"
            )
    )
    private Biome.Precipitation melnevex$fallsByTheAir(Biome biome, BlockPos pos, int seaLevel,
                                                        Operation<Biome.Precipitation> original) {
        Biome.Precipitation vanilla = original.call(biome, pos, seaLevel);
        var self = melnevex$self();
        // Same pattern as the client and level hooks: vanilla first, then LocalWeathers.falls only
        // when a planet exists.
        return LocalWeathers.server(self) != null ? LocalWeathers.falls(self, pos, vanilla) : vanilla;
    }

    /**
     * TAIL targets the last return, so an earlier return from tickPrecipitation skips this hook.
     */
    @Inject(method = "tickPrecipitation", at = @At("TAIL"))
    private void melnevex$settle(BlockPos pos, CallbackInfo ci) {
        var self = melnevex$self();
        var planet = LocalWeathers.server(self);
        if (planet == null) return;
        // Settling runs before melting, so snow added here can be melted in the same call.
        WeatherSnow.settle(self, planet, pos);
        WeatherSnow.melt(self, pos);
    }

    @Inject(method = "tickChunk", at = @At("HEAD"))
    private void melnevex$blizzardTicks(LevelChunk chunk, int tickSpeed, CallbackInfo ci) {
        var self = melnevex$self();
        var planet = LocalWeathers.server(self);
        // Runs at HEAD, before the vanilla chunk work, with the same tickSpeed the chunk tick
        // received.
        if (planet != null) WeatherSnow.extraTicks(self, planet, chunk, tickSpeed);
    }
}
