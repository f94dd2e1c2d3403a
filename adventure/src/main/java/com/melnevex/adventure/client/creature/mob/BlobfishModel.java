/*
 * Scales the body part each frame. In water or while swimming it swells and shrinks uniformly; on
 * land it is squashed flat, widened and lowered. The factors multiply whatever scale the frame
 * started with after the reset and the rig.
 */
package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** The blobfish: a soft body that breathes slowly in the water and slumps flat out of it. */
public class BlobfishModel extends CreatureModel {
    private final ModelPart body = bone("body");

    public BlobfishModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        if (state.swimming || state.isInWater) {
            // A slow swell over about three seconds.
            final float swell = 1.0F + 0.04F * Mth.sin(state.ageInTicks * 0.1F);
            this.body.xScale *= swell;
            this.body.yScale *= swell;
            this.body.zScale *= swell;
            return;
        }
        // Out of the water it sags: lower and wider.
        this.body.yScale *= 0.75F;
        this.body.xScale *= 1.15F;
        this.body.zScale *= 1.1F;
        // The offset scales with age like the other creature models: 1.5 units for an adult, 0.75
        // for a baby.
        this.body.y += 1.5F * state.ageScale;
    }
}
