// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block state property and the values it may take; the first value is the default. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Property does not override equals or hashCode here, so two properties are equal only if they
     * are the same instance. The game compares them by name and value class.
     */
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    public abstract List<T> getPossibleValues();

    @Override
    public String toString() {
        return name;
    }
}
