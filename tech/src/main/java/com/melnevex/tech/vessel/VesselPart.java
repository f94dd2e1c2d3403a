/*
 * Opt-in hook for VesselMass: a block overrides massKg to replace the sound-type guess.
 */
package com.melnevex.tech.vessel;

import net.minecraft.world.level.block.state.BlockState;

/** A block that can state its own mass when part of a vessel. */
public interface VesselPart {
    /** Mass in kilograms; negative keeps the sound-type fallback. */
    default double massKg(final BlockState state) {
        return -1;
    }
}
