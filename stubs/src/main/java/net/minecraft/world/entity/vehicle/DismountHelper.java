// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.DismountHelper
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Finds where a rider can get off: standing room on a floor near a spot. */
public final class DismountHelper {
    private DismountHelper() {
    }

    /** The height of the floor in the block at {@code pos}, from its collision shape; 0 for none. */
    private static double floorHeight(Level level, BlockPos pos) {
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        double top = 0.0;
        for (AABB box : shape.toAabbs()) top = Math.max(top, box.maxY);
        return top;
    }

    /**
     * Standing room for {@code type} at {@code pos}: on the block's floor (or the one below it if
     * the block is empty), with the entity's box clear; null when there is none. With
     * {@code checkDangerous}, lava and fire spots are refused.
     */
    public static @Nullable Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean checkDangerous) {
        double floor = floorHeight(level, pos);
        if (floor == 0.0) floor = floorHeight(level, pos.below()) - 1.0;
        // A full-block floor of 1.0 passes here; Minecraft requires the floor to be below 1.0.
        if (floor <= -1.0 || floor > 1.0) return null;
        // Only lava and fire count as dangerous here; Minecraft asks the entity type, which covers
        // more blocks.
        if (checkDangerous && (level.getFluidState(pos).is(net.minecraft.world.level.material.Fluids.LAVA)
                || level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.FIRE))) return null;
        Vec3 spot = new Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        AABB box = type.getDimensions().makeBoundingBox(spot).deflate(1.0E-6);
        return level.noCollision(box) ? spot : null;
    }

    /** Whether the entity, in the given pose, fits at {@code spot}. */
    public static boolean canDismountTo(Level level, Vec3 spot, LivingEntity entity, Pose pose) {
        return level.noCollision(entity, entity.getDimensions(pose).makeBoundingBox(spot).deflate(1.0E-6));
    }
}
