// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent
package net.neoforged.neoforge.event.entity;

import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired on the mod bus after {@link EntityAttributeCreationEvent}, for mods to add attributes to
 * types that already have a supplier; the additions are merged in by {@link #finish()}.
 */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, Map<Holder<Attribute>, Double>> added = new LinkedHashMap<>();

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute, double value) {
        added.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        add(type, attribute, attribute.value().getDefaultValue());
    }

    public boolean has(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        Map<Holder<Attribute>, Double> mine = added.get(type);
        if (mine != null && mine.keySet().stream().anyMatch(a -> a.value() == attribute.value())) return true;
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        return supplier != null && supplier.hasAttribute(attribute);
    }

    /** Merges every addition into the types' suppliers; the host calls this after posting. */
    public void finish() {
        // NeoForge merges additions itself after posting and has no public finish; here nothing
        // reaches DefaultAttributes until the caller runs this.
        added.forEach((type, attributes) -> {
            AttributeSupplier old = DefaultAttributes.getSupplier(type);
            AttributeSupplier.Builder builder = old == null ? LivingEntity.createLivingAttributes() : old.toBuilder();
            attributes.forEach(builder::add);
            DefaultAttributes.put(type, builder.build());
        });
    }

    /** Every living entity type that has attributes. */
    @SuppressWarnings("unchecked")
    public List<EntityType<? extends LivingEntity>> getTypes() {
        return DefaultAttributes.types().stream().<EntityType<? extends LivingEntity>>map(t -> (EntityType<? extends LivingEntity>) t).toList();
    }
}
