// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingFallEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** A living entity lands after falling; cancelling it spares the fall damage. */
public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
    /**
     * Distance and multiplier are ignored, unlike NeoForge's getters and setters.
     */
    public LivingFallEvent(LivingEntity entity, double distance, float damageMultiplier) {
        super(entity);
    }

}
