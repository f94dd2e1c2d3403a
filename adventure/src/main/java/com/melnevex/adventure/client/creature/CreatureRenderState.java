/*
 * Per-frame snapshot fields that CreatureRenderer fills in extractRenderState and reads when
 * posing, sinking, tinting the collar and lighting the glow layer.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.item.DyeColor;

import org.jspecify.annotations.Nullable;

/** Extracted once per frame; keeps rendering off the live entity. */
public class CreatureRenderState extends LivingEntityRenderState {
    public boolean isSitting;
    public boolean isCrouching;
    public boolean isSprinting;
    public boolean airborne;
    public boolean isAggressive;
    public float attackTime;
    public @Nullable DyeColor collarColor;
    /**
     * Defaults to NONE, so mobs that don't report an action render with no hide offset.
     */
    public CreatureAction action = CreatureAction.NONE;

    public boolean swimming;
    public float swimPitch;
    /**
     * A value of 1 means full glow, which is the value used for non-pulsing creatures.
     */
    public float glow = 1f;
}
