// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet
package net.minecraft.world.flag;

/** A set of feature flags; the stand-in has no flags, so every set is empty. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
