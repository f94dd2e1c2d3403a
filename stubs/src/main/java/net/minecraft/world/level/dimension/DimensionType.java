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
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("has_skylight", true).forGetter(DimensionType::hasSkyLight),
                    com.mojang.serialization.Codec.BOOL.optionalFieldOf("has_ceiling", false).forGetter(DimensionType::hasCeiling),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("min_y", -64).forGetter(DimensionType::minY),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("height", 384).forGetter(DimensionType::height))
                    .apply(i, (fixed, sky, ceiling, minY, height) -> new DimensionType(fixed, sky,
                            fixed ? java.util.Optional.empty() : OVERWORLD.defaultClock(), ceiling, minY, height)));

    private final boolean fixedTime;
    private final boolean skyLight;
    private final java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock;

    public DimensionType(boolean fixedTime, boolean skyLight,
                         java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock) {
        // The game's codec has no such defaults: it requires min_y and height, which this stub's
        // DIRECT_CODEC fills with these -64 and 384 when absent.
        this(fixedTime, skyLight, defaultClock, false, -64, 384);
    }

    private final boolean ceiling;
    private final int minY;
    private final int height;

    /** A type with its own vertical extent and ceiling. */
    public DimensionType(boolean fixedTime, boolean skyLight,
                         java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock,
                         boolean ceiling, int minY, int height) {
        // Nothing is checked here, unlike the game's dimension type, which throws when height is
        // below 16, when height or min_y is not a multiple of 16, or when the type reaches past
        // the world's height limit.
        this.fixedTime = fixedTime;
        this.skyLight = skyLight;
        this.defaultClock = defaultClock;
        this.ceiling = ceiling;
        this.minY = minY;
        this.height = height;
    }

    public boolean hasFixedTime() { return fixedTime; }
    public boolean hasSkyLight() { return skyLight; }
    public java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.clock.WorldClock>> defaultClock() { return defaultClock; }

    /** How many blocks tall the dimension is (the overworld's 384 unless the type says otherwise). */
    public int height() { return height; }

    /** The lowest block height. */
    public int minY() { return minY; }

    /** Whether a bedrock ceiling closes the top, as in the Nether. */
    public boolean hasCeiling() { return ceiling; }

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

    private java.util.@org.jspecify.annotations.Nullable List<net.minecraft.core.Holder<net.minecraft.world.timeline.Timeline>> timelines;

    /** The timelines that change the dimension's attributes over its clock: the day, where time runs. */
    public java.util.List<net.minecraft.core.Holder<net.minecraft.world.timeline.Timeline>> timelines() {
        if (timelines == null) timelines = defaultClock.map(clock -> java.util.List.of(net.minecraft.core.Holder.direct(
                net.minecraft.world.timeline.Timeline.day(clock)))).orElse(java.util.List.of());
        return timelines;
    }
}
