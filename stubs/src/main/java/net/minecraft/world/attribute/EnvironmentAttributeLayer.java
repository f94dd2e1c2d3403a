// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeLayer
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** One step that changes an attribute's value, applied over the value from the steps before. */
public interface EnvironmentAttributeLayer<V> {

    /** A layer that depends on the time. */
    interface TimeBased<V> extends EnvironmentAttributeLayer<V> {
        V applyTimeBased(V base, int cacheTickId);
    }

    /** A layer that depends on the position. */
    interface Positional<V> extends EnvironmentAttributeLayer<V> {
        V applyPositional(V base, Vec3 pos, @Nullable SpatialAttributeInterpolator biomeInterpolator);
    }
}
