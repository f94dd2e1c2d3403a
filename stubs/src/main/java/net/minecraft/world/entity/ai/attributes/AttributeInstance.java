// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * One attribute on one entity: a base value and modifiers by id. The value is
 * (base + adds) * (1 + sum of base multipliers), times (1 + each total multiplier), sanitized.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<Identifier> permanent = new java.util.HashSet<>();
    /** Told of each change, by the map that holds the instance. */
    java.util.function.Consumer<AttributeInstance> onDirty = instance -> { };

    /**
     * Minecraft's constructor also takes the dirty callback as an argument; this one takes none,
     * so onDirty stays a no-op until the holding map sets the field.
     */
    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    /**
     * Calls onDirty on every call, even when the value is unchanged, whereas Minecraft's
     * setBaseValue only marks the instance dirty when the new base differs.
     */
    public void setBaseValue(double value) { this.baseValue = value; onDirty.accept(this); }

    public @Nullable AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }
    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.id(), modifier);
        onDirty.accept(this);
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanent.remove(modifier.id());
        onDirty.accept(this);
    }


    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        permanent.add(modifier.id());
        onDirty.accept(this);
    }

    public boolean removeModifier(Identifier id) {
        permanent.remove(id);
        if (modifiers.remove(id) == null) return false;
        onDirty.accept(this);
        return true;
    }

    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
        onDirty.accept(this);
    }

    /** Every modifier on the attribute. */
    public java.util.Collection<AttributeModifier> getModifiers() { return modifiers.values(); }

    /**
     * Recomputes the value on each call, where Minecraft's caches it until a change marks the
     * instance dirty.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * m.amount();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + m.amount();
        }
        return attribute.value().sanitizeValue(result);
    }

    /** The saved form: base value and the permanent modifiers. */
    public Packed pack() {
        List<AttributeModifier> saved = new ArrayList<>();
        for (AttributeModifier m : modifiers.values()) if (permanent.contains(m.id())) saved.add(m);
        return new Packed(attribute, baseValue, List.copyOf(saved));
    }

    public record Packed(Holder<Attribute> attribute, double baseValue, List<AttributeModifier> modifiers) {
        /** The saved form: the attribute's id, its base value and its permanent modifiers. */
        public static final com.mojang.serialization.Codec<Packed> CODEC =
                com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                        net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.byNameCodec()
                                .xmap(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE::wrapAsHolder, Holder::value)
                                .fieldOf("id").forGetter(Packed::attribute),
                        com.mojang.serialization.Codec.DOUBLE.fieldOf("base").forGetter(Packed::baseValue),
                        AttributeModifier.CODEC.listOf().fieldOf("modifiers").forGetter(Packed::modifiers)
                ).apply(i, Packed::new));
    }
}
