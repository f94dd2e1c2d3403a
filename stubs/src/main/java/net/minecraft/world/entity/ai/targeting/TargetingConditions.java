// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Which entities a mob may pick as a target: range and an extra test. */
public class TargetingConditions {
    private double range = -1.0;
    private @Nullable Selector selector;


    public static TargetingConditions forNonCombat() {
        return new TargetingConditions();
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(@Nullable Selector selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(ServerLevel level, @Nullable LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.isAlive() || target.isSpectator()) return false;
        // Plain distance only; Minecraft also scales the range by the target's visibility and by
        // default needs a mob looker to see the target.
        if (range > 0 && looker != null && looker.distanceToSqr(target) > range * range) return false;
        return selector == null || selector.test(target, level);
    }

    /** An extra test on a candidate target. */
    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
