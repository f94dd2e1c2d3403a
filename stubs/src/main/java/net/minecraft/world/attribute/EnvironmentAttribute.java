// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute
package net.minecraft.world.attribute;

/** A quality of the environment at a place (sky light, bed rule...), with its value where no layer sets it. */
public final class EnvironmentAttribute<V> {
    private final String name;
    private final V defaultValue;

    public EnvironmentAttribute(String name, V defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public V defaultValue() {
        return defaultValue;
    }

    /** How values of this attribute blend. */
    public AttributeType<V> type() {
        return AttributeType.of(defaultValue);
    }

    @Override
    public String toString() {
        return name;
    }

    /** The value brought into the attribute's allowed range; the stand-in's attributes accept every value. */
    public V sanitizeValue(V value) {
        return value;
    }
}
