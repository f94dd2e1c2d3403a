/*
 * Poses the gazelle's bones for one frame. The tail sway is added first, in every state. After
 * that, at most one of three exclusive branches runs. Airborne is checked before the action, so a
 * leaping gazelle never shows the graze or rest pose.
 */
package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Pose-phase driver for the Gazelle: a constant tail sway, plus a leap pose
 * while airborne, a lowered head while grazing and folded legs while resting.
 * Positional offsets are scaled by {@link CreatureRenderState#ageScale}.
 */
public class GazelleModel extends CreatureModel {

    private final ModelPart body     = bone("body");
    private final ModelPart head     = bone("head");
    private final ModelPart tail     = bone("tail");
    private final ModelPart[] front  = {bone("leg_front_left"), bone("leg_front_right")};
    private final ModelPart[] hind   = {bone("leg_hind_left"),  bone("leg_hind_right")};

    public GazelleModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        final float s = state.ageScale;
        // baseline idle tail sway (every activity)
        this.tail.zRot += Mth.sin(state.ageInTicks * 0.9F) * 0.25F;

        // Leg and body pitches are assigned, not added, so the leap pose replaces any walk swing.
        // The tail's pitch is set to its initial pitch plus 1.1 rad.
        if (state.airborne) {
            for (final ModelPart leg : this.front) leg.xRot = 0.1F;
            for (final ModelPart leg : this.hind) leg.xRot = -0.1F;
            this.body.xRot = -0.06F;
            this.head.xRot -= 0.25F;
            this.tail.xRot = this.tail.getInitialPose().xRot() + 1.1F;
        } else if (state.action == CreatureAction.GRAZE) {
            // The head pitch is rebuilt from its initial pose plus 1.65 rad rather than added.
            // With ageScale 0.5 the head also moves by 1.5 in y and -1.0 in z.
            this.head.xRot = this.head.getInitialPose().xRot() + 1.65F;
            this.head.y += 3.0F * s;
            this.head.z -= 2.0F * s;
        } else if (state.action == CreatureAction.REST) {
            this.body.y += 9.0F * s;
            this.head.y += 10.0F * s;
            this.head.xRot += 0.9F;
            this.tail.y += 9.0F * s;
            for (final ModelPart leg : this.front) {
                // Front legs fold to -π/2 and hind legs to +π/2, so the pairs tuck in opposite
                // directions. All four legs drop 10·s, one unit more than the body's 9·s.
                leg.xRot = -(float) Math.PI / 2.0F;
                leg.y += 10.0F * s;
            }
            for (final ModelPart leg : this.hind) {
                leg.xRot = (float) Math.PI / 2.0F;
                leg.y += 10.0F * s;
            }
        }
    }
}
