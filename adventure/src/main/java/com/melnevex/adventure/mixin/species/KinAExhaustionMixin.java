/*
 * Multiplies each food exhaustion amount a player receives by the ArcticFox and KinC factors
 * before causeFoodExhaustion uses it.
 */
package com.melnevex.adventure.mixin.species;

import com.melnevex.adventure.species.kit.ArcticFox;
import com.melnevex.adventure.species.kit.KinC;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Player.class)
abstract class KinAExhaustionMixin {
    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float melnevex$tiresInHeat(float amount) {
        Player player = (Player) (Object) this;
        // With factors 2 and 1, an amount of 0.1 becomes 0.2; a zero factor cancels it.
        return amount * ArcticFox.exhaustionFactor(player) * KinC.exhaustionFactor(player);
    }
}
