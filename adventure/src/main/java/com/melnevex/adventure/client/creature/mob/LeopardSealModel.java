package com.melnevex.adventure.client.creature.mob;

import com.melnevex.adventure.client.creature.CreatureModel;
import com.melnevex.adventure.client.creature.CreatureRenderState;
import com.melnevex.adventure.creature.CreatureAction;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** The leopard seal: a resting pose, and a humping shuffle when moving on land. */
public class LeopardSealModel extends CreatureModel {
    private final ModelPart body = bone("body");
    private final ModelPart head = bone("head");
    private final ModelPart tail = bone("tail");
    private final ModelPart finLeft = bone("fin_left");
    private final ModelPart finRight = bone("fin_right");

    public LeopardSealModel(final ModelPart root) {
        super(root);
    }

    @Override
    protected void pose(final CreatureRenderState state) {
        // Resting offsets are added to the pose and skip all movement below.
        if (state.action == CreatureAction.REST) {
            this.head.xRot += 0.12f;
            // Scaled by ageScale so a baby's head drops by a proportionally smaller amount.
            this.head.y += 0.8f * state.ageScale;
            this.finLeft.zRot -= 0.35f;
            this.finRight.zRot += 0.35f;
            this.tail.xRot -= 0.1f;
            return;
        }
        // Out of the water the tail goes back to its rest angle.
        if (!state.swimming) {
            // Reset rather than offset, so no swim tilt carries over onto land.
            this.tail.xRot = this.tail.getInitialPose().xRot();
        }
        // Below 0.05 walk speed the body holds still, to avoid jitter when it barely moves.
        if (!state.swimming && state.walkAnimationSpeed > 0.05f) {
            // On land it moves by rocking its body; only the upward half of the wave lifts it.
            final float hump = Mth.sin(state.walkAnimationPos * 0.9f) * state.walkAnimationSpeed;
            // Only positive hump lifts the body; at speed 1 and full age, the peak is 1.5 units.
            this.body.y -= Math.max(0.0f, hump) * 1.5f * state.ageScale;
            // Head and tail tilt in opposite directions across the whole wave, both halves
            // included.
            this.head.xRot -= hump * 0.15f;
            this.tail.xRot += hump * 0.15f;
        }
    }
}
