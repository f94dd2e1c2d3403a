/*
 * Keeps one fish's schooling state: a follower holds its leader, and a leader's size counts itself
 * plus its followers. The follower's side does the counting, since follow and stopFollowing change
 * the leader's size, so every follow must be paired with a stopFollowing to keep that count right.
 * A size above 1 marks a leader, and a live leader reference marks a follower.
 */
package com.melnevex.adventure.creature.goal;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;

/** Schooling state of one fish: whom it follows and, as a leader, how many follow it. */
public final class School {
    private final int max;
    private @Nullable Mob leader;
    /**
     * Starts at 1 because the fish counts itself.
     */
    private int size = 1;

    public School(int max) {
        this.max = max;
    }

    public static @Nullable School of(Entity entity) {
        return entity instanceof Member member ? member.school() : null;
    }

    /** Implemented by mobs that can take part in a school. */
    public interface Member {
        @Nullable School school();
    }

    public int max() {
        return max;
    }

    public int size() {
        return size;
    }

    public boolean following() {
        // A dead leader counts as not following, though the reference stays until stopFollowing
        // clears it.
        return leader != null && leader.isAlive();
    }

    public boolean leads() {
        return size > 1;
    }

    public boolean canBeFollowed() {
        return leads() && size < max;
    }

    public void follow(Mob leader) {
        this.leader = leader;
        // The count only changes if the leader is a Member with a school; otherwise the leader is
        // just recorded.
        var theirs = School.of(leader);
        if (theirs != null) {
            theirs.size++;
        }
    }

    public void stopFollowing() {
        var theirs = leader == null ? null : School.of(leader);
        if (theirs != null) {
            theirs.size--;
        }
        leader = null;
    }

    /**
     * Size is checked before each candidate, so recruiting ends as soon as this school reaches
     * max; self, non-members and fish already following are skipped.
     */
    public void gather(Mob self, List<? extends Mob> others) {
        for (var other : others) {
            if (size >= max) {
                return;
            }
            var theirs = School.of(other);
            if (other != self && theirs != null && !theirs.following()) {
                theirs.follow(self);
            }
        }
    }

    public boolean nearLeader(Mob self) {
        // Compares squared distance, so 121 means 11 blocks.
        return leader != null && self.distanceToSqr(leader) <= 11 * 11;
    }

    public void swimToLeader(Mob self) {
        if (following()) {
            self.getNavigation().moveTo(leader, 1);
        }
    }

    public void tick(Mob self) {
        // Now and then a leader with none of its kind nearby goes back to being alone.
        if (leads() && self.getRandom().nextInt(200) == 1) {
            // getEntities leaves out self, so this counts only other fish of the same type within
            // 8 blocks.
            var near = self.level().getEntities(self, self.getBoundingBox().inflate(8), e -> e.getType() == self.getType()).size();
            if (near == 0) {
                // Only the count is reset; followers keep their leader reference.
                size = 1;
            }
        }
    }
}
