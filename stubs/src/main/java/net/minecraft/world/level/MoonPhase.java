// Stand-in for Minecraft's net.minecraft.world.level.MoonPhase
package net.minecraft.world.level;

/** The eight phases of the moon, from full. */
public enum MoonPhase {
    FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS

    ;

    /** The phase's place in the cycle, 0 = full moon. */
    public int index() {
        return ordinal();
    }
}
