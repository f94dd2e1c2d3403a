/*
 * Restores a saved motion by the kind string stored next to its data.
 */
package com.melnevex.tech.vessel;

import com.melnevex.tech.vessel.train.TrainMotion;

import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/** Reads a saved {@link VesselMotion} back by its {@code kind}. */
final class VesselMotions {
    private VesselMotions() {}

    static @Nullable VesselMotion load(final ValueInput in) {
        // A missing kind reads as an empty string, which yields null like any other unknown kind.
        return switch (in.getStringOr("kind", "")) {
            case "train" -> TrainMotion.load(in);
            default -> null;
        };
    }
}
