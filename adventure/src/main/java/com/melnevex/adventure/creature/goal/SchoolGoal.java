/*
 * Drives School as a movement goal for fish that don't lead. A fish keeps following while its
 * leader lives, and otherwise every nextLook ticks scans same-type members within 8 blocks for a
 * leader with room. If none is found, it gathers the nearby fish itself. While following, it
 * re-paths to the leader every 10 ticks, and stop gives up its place in the school.
 */
package com.melnevex.adventure.creature.goal;

import java.util.List;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/** Makes fish of the same type swim together. */
public class SchoolGoal extends Goal {
    private final PathfinderMob mob;
    private final School school;
    private int nextLook;
    private int nextPath;

    public SchoolGoal(PathfinderMob mob, School school) {
        this.mob = mob;
        this.school = school;

        nextLook = nextLook();
    }

    private int nextLook() {
        // The % 20 cuts the random part to 0..19, so the wait is 200 to 219 ticks before
        // reduction.
        return reducedTickDelay(200 + mob.getRandom().nextInt(200) % 20);
    }

    @Override
    public boolean canUse() {
        if (school.leads()) {
            return false;
        }
        if (school.following()) {
            return true;
        }

        if (nextLook > 0) {
            nextLook--;
            return false;
        }
        nextLook = nextLook();

        List<Mob> near = mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(8), other -> {
            var theirs = School.of(other);
            // Keeps fish that can take more followers or are alone; the mob itself can pass this
            // filter.
            return other.getType() == mob.getType() && theirs != null && (theirs.canBeFollowed() || !theirs.following());
        });

        // School.of cannot be null here because the filter above already required a school. With
        // no other leader that has room, the mob becomes the leader and gathers the loners itself.
        Mob leader = near.stream().filter(other -> other != mob && School.of(other).canBeFollowed()).findAny().orElse(mob);
        School.of(leader).gather(leader, near);
        // True only if another leader's gather recruited this fish.
        return school.following();
    }

    @Override
    public boolean canContinueToUse() {
        // Ends once the leader dies or is more than 11 blocks away.
        return school.following() && school.nearLeader(mob);
    }

    @Override
    public void start() {
        // Zero makes the first tick path at once.
        nextPath = 0;
    }

    @Override
    public void stop() {
        school.stopFollowing();
    }

    @Override
    public void tick() {
        if (--nextPath <= 0) {
            nextPath = adjustedTickDelay(10);
            school.swimToLeader(mob);
        }
    }
}
