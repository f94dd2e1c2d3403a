// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Where a mob is walking to. No pathfinding here: it keeps the goal, and the mob steps straight at it. */
public class PathNavigation {
    private final Mob mob;
    private @Nullable Vec3 goal;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public PathNavigation(Mob mob, Level level) {
        this(mob);
    }

    private boolean canFloat;
    private boolean canOpenDoors;

    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }


    /** Hands the goal to the mob's move control until it is reached. */
    public void tick() {
        if (goal == null) return;
        if (mob.position().distanceToSqr(goal) < 0.25) {
            goal = null;
            return;
        }
        mob.getMoveControl().setWantedPosition(goal.x, goal.y, goal.z, speed);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.goal = new Vec3(x, y, z);
        this.speed = speed;
        // Always reports success; Minecraft returns false when it can make no path to the point.
        return true;
    }

    /** Walks to within {@code accuracy} blocks of the point. */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        // The accuracy is dropped here; Minecraft lets the path end that many blocks short of the
        // point.
        return moveTo(x, y, z, speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public void stop() {
        goal = null;
    }

    public boolean isDone() {
        return goal == null;
    }

    public @Nullable Vec3 goal() { return goal; }


    /** The point the mob is walking to, or null when it has no path. */
    public net.minecraft.core.@Nullable BlockPos getTargetPos() {
        return goal == null ? null : net.minecraft.core.BlockPos.containing(goal);
    }
}
