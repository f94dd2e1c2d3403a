package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Pose-phase driver for the Meerkat: during the UPRIGHT action the body is
 * pitched nearly vertical, with head, forelegs and tail moved to follow.
 */
public class MeerkatModel extends CreatureModel {

    private final ModelPart body       = bone("body");
    private final ModelPart head       = bone("head");
    private final ModelPart tail       = bone("tail");
    private final ModelPart frontLeft  = bone("leg_front_left");
    private final ModelPart frontRight = bone("leg_front_right");

    public MeerkatModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        // Every other action leaves this model's pose untouched.
        if (state.action != CreatureAction.UPRIGHT) return;
        final float s = state.ageScale;

        // Absolute pitch just short of a quarter turn (about 1.571 rad).
        this.body.xRot = -1.45F; // stood nearly vertical
        this.head.y -= 5.2F * s; // head moved up and forward onto the raised body
        this.head.z += 8.15F * s;

        for (final ModelPart leg : new ModelPart[] { this.frontLeft, this.frontRight }) {
            leg.xRot = -0.3F;
            leg.y -= 5.0F * s; // forelegs lifted along with the chest
            leg.z += 5.4F * s;
        }
        this.tail.y += 4.0F * s;
        // Pitch is zeroed outright, replacing the tail's initial pitch; the yaw turns it to one
        // side.
        this.tail.xRot = 0.0F;
        this.tail.yRot = 0.3F;
    }
}
