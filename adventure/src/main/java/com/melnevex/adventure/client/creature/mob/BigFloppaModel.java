/*
 * When the render state says the creature is sitting, lowers body, head, legs and tail by 4 units
 * scaled by age. It also turns the front legs by minus a quarter turn and the hind legs by plus a
 * quarter turn about x, and swings the tail up. Otherwise it leaves the rig's pose as is.
 */
package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Big Floppa: sits like a loaf when told to, tail curled round. */
public class BigFloppaModel extends CreatureModel {
    /**
     * Field initialisers run after super(root) has built the part lookup, so bone can be called
     * here.
     */
    private final ModelPart body = bone("body");
    private final ModelPart head = bone("head");
    private final ModelPart tail = bone("tail");
    private final ModelPart[] front = {bone("leg_front_left"), bone("leg_front_right")};
    private final ModelPart[] hind = {bone("leg_hind_left"), bone("leg_hind_right")};

    public BigFloppaModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        if (!state.isSitting) {
            return;
        }
        // Offsets scale with age, rotations do not, as in the other creature models.
        final float s = state.ageScale;
        // For example, an adult at ageScale 1 sinks 4 units, and a baby at 0.5 sinks 2.
        this.body.y += 4.0F * s;
        this.head.y += 4.0F * s;
        // The legs fold under the body, set from the authored pose so nothing builds up.
        for (final ModelPart leg : this.front) {
            leg.xRot = leg.getInitialPose().xRot() - Mth.HALF_PI;
            leg.y += 4.0F * s;
        }
        for (final ModelPart leg : this.hind) {
            leg.xRot = leg.getInitialPose().xRot() + Mth.HALF_PI;
            leg.y += 4.0F * s;
        }
        this.tail.y += 4.0F * s;
        // Set absolutely like the legs, so repeated frames do not add up; the swing is 1.2 radians
        // about x.
        this.tail.xRot = this.tail.getInitialPose().xRot() + 1.2F;
    }
}
