/*
 * Names the two attributes physical daylight controls, so callers can tell which values must be
 * read live.
 */
package com.melnevex.core.time;

import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.attribute.EnvironmentAttributes;

/** The environment attributes physical daylight sets, so readers take them live rather than cached. */
public final class PhysicalDaylightValues {
    private PhysicalDaylightValues() {
    }

    public static boolean controls(EnvironmentAttribute<?> attribute) {
        // Compared by reference against the two constant fields.
        return attribute == EnvironmentAttributes.SKY_LIGHT_LEVEL || attribute == EnvironmentAttributes.SKY_LIGHT_FACTOR;
    }
}
