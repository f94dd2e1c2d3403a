// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes
package net.minecraft.world.entity;

import net.minecraft.tags.FluidTags;

/** The usual spawn placements: on solid ground, in water. */
public final class SpawnPlacementTypes {
    /**
     * Only air counts as open space here, unlike Minecraft.
     */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            !level.getBlockState(pos.below()).isAir() && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            level.getFluidState(pos).is(FluidTags.WATER);

    private SpawnPlacementTypes() {
    }
}
