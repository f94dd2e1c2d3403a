// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;

import org.jspecify.annotations.Nullable;

/** An entity's attributes: the ones its type supports, made on first use. */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    /** The syncable instances changed since they were last sent. */
    private final java.util.Set<AttributeInstance> attributesToSync = new java.util.LinkedHashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public @Nullable AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance found = instances.get(attribute.value());
        if (found == null && supplier.hasAttribute(attribute)) {
            found = supplier.createInstance(attribute);
            // Only syncable instances are recorded here; Minecraft's map also keeps every changed
            // instance in a separate set of attributes to update.
            found.onDirty = changed -> {
                if (changed.getAttribute().value().isClientSyncable()) attributesToSync.add(changed);
            };
            instances.put(attribute.value(), found);
        }
        return found;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    /** The syncable instances changed since they were last sent; the sender clears it. */
    public java.util.Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    /** Every instance that is syncable and in use. */
    public List<AttributeInstance> getSyncableAttributes() {
        List<AttributeInstance> out = new ArrayList<>();
        for (AttributeInstance instance : instances.values()) {
            if (instance.getAttribute().value().isClientSyncable()) out.add(instance);
        }
        return out;
    }

    /** The saved form of every instance in use. */
    public List<AttributeInstance.Packed> pack() {
        List<AttributeInstance.Packed> out = new ArrayList<>();
        for (AttributeInstance instance : instances.values()) out.add(instance.pack());
        return out;
    }

    /** Puts saved instances back: each one's base value and permanent modifiers (one the entity lacks is skipped). */
    public void apply(List<AttributeInstance.Packed> saved) {
        for (AttributeInstance.Packed packed : saved) {
            AttributeInstance instance = getInstance(packed.attribute());
            if (instance == null) continue;
            instance.setBaseValue(packed.baseValue());
            packed.modifiers().forEach(instance::addOrReplacePermanentModifier);
        }
    }
}
