/*
 * Flaps the owl's wings only while it is airborne, setting each wing's roll from its rest pose on
 * every pose call.
 */
package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** The owl: wings that beat while airborne. */
public class OwlModel extends CreatureModel {
    private final ModelPart wingLeft = bone("wing_left");
    private final ModelPart wingRight = bone("wing_right");

    public OwlModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        // On the ground the wings keep their rest pose.
        if (!state.airborne) {
            return;
        }
        // The base of π/2 plus a sine swing of ±0.6 keeps the spread between about 0.97 and 2.17
        // radians, with one full beat about every 4.8 ticks.
        final float spread = (float) (Math.PI / 2) + Mth.sin(state.ageInTicks * 1.3f) * 0.6f;
        // This is assigned rather than added, so no angle builds up across frames, and the
        // opposite signs mirror the two wings.
        this.wingLeft.zRot = this.wingLeft.getInitialPose().zRot() - spread;
        this.wingRight.zRot = this.wingRight.getInitialPose().zRot() + spread;
    }
}
