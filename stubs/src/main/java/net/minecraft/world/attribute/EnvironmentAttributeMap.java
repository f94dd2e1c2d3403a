// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeMap
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/** Modifiers by attribute, as a weather state (rain, thunder) applies them. */
public final class EnvironmentAttributeMap {
    /** One attribute's modifier. */
    public record Entry<V, M>(EnvironmentAttribute<V> attribute, UnaryOperator<V> modifier) {
        public V applyModifier(V value) {
            return modifier.apply(value);
        }
    }

    private final Map<EnvironmentAttribute<?>, Entry<?, ?>> entries = new HashMap<>();

    public <V> EnvironmentAttributeMap with(EnvironmentAttribute<V> attribute, UnaryOperator<V> modifier) {
        entries.put(attribute, new Entry<V, Object>(attribute, modifier));
        return this;
    }

    @SuppressWarnings("unchecked")
    public <V> @Nullable Entry<V, ?> get(EnvironmentAttribute<V> attribute) {
        return (Entry<V, ?>) entries.get(attribute);
    }

    public Iterable<Entry<?, ?>> entries() {
        return entries.values();
    }

    /** The value with this map's modifier for the attribute applied, or as it is when the map has none. */
    public <V> V applyModifier(EnvironmentAttribute<V> attribute, V value) {
        Entry<V, ?> entry = get(attribute);
        return entry == null ? value : entry.applyModifier(value);
    }
}
