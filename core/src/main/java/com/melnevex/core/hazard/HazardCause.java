/*
 * Names the three natural hazard kinds and serializes them by their lowercase names through CODEC.
 */
package com.melnevex.core.hazard;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

// The kinds of natural hazard.

public enum HazardCause implements StringRepresentable {
	WIND("wind"),
	WATER("water"),
	QUAKE("quake");

	/**
	 * fromEnum decodes by the strings from getSerializedName, so changing a constant's string
	 * changes the saved form.
	 */
	public static final Codec<HazardCause> CODEC = StringRepresentable.fromEnum(HazardCause::values);

	private final String name;

	HazardCause(String name) {
		this.name = name;
	}

	@Override
	public String getSerializedName() {
		return name;
	}

    // Only quakes reach underground.

	public boolean reachesUnderground() {
		return this == QUAKE;
	}
}
