// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeProbe
package net.minecraft.world.attribute;

/** Reads attributes at one tracked position (the camera's); before the first tick it reads defaults. */
public class EnvironmentAttributeProbe {
    private net.minecraft.world.level.@org.jspecify.annotations.Nullable Level level;
    private net.minecraft.world.phys.@org.jspecify.annotations.Nullable Vec3 position = net.minecraft.world.phys.Vec3.ZERO;
    private final SpatialAttributeInterpolator biomeInterpolator = new SpatialAttributeInterpolator();

    public <V> V getValue(EnvironmentAttribute<V> attribute, float partialTicks) {
        if (level == null || position == null) return attribute.defaultValue();
        // partialTicks is ignored here: each read is worked out afresh at the last ticked
        // position, with no blending between ticks as in Minecraft.
        return level.environmentAttributes().getValue(attribute, position, biomeInterpolator);
    }

    /** Follows the position in the level for the coming reads. */
    public void tick(net.minecraft.world.level.Level level, net.minecraft.world.phys.Vec3 position) {
        this.level = level;
        this.position = position;
    }

    /** Forgets the tracked position; reads give defaults until the next tick. */
    public void reset() {
        level = null;
        position = net.minecraft.world.phys.Vec3.ZERO;
    }
}
