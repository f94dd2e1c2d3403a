// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NonTameRandomTargetGoal
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.jspecify.annotations.Nullable;

/** Hunting for an animal that has no owner yet. */
public class NonTameRandomTargetGoal<T extends LivingEntity> extends NearestAttackableTargetGoal<T> {
    private final TamableAnimal tamableMob;

    public NonTameRandomTargetGoal(TamableAnimal tamableMob, Class<T> targetType, boolean mustSee,
                                   TargetingConditions.@Nullable Selector selector) {
        super(tamableMob, targetType, 10, mustSee, false, selector);
        this.tamableMob = tamableMob;
    }

    /**
     * Minecraft's version also overrides canContinueToUse to re-test its targeting conditions;
     * this stub keeps the parent's.
     */
    @Override
    public boolean canUse() {
        return !tamableMob.isTame() && super.canUse();
    }
}
