/*
 * Changes two steps of startSleepInBed: the bed rule's darkness check goes through SleepRules with
 * the bed position, and each stat reset happens only if SleepRules allows it.
 */
package com.melnevex.core.mixin.time;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.melnevex.core.time.SleepRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lying down on local time: whether a player may (see {@link SleepRules#canLieDown}) and which stats it resets. */
@Mixin(ServerPlayer.class)
abstract class BedLieDownMixin {
    /** A bed that needs the dark asks the sky at the bed, not the level's clock. */
    @WrapOperation(
            method = "startSleepInBed",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/attribute/BedRule;canSleep(Lnet/minecraft/world/level/Level;)Z"))
    private boolean melnevex$localDark(BedRule rule, Level level, Operation<Boolean> original,
                                       @Local(argsOnly = true) BlockPos pos) {
        // The vanilla answer is worked out first and then passed in, so canLieDown can fall back
        // on it or override it.
        return SleepRules.canLieDown(rule, level, pos, original.call(rule, level));
    }

    /** The time since rest is left for {@code SleepRules.rest} to clear once the sleeper has lain long enough. */
    @WrapWithCondition(
            method = "startSleepInBed",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;resetStat(Lnet/minecraft/stats/Stat;)V"))
    private boolean melnevex$rests(ServerPlayer self, Stat<?> stat) {
        // If this returns false, that resetStat call is skipped for this stat only.
        return SleepRules.restsOnLyingDown(stat);
    }
}
