// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeProbe
package net.minecraft.world.attribute;

/** Reads attributes at one tracked position (the camera's); the stand-in tracks none and reads defaults. */
public class EnvironmentAttributeProbe {
    public <V> V getValue(EnvironmentAttribute<V> attribute, float partialTicks) {
        return attribute.defaultValue();
    }
}
