/*
 * Sends /time set to a marker through TimeCommands.moveToMarkerHere first. The global clock move
 * is used only when that returns null.
 */
package com.melnevex.core.mixin.time;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.melnevex.core.time.TimeCommands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.world.clock.ClockTimeMarker;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** {@code /time set <marker>} on local time reaches the marker where it is run ({@link TimeCommands#moveToMarkerHere}). */
@Mixin(TimeCommand.class)
abstract class TimeSetHereMixin {
    @WrapOperation(
            method = "setToMarker",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/clock/ServerClockManager;moveToTimeMarker(Lnet/minecraft/core/Holder;Lnet/minecraft/resources/ResourceKey;)Lnet/minecraft/world/clock/ServerClockManager$MoveResult;"))
    private static ServerClockManager.MoveResult melnevex$here(ServerClockManager clocks, Holder<WorldClock> clock,
            ResourceKey<ClockTimeMarker> id, Operation<ServerClockManager.MoveResult> original,
            @Local(argsOnly = true) CommandSourceStack source) {
        // The command source is passed on so the move can use the place where the command runs.
        ServerClockManager.MoveResult here = TimeCommands.moveToMarkerHere(source, clocks, clock, id);
        // A null result hands the call to the vanilla moveToTimeMarker with the same arguments.
        return here != null ? here : original.call(clocks, clock, id);
    }
}
