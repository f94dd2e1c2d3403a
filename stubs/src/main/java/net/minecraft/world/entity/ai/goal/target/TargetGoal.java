// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.TargetGoal
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

import org.jspecify.annotations.Nullable;

/** A goal that picks the mob's target and keeps it while it stays in reach. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected @Nullable LivingEntity targetMob;

    /**
     * mustSee is dropped here; in Minecraft it lets the target go once it stays out of sight too
     * long.
     */
    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        if (target == null || !target.isAlive() || !mob.canAttack(target)) return false;
        double range = getFollowDistance();
        if (mob.distanceToSqr(target) > range * range) return false;
        mob.setTarget(target);
        return true;
    }

    @Override
    public void start() {
        if (targetMob != null) mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
