/*
 * Turns a block state into a mass in kilograms. A VesselPart answer of zero or more is used as is.
 * Any other block falls through to a fixed table keyed on its sound type, and sound types not in
 * the table get 150.
 */
package com.melnevex.tech.vessel;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Per-part mass: a {@link VesselPart}'s own number where it gives one,
 * otherwise a guess from its sound type, with a default for anything unknown.
 */
public final class VesselMass {
    private VesselMass() {}

    public static double of(final BlockState state) {
        if (state.getBlock() instanceof final VesselPart part) {
            final double kg = part.massKg(state);
            // Zero counts as a real mass. Only negative values, such as the VesselPart default,
            // fall through to the sound table.
            if (kg >= 0) return kg;
        }
        final SoundType sound = state.getSoundType();
        if (sound == SoundType.WOOL) return 15;
        if (sound == SoundType.GLASS) return 60;
        if (sound == SoundType.WOOD || sound == SoundType.BAMBOO_WOOD || sound == SoundType.CHERRY_WOOD
                || sound == SoundType.NETHER_WOOD) return 90;
        if (sound == SoundType.METAL || sound == SoundType.COPPER || sound == SoundType.ANVIL
                || sound == SoundType.CHAIN) return 400;
        if (sound == SoundType.STONE || sound == SoundType.DEEPSLATE || sound == SoundType.TUFF
                || sound == SoundType.POLISHED_DEEPSLATE || sound == SoundType.DEEPSLATE_BRICKS
                || sound == SoundType.STONE) return 600;
        // Used for every sound type not listed above, such as grass or sand sounds.
        return 150;
    }
}
