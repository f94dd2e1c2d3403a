// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityMountEvent
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** An entity starts or stops riding another; cancelling it keeps things as they were. */
public class EntityMountEvent extends EntityEvent implements ICancellableEvent {
    private final Entity entityMounting;
    private final @Nullable Entity entityBeingMounted;
    private final boolean isMounting;

    /**
     * The level is dropped here, unlike NeoForge, whose event keeps it for getLevel.
     */
    public EntityMountEvent(Entity entityMounting, @Nullable Entity entityBeingMounted, Level level, boolean isMounting) {
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.isMounting = isMounting;
    }

    public boolean isMounting() { return isMounting; }


    public Entity getEntityMounting() { return entityMounting; }

    public @Nullable Entity getEntityBeingMounted() { return entityBeingMounted; }

}
