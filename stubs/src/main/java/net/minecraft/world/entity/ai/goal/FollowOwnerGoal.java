// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FollowOwnerGoal
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

/** A tame animal keeps up with its owner: it starts following past one distance and stops inside another. */
public class FollowOwnerGoal extends Goal {
    private final TamableAnimal tamable;
    private final double speedModifier;
    private final float startDistance;
    private final float stopDistance;

    public FollowOwnerGoal(TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance) {
        this.tamable = tamable;
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = tamable.getOwner();
        return owner != null && !owner.isSpectator() && !tamable.isOrderedToSit()
                && tamable.distanceToSqr(owner) >= startDistance * startDistance;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity owner = tamable.getOwner();
        return owner != null && !tamable.isOrderedToSit() && tamable.distanceToSqr(owner) > stopDistance * stopDistance;
    }

    @Override
    public void stop() {
        tamable.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity owner = tamable.getOwner();
        if (owner == null) return;
        tamable.getLookControl().setLookAt(owner);
        // Only ever walks; Minecraft's goal teleports the animal near its owner once it falls far
        // behind.
        tamable.getNavigation().moveTo(owner, speedModifier);
    }
}
