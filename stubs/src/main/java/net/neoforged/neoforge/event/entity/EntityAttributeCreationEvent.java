// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus for mods to give their entity types attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {

    /**
     * Writes DefaultAttributes at once, unlike NeoForge, which gathers puts in the event's own
     * map.
     */
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (DefaultAttributes.hasSupplier(type)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + type);
        }
        DefaultAttributes.put(type, supplier);
    }
}
