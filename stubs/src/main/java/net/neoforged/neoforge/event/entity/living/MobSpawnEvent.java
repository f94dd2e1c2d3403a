// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobSpawnEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

import org.jspecify.annotations.Nullable;

/** Fired around a mob's spawn: where, why and whether it may. */
public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;
    private final double x;
    private final double y;
    private final double z;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /** Whether a mob may spawn at the spot, before its own checks; FAIL stops it, SUCCEED skips them. */
    public static class PositionCheck extends MobSpawnEvent {
        private final EntitySpawnReason spawnType;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) {
            super(mob, level, mob.getX(), mob.getY(), mob.getZ());
            this.spawnType = spawnType;
        }

        public EntitySpawnReason getSpawnType() { return spawnType; }

        public void setResult(Result result) { this.result = result; }

        public Result getResult() { return result; }

        /** The outcome of the check. */
        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
