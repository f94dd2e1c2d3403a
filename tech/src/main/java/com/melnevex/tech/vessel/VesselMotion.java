package com.melnevex.tech.vessel;

import net.minecraft.world.level.storage.ValueOutput;

/**
 * Scripted motion that drives a vessel's pose in place of physics. Saved with the entity and read back
 * by {@link VesselMotions}; the train is the one kind loaded so far.
 */
public interface VesselMotion {
    /** Advances the pose one tick. */
    VesselPose tick(VesselEntity vessel, VesselControls controls);

    /** Persists the motion into the entity's saved data. */
    void save(ValueOutput out);
}
