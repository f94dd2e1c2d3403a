// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityTeleportEvent
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired before an entity is teleported; cancelling it keeps the entity put, and the target may be moved. */
public class EntityTeleportEvent extends EntityEvent implements ICancellableEvent {
    private double targetX;
    private double targetY;
    private double targetZ;

    public EntityTeleportEvent(Entity entity, Level level, double targetX, double targetY, double targetZ) {
        super(entity);
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
    }








    /**
     * This stub has no setters, so the target stays as built, unlike NeoForge, whose setTargetX,
     * setTargetY and setTargetZ let listeners move it.
     */
    public Vec3 getTarget() { return new Vec3(targetX, targetY, targetZ); }



    /** Fired for the /teleport and /tp commands. */
    public static class TeleportCommand extends EntityTeleportEvent {
        public TeleportCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, entity.level(), targetX, targetY, targetZ);
        }
    }

    /** Fired for the /spreadplayers command. */
    public static class SpreadPlayersCommand extends EntityTeleportEvent {
        public SpreadPlayersCommand(Entity entity, double targetX, double targetY, double targetZ) {
            super(entity, entity.level(), targetX, targetY, targetZ);
        }
    }
}
