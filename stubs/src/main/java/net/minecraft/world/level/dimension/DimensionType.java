// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType
package net.minecraft.world.level.dimension;

/** The physical traits of a dimension. */
public class DimensionType {
    /** The overworld's traits: a sky, light from it, and time kept by the overworld clock. */
    public static final DimensionType OVERWORLD = new DimensionType(false, true,
            java.util.Optional.of(net.minecraft.core.Holder.direct(new net.minecraft.world.clock.WorldClock())));

    /**
     * A dimension type as a data pack writes it: {@code has_fixed_time} and {@code has_skylight}. A type whose
     * time runs keeps it on the overworld clock, the stand-in's one clock.
     */
    public static final com.mojang.serialization.Codec<DimensionType> DIRECT_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("has_fixed_time", false).forGetter(DimensionType::hasFixedTime),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("has_skylight", true).forGetter(DimensionType::hasSkyLight))
                    .apply(i, (fixed, sky) -> new DimensionType(fixed, sky,
                            fixed ? java.util.Optional.empty() : OVERWORLD.defaultClock())));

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

    /** How many blocks tall the dimension is; the stand-in's types are all the overworld's height. */
    public int height() { return 384; }

    /** The lowest block height. */
    public int minY() { return -64; }

    /** Whether a bedrock ceiling closes the top, as in the Nether. */
    public boolean hasCeiling() { return false; }

    /** The sky drawn: the overworld's where there is sky light, none otherwise. */
    public Skybox skybox() { return skyLight ? Skybox.OVERWORLD : Skybox.NONE; }

    /** Which sky a dimension draws. */
    public enum Skybox { NONE, OVERWORLD, END }

    /** How bright the moon is in each phase, full moon first. */
    public static final float[] MOON_BRIGHTNESS_PER_PHASE = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    /** The folder a dimension's save data lives in under the world folder. */
    public static java.nio.file.Path getStorageFolder(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            java.nio.file.Path worldFolder) {
        if (dimension == net.minecraft.world.level.Level.OVERWORLD) return worldFolder;
        if (dimension == net.minecraft.world.level.Level.NETHER) return worldFolder.resolve("DIM-1");
        if (dimension == net.minecraft.world.level.Level.END) return worldFolder.resolve("DIM1");
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }

    private final net.minecraft.world.attribute.EnvironmentAttributeMap attributes = new net.minecraft.world.attribute.EnvironmentAttributeMap();

    /** The attribute modifiers the dimension applies everywhere in it. */
    public net.minecraft.world.attribute.EnvironmentAttributeMap attributes() {
        return attributes;
    }

    /** The timelines that change the dimension's attributes over its clock; the stand-in's types have none. */
    public java.util.List<net.minecraft.core.Holder<net.minecraft.world.timeline.Timeline>> timelines() {
        return java.util.List.of();
    }
}
