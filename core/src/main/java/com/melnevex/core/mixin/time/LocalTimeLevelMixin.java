/*
 * Attaches a LevelTime to each Level, created on first use and then reused. It sets the ticking
 * entity as the subject for the length of its tick. The sky darken and brightness queries answer
 * for the subject or the queried position. It also rewires the environment attribute layers: local
 * track samplers, and weather layers that are swapped in when available, plus extra layers added
 * at the end. The darken and brightness overrides take effect only while a subject has been
 * entered.
 */
package com.melnevex.core.mixin.time;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.melnevex.core.time.LevelTime;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.time.LocalTimeLayers;
import com.melnevex.core.time.LocalTimeLevel;
import com.melnevex.core.time.LocalTrackLayer;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributeLayer;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.attribute.WeatherAttributes;
import net.minecraft.world.clock.ClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.timeline.Timeline;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives every level its {@link LevelTime}, created on first use, for {@code LocalTime} to read, makes each
 * entity its subject while the level ticks it (the level's sky darkness and daylight are then the subject's),
 * reads the light at a position by that position's local sky, and puts the {@link LocalTimeLayers} on the level's environment
 * attribute layers.
 */
@Mixin(Level.class)
abstract class LocalTimeLevelMixin implements LocalTimeLevel {
    /**
     * This field stays null until melnevex$time is first called.
     */
    @Unique
    private @Nullable LevelTime melnevex$timeState;

    @Override
    public LevelTime melnevex$time() {
        LevelTime state = this.melnevex$timeState;
        // The state is created on the first call and cached in the field, so every later call
        // returns the same object.
        if (state == null) {
            state = LevelTime.create((Level) (Object) this);
            this.melnevex$timeState = state;
        }
        return state;
    }

    /** While the level ticks an entity, the entity is the subject its time and weather are read for. */
    @WrapMethod(method = "guardEntityTick")
    private void melnevex$tickAsSubject(Consumer<Entity> tick, Entity entity, Operation<Void> original) {
        LevelTime state = melnevex$time();
        // enter returns the subject that was there before. It is put back in finally, so nested
        // ticks and exceptions thrown by a tick still leave the earlier subject in place.
        Entity previous = LevelTime.enter(state, entity);
        try {
            original.call(tick, entity);
        } finally {
            LevelTime.leave(state, previous);
        }
    }

    /** Inside an entity's tick on a local-time planet (or under captured sunlight), the sky is the subject's own. */
    @Inject(method = "getSkyDarken", at = @At("HEAD"), cancellable = true)
    private void melnevex$subjectDarken(CallbackInfoReturnable<Integer> cir) {
        Entity subject = LevelTime.localSubject((Level) (Object) this);
        // With no local subject the vanilla value is computed. Otherwise the darken value is read
        // at the subject's block position.
        if (subject != null) cir.setReturnValue(LocalTime.skyDarken((Level) (Object) this, subject.blockPosition()));
    }

    @Inject(method = "isBrightOutside", at = @At("HEAD"), cancellable = true)
    private void melnevex$subjectBright(CallbackInfoReturnable<Boolean> cir) {
        Entity subject = LevelTime.localSubject((Level) (Object) this);
        // The same null rule applies as for darken. The subject's block position decides whether
        // it is bright.
        if (subject != null) cir.setReturnValue(LocalTime.isBright((Level) (Object) this, subject.blockPosition()));
    }

    /** The light at a position is darkened by the sky of that position's own local time. */
    @WrapOperation(
            method = {"getMaxLocalRawBrightness(Lnet/minecraft/core/BlockPos;)I", "getEffectiveSkyBrightness"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getSkyDarken()I"))
    private int melnevex$localDarken(Level level, Operation<Integer> original, @Local(argsOnly = true) BlockPos pos) {
        // The original call is never made. The pos argument of the wrapped method picks the local
        // sky.
        return LocalTime.skyDarken(level, pos);
    }

    /** The dimension's timelines are read at the local time of the sampled position (see AttributeSamplerMixin). */
    @WrapOperation(
            method = "addEnvironmentAttributeLayers",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/timeline/Timeline;createTrackSampler(Lnet/minecraft/world/attribute/EnvironmentAttribute;Lnet/minecraft/world/clock/ClockManager;)Lnet/minecraft/world/attribute/EnvironmentAttributeLayer$TimeBased;"),
            require = 0)
    private EnvironmentAttributeLayer.TimeBased<?> melnevex$localTrack(Timeline timeline, EnvironmentAttribute<?> attribute,
                                                                      ClockManager clocks, Operation<EnvironmentAttributeLayer.TimeBased<?>> original) {
        // The clock manager and the original sampler are ignored, and the local track layer takes
        // their place.
        return LocalTrackLayer.of((Level) (Object) this, timeline, attribute);
    }

    /** The installed weather's layers replace the built-in weather layers; without it they stay. */
    @WrapOperation(
            method = "addEnvironmentAttributeLayers",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/attribute/WeatherAttributes;addBuiltinLayers(Lnet/minecraft/world/attribute/EnvironmentAttributeSystem$Builder;Lnet/minecraft/world/attribute/WeatherAttributes$WeatherAccess;)V"),
            require = 0)
    private void melnevex$localWeather(EnvironmentAttributeSystem.Builder builder, WeatherAttributes.WeatherAccess weather,
                                       Operation<Void> original) {
        // addWeather reports whether it added layers. The built-in weather layers run only when it
        // did not.
        if (!LocalTimeLayers.addWeather(builder, (Level) (Object) this)) {
            original.call(builder, weather);
        }
    }

    /** The nap bed and physical daylight go on after the level's own layers. */
    @Inject(method = "addEnvironmentAttributeLayers", at = @At("RETURN"))
    private void melnevex$localLayers(EnvironmentAttributeSystem.Builder builder,
                                      CallbackInfoReturnable<EnvironmentAttributeSystem.Builder> cir) {
        LocalTimeLayers.add(builder, (Level) (Object) this);
    }
}
