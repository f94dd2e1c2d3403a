// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeSystem
package net.minecraft.world.attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** A level's environment attributes: each attribute's default, changed by its layers in order. */
public final class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, List<Object>> layers;

    private EnvironmentAttributeSystem(Map<EnvironmentAttribute<?>, List<Object>> layers) {
        this.layers = layers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos) {
        return getValue(attribute, pos, null);
    }

    public <V> V getValue(EnvironmentAttribute<V> attribute, Vec3 pos, @Nullable SpatialAttributeInterpolator biomes) {
        return new ValueSampler<>(attribute).computeValuePositional(pos, biomes);
    }

    /** Counts the ticks, so time-based layers know which tick they are computed for. */
    private int cacheTickId;

    /** Values that depend on the time are read afresh from the next tick on; the stand-in caches none. */
    public void invalidateTickCache() {
        cacheTickId++;
    }

    /** Computes one attribute's value: its default, changed by each of its layers in order. */
    final class ValueSampler<V> {
        private final EnvironmentAttribute<V> attribute;

        ValueSampler(EnvironmentAttribute<V> attribute) {
            this.attribute = attribute;
        }

        @SuppressWarnings("unchecked")
        V computeValuePositional(Vec3 pos, @Nullable SpatialAttributeInterpolator biomes) {
            V value = attribute.defaultValue();
            for (Object layer : layers.getOrDefault(attribute, List.of())) {
                if (layer instanceof EnvironmentAttributeLayer.Positional<?> positional) {
                    value = ((EnvironmentAttributeLayer.Positional<V>) positional).applyPositional(value, pos, biomes);
                } else if (layer instanceof EnvironmentAttributeLayer.TimeBased<?> timeBased) {
                    value = ((EnvironmentAttributeLayer.TimeBased<V>) timeBased).applyTimeBased(value, cacheTickId);
                } else {
                    value = ((UnaryOperator<V>) layer).apply(value);
                }
            }
            return value;
        }
    }

    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, List<Object>> layers = new HashMap<>();

        public <V> Builder addConstantLayer(EnvironmentAttribute<V> attribute, UnaryOperator<V> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }

        public <V> Builder addTimeBasedLayer(EnvironmentAttribute<V> attribute, EnvironmentAttributeLayer.TimeBased<V> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }

        public <V> Builder addPositionalLayer(EnvironmentAttribute<V> attribute, EnvironmentAttributeLayer.Positional<V> layer) {
            layers.computeIfAbsent(attribute, a -> new ArrayList<>()).add(layer);
            return this;
        }

        public EnvironmentAttributeSystem build() {
            return new EnvironmentAttributeSystem(layers);
        }
    }


    /** The value at the centre of the block. */
    public <V> V getValue(EnvironmentAttribute<V> attribute, net.minecraft.core.BlockPos pos) {
        return getValue(attribute, Vec3.atCenterOf(pos));
    }

    /** The attribute's value for the whole dimension: its layers applied without a position. */
    @SuppressWarnings("unchecked")
    public <V> V getDimensionValue(EnvironmentAttribute<V> attribute) {
        V value = attribute.defaultValue();
        for (Object layer : layers.getOrDefault(attribute, List.of())) {
            if (layer instanceof UnaryOperator<?> op) value = ((UnaryOperator<V>) op).apply(value);
        }
        return value;
    }
}
