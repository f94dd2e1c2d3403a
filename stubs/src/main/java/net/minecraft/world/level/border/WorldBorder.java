// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The square a level's players are kept in, centred on the origin. */
public class WorldBorder {
    private double size = 59_999_968.0;
    private int absoluteMaxSize = 29_999_984;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = Math.min(size, absoluteMaxSize * 2.0);
    }

    public void setAbsoluteMaxSize(int max) {
        this.absoluteMaxSize = max;
        this.size = Math.min(size, max * 2.0);
    }

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2;
        return x >= -half && x < half && z >= -half && z < half;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(AABB box) {
        double half = size / 2;
        return box.minX >= -half && box.maxX <= half && box.minZ >= -half && box.maxZ <= half;
    }
}
