// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A mob's goals by priority (lower first). Each tick: running goals that can no longer continue
 * stop; then each idle goal that can be used starts, taking its flags from running goals of a
 * later priority that may be interrupted; then the running goals tick.
 */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }


    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (filter.test(wrapped.getGoal())) {
                wrapped.stop();
                goals.remove(wrapped);
            }
        }
    }



    public void tick() {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.isRunning() || !goals.contains(wrapped)) continue;
            EnumSet<Goal.Flag> wanted = wrapped.getFlags();
            List<WrappedGoal> blockers = new ArrayList<>();
            boolean free = true;
            for (WrappedGoal other : goals) {
                if (!other.isRunning() || other == wrapped) continue;
                boolean overlaps = other.getFlags().stream().anyMatch(wanted::contains);
                if (!overlaps) continue;
                if (other.getPriority() > wrapped.getPriority() && other.isInterruptable()) blockers.add(other);
                else free = false;
            }
            if (free && wrapped.canUse()) {
                blockers.forEach(WrappedGoal::stop);
                wrapped.start();
            }
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.isRunning()) wrapped.tick();
        }
    }
}
