// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes
package net.minecraft.world.attribute;

import java.util.Optional;

/** The environment attributes, with their values under an open noon sky. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SKY_LIGHT_LEVEL = new EnvironmentAttribute<>("sky_light_level", 15.0F);
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor", 1.0F);
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>("bed_rule",
            new BedRule(BedRule.Rule.WHEN_DARK, BedRule.Rule.ALWAYS, false, false, Optional.empty()));
    public static final EnvironmentAttribute<BedRule> STRAW_BED_RULE = new EnvironmentAttribute<>("straw_bed_rule",
            new BedRule(BedRule.Rule.WHEN_DARK, BedRule.Rule.NEVER, false, false, Optional.empty()));

    public static final EnvironmentAttribute<Float> CLOUD_FOG_END_DISTANCE = new EnvironmentAttribute<>("cloud_fog_end_distance", 2048.0F);

    private EnvironmentAttributes() {
    }
}
