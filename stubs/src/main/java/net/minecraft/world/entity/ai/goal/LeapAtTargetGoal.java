// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.LeapAtTargetGoal
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** From the ground, leaps at a target two to four blocks away. */
public class LeapAtTargetGoal extends Goal {
    private final Mob mob;
    private final float yd;

    public LeapAtTargetGoal(Mob mob, float yd) {
        this.mob = mob;
        this.yd = yd;
        setFlags(EnumSet.of(Flag.JUMP, Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !mob.onGround()) return false;
        double d = mob.distanceToSqr(target);
        return d >= 4.0 && d <= 16.0 && mob.getRandom().nextInt(5) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.onGround();
    }

    @Override
    public void start() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        Vec3 flat = new Vec3(target.getX() - mob.getX(), 0.0, target.getZ() - mob.getZ());
        // Minecraft also adds a fifth of the mob's current motion to this push; the stub does not.
        if (flat.lengthSqr() > 1.0E-7) flat = flat.normalize().scale(0.4);
        mob.setDeltaMovement(flat.x, yd, flat.z);
    }
}
