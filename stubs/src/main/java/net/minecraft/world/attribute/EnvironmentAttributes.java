// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes
package net.minecraft.world.attribute;

import java.util.Optional;

/** The environment attributes, with their values under an open noon sky. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>("sky_light_level", 15.0F);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0F);
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>("bed_rule",
            new BedRule(BedRule.Rule.WHEN_DARK, BedRule.Rule.ALWAYS, false, false,
                    Optional.of(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.no_sleep"))));
    public static final EnvironmentAttribute<BedRule> STRAW_BED_RULE = new EnvironmentAttribute<>("straw_bed_rule",
            new BedRule(BedRule.Rule.WHEN_DARK, BedRule.Rule.NEVER, false, false, Optional.empty()));

    public static final EnvironmentAttribute<Float> CLOUD_FOG_END_DISTANCE = new EnvironmentAttribute<>("cloud_fog_end_distance", 2048.0F);

    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("water_evaporates", false);
    public static final EnvironmentAttribute<net.minecraft.world.level.biome.MobSpawnSettings> NATURAL_MOB_SPAWNS =
            new EnvironmentAttribute<>("natural_mob_spawns", net.minecraft.world.level.biome.MobSpawnSettings.EMPTY);

    /** Whether undead burn in daylight here. */
    public static final EnvironmentAttribute<Boolean> MONSTERS_BURN = new EnvironmentAttribute<>("monsters_burn", true);
    /** The sun's angle in degrees: 0 at noon. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F);
    public static final EnvironmentAttribute<Float> STAR_BRIGHTNESS = new EnvironmentAttribute<>("star_brightness", 0.0F);
    public static final EnvironmentAttribute<org.joml.Vector3fc> SKY_COLOR = new EnvironmentAttribute<>("sky_color",
            new org.joml.Vector3f(0.47F, 0.65F, 1.0F));
    public static final EnvironmentAttribute<org.joml.Vector3fc> SKY_LIGHT_COLOR = new EnvironmentAttribute<>("sky_light_color",
            new org.joml.Vector3f(1.0F, 1.0F, 1.0F));
    public static final EnvironmentAttribute<org.joml.Vector4fc> SUNRISE_SUNSET_COLOR = new EnvironmentAttribute<>(
            "sunrise_sunset_color", new org.joml.Vector4f(0.0F, 0.0F, 0.0F, 0.0F));
    public static final EnvironmentAttribute<org.joml.Vector4fc> CLOUD_COLOR = new EnvironmentAttribute<>("cloud_color",
            new org.joml.Vector4f(1.0F, 1.0F, 1.0F, 0.8F));

    private EnvironmentAttributes() {
    }

    public static final EnvironmentAttribute<net.minecraft.world.level.MoonPhase> MOON_PHASE = new EnvironmentAttribute<>("moon_phase",
            net.minecraft.world.level.MoonPhase.FULL_MOON);
}
