// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType
package net.minecraft.world.level.dimension;

/** The physical traits of a dimension. */
public class DimensionType {
    /** The overworld's traits: a sky, light from it, and time kept by the overworld clock. */
    public static final DimensionType OVERWORLD = new DimensionType(false, true,
            java.util.Optional.of(net.minecraft.core.Holder.direct(new net.minecraft.world.clock.WorldClock())));

    private final boolean fixedTime;
    private final boolean skyLight;
    private final java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock;

    public DimensionType(boolean fixedTime, boolean skyLight,
                         java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock) {
        this.fixedTime = fixedTime;
        this.skyLight = skyLight;
        this.defaultClock = defaultClock;
    }

    public boolean hasFixedTime() { return fixedTime; }
    public boolean hasSkyLight() { return skyLight; }
    public java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock() { return defaultClock; }

    /** Which sky a dimension draws. */
    public enum Skybox { NONE, OVERWORLD, END }
}
