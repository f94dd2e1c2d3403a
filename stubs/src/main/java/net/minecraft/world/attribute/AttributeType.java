// Stand-in for Minecraft's net.minecraft.world.attribute.AttributeType
package net.minecraft.world.attribute;

/** How an attribute's values blend when the state (rain, thunder) changes: numbers lerp, others step. */
public final class AttributeType<V> {
    /** A blend of two values by {@code t} in 0..1. */
    @FunctionalInterface
    public interface LerpFunction<V> {
        V apply(float t, V from, V to);
    }

    private final LerpFunction<V> stateChangeLerp;

    private AttributeType(LerpFunction<V> stateChangeLerp) {
        this.stateChangeLerp = stateChangeLerp;
    }

    /** The type for values like {@code sample}: floats lerp, anything else switches halfway. */
    @SuppressWarnings("unchecked")
    static <V> AttributeType<V> of(V sample) {
        if (sample instanceof Float) {
            return new AttributeType<>((t, a, b) -> (V) (Float) ((Float) a + ((Float) b - (Float) a) * t));
        }
        return new AttributeType<>((t, a, b) -> t >= 0.5F ? b : a);
    }

    public LerpFunction<V> stateChangeLerp() {
        return stateChangeLerp;
    }
}
