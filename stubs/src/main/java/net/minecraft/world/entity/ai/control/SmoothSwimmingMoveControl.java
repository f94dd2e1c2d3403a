// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Movement through water with bounded pitch and yaw changes and speed factors in and out of water. */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    /**
     * maxTurnX and maxTurnY are ignored in this stub; Minecraft's control bounds each tick's pitch
     * and yaw change by them.
     */
    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
                                     float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    @Override
    public void tick() {
        // Out of water a swimmer only creeps along, and only when it may leave the water at all.
        if (!mob.isInWater() && !applyGravity) return;
        double keep = speedModifier;
        speedModifier = keep * (mob.isInWater() ? inWaterSpeedModifier * 10 : outsideWaterSpeedModifier * 10);
        super.tick();
        speedModifier = keep;
    }

}
