package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Pose-phase driver for the Leopard Seal: a resting pose with splayed fins,
 * and on land a humping crawl driven by the walk animation.
 */
public class LeopardSealModel extends CreatureModel {

    private final ModelPart body      = bone("body");
    private final ModelPart head      = bone("head");
    private final ModelPart tail      = bone("tail");
    private final ModelPart finLeft   = bone("fin_left");
    private final ModelPart finRight  = bone("fin_right");

    public LeopardSealModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        // The early return means the crawl and tail reset never run while resting, even on land.
        if (state.action == CreatureAction.REST) {
            this.head.xRot += 0.12F;
            this.head.y += 0.8F * state.ageScale;

            this.finLeft.zRot += 0.35F;  // splayed out to either side
            this.finRight.zRot -= 0.35F;

            this.tail.xRot -= 0.1F;
            return;
        }
        if (!state.swimming) {
            // Reset before the hump term below adds to it, so the tail sits at default + hump *
            // 0.15 rather than drifting.
            this.tail.xRot = this.tail.getInitialPose().xRot(); // out of water the tail rests at its default pitch
        }
        // Near-zero walk speeds are skipped so a standing seal does not twitch.
        if (!state.swimming && state.walkAnimationSpeed > 0.05F) {
            // the body only rises on the positive half of the wave; head and tail rock opposite ways
            final float hump = Mth.sin(state.walkAnimationPos * 0.9F) * state.walkAnimationSpeed;
            // At sin = 1 and speed 0.9, hump = 0.9 and the body lifts 1.35 units at full scale;
            // negative humps are clamped to no lift.
            this.body.y -= Math.max(0.0F, hump) * 1.5F * state.ageScale;
            this.head.xRot -= hump * 0.15F;
            this.tail.xRot += hump * 0.15F;
        }
    }
}
