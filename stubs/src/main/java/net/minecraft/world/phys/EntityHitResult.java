// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A hit on an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    /**
     * Only the two-argument constructor exists in this stub; Minecraft also has one that takes the
     * entity alone and uses the entity's own position.
     */
    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
