package com.melnevex.adventure.creature.goal;

import com.melnevex.adventure.creature.Creature;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Seek or shy away from light. Only kicks in when a better spot was found nearby: {@code
 * Creature.Light.SHY} needs darker ground, {@code SEEKING} needs brighter ground.
 */
public class LightGoal extends Goal {
    /** Light levels above which shy creatures, and below which seeking ones, want to move. */
    public static final int SHY_ABOVE = 3;
    public static final int SEEKS_BELOW = 12;
    private static final int TRIES = 8;

    private final PathfinderMob mob;
    private final Creature.Light light;
    private final boolean swims;
    private final double speedModifier;
    private int nextCheck;
    private @Nullable Vec3 target;

    public LightGoal(PathfinderMob mob, Creature.Light light, boolean swims, double speedModifier) {
        this.mob = mob;
        this.light = light;
        this.swims = swims;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    /** Whether the light level {@code here} makes the creature want to move. */
    public static boolean uncomfortable(Creature.Light light, int here) {
        return switch (light) {
            // Nothing to avoid.
            case ANY -> false;
            // Light 4 and up is too bright for a shy creature; 0 to 3 is fine.
            case SHY -> here > SHY_ABOVE;
            // Light 11 and down is too dark for a seeking creature; 12 and up is fine.
            case SEEKING -> here < SEEKS_BELOW;
        };
    }

    /** Whether ground with {@code there} is worth more than ground with {@code best}. */
    public static boolean better(Creature.Light light, int best, int there) {
        return switch (light) {
            // Without a preference no spot is ever better, so canUse never finds a target.
            case ANY -> false;
            case SHY -> there < best;
            case SEEKING -> there > best;
        };
    }

    private int lightAt(BlockPos pos) {
        return mob.level().getMaxLocalRawBrightness(pos);
    }

    @Override
    public boolean canUse() {
        if (--nextCheck > 0) {
            return false;
        }
        // Rechecked every 40 to 79 ticks, before reducedTickDelay.
        nextCheck = reducedTickDelay(40 + mob.getRandom().nextInt(40));

        // best starts as the light where the mob stands, so a target is only kept if it is
        // strictly better than staying put.
        var best = lightAt(mob.blockPosition());
        if (!uncomfortable(light, best)) {
            return false;
        }
        // Keep the best of a few random nearby spots.
        target = null;
        for (var i = 0; i < TRIES; i++) {
            // Either finder may return null when no spot is found; that try is skipped.
            var there = swims
                ? BehaviorUtils.getRandomSwimmablePos(mob, 8, 4)
                : DefaultRandomPos.getPos(mob, 8, 4);
            if (there != null) {
                var lit = lightAt(BlockPos.containing(there));
                // Each hit raises best, so later tries must beat the best found so far, not only
                // the light here.
                if (better(light, best, lit)) {
                    best = lit;
                    target = there;
                }
            }
        }
        return target != null;
    }

    @Override
    public void start() {
        if (target != null) {
            mob.getNavigation().moveTo(target.x, target.y, target.z, speedModifier);
        }
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void stop() {
        target = null;
    }
}
