// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** The square a level's players are kept in, around a centre (the origin until moved). */
public class WorldBorder {
    private double size = 59_999_968.0;
    private int absoluteMaxSize = 29_999_984;
    private double centerX;
    private double centerZ;

    public double getSize() {
        // The size here is a fixed value, whereas the game's border can also change gradually over
        // time toward a target size.
        return size;
    }

    public void setSize(double size) {
        this.size = Math.min(size, absoluteMaxSize * 2.0);
    }

    public void setAbsoluteMaxSize(int max) {
        this.absoluteMaxSize = max;
        this.size = Math.min(size, max * 2.0);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public void setCenter(double x, double z) {
        // No border listeners exist here, so nothing is told of the move, unlike the game, which
        // notifies its listeners when the centre or size changes.
        this.centerX = x;
        this.centerZ = z;
    }

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    public boolean isWithinBounds(AABB box) {
        return box.minX >= getMinX() && box.maxX <= getMaxX() && box.minZ >= getMinZ() && box.maxZ <= getMaxZ();
    }
}
