// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired when a bolt strikes an entity; cancelling it spares the entity. */
public class EntityStruckByLightningEvent extends EntityEvent implements ICancellableEvent {
    /**
     * The bolt is ignored here; NeoForge keeps it for getLightning.
     */
    public EntityStruckByLightningEvent(Entity entity, LightningBolt lightning) {
        super(entity);
    }

}
