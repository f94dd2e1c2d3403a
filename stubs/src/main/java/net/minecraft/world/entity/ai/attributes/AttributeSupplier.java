// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes an entity type supports, with their base values. */
public class AttributeSupplier {
    /** Keyed by the attribute itself, so a registry holder and a deferred holder of one entry agree. */
    private final Map<Attribute, Double> bases;

    AttributeSupplier(Map<Attribute, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding this supplier's attributes, for adding more. */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.bases.putAll(bases);
        return builder;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return bases.containsKey(attribute.value());
    }

    public double getValue(Holder<Attribute> attribute) {
        Double base = bases.get(attribute.value());
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return attribute.value().sanitizeValue(base);
    }

    /**
     * An attribute this supplier lacks still yields a fresh instance at the attribute's default in
     * this stub, unlike Minecraft, which throws IllegalArgumentException for it.
     */
    public AttributeInstance createInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = new AttributeInstance(attribute);
        Double base = bases.get(attribute.value());
        if (base != null) instance.setBaseValue(base);
        return instance;
    }

    public static class Builder {
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double base) {
            bases.put(attribute.value(), base);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(bases);
        }
    }
}
