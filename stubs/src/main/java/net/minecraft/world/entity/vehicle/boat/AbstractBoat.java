// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat
package net.minecraft.world.entity.vehicle.boat;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A boat or raft: floats on water and carries riders. */
public abstract class AbstractBoat extends Entity {
    /**
     * The drop-item supplier is ignored here; Minecraft's boat keeps it as the item it drops when
     * broken.
     */
    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level, Supplier<Item> dropItem) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /** Where the boat is: in water, under it, on land, or in the air. */
    public enum Status {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR
    }

    /** The height of the water surface the boat floats on, found by {@link #getStatus}. */
    private double waterLevel;
    private Status status = Status.IN_AIR;

    /** Each tick the boat finds where it is, floats accordingly, then moves. */
    @Override
    public void tick() {
        super.tick();
        status = getStatus();
        floatBoat();
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
    }

    /**
     * Where the boat is: under water when water covers its top, in water when water reaches into its
     * box (the water level is then that water's surface), on land when a block it can rest on is under it, else in the
     * air (as on the water's surface).
     */
    private Status getStatus() {
        net.minecraft.world.phys.AABB box = getBoundingBox();
        int minX = net.minecraft.util.Mth.floor(box.minX), maxX = net.minecraft.util.Mth.floor(box.maxX);
        int minY = net.minecraft.util.Mth.floor(box.minY), maxY = net.minecraft.util.Mth.floor(box.maxY);
        int minZ = net.minecraft.util.Mth.floor(box.minZ), maxZ = net.minecraft.util.Mth.floor(box.maxZ);
        boolean inWater = false;
        double surface = -Double.MAX_VALUE;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    net.minecraft.world.level.material.FluidState fluid = level().getFluidState(pos);
                    // This stub never reports UNDER_FLOWING_WATER; Minecraft does when the water
                    // over the boat is not a source.
                    if (!fluid.is(net.minecraft.tags.FluidTags.WATER)) continue;
                    double top = y + fluid.getHeight(level(), pos);
                    if (top > box.maxY) return Status.UNDER_WATER;
                    if (top > box.minY) {
                        inWater = true;
                        surface = Math.max(surface, top);
                    }
                }
            }
        }
        if (inWater) {
            waterLevel = surface;
            return Status.IN_WATER;
        }
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(getX(), box.minY - 0.01, getZ());
        return level().getBlockState(below).getCollisionShape(level(), below).isEmpty() ? Status.IN_AIR : Status.ON_LAND;
    }

    /** Floats the boat: up toward the water level in water, pushed up under water, falling in the air. */
    private void floatBoat() {
        net.minecraft.world.phys.Vec3 v = getDeltaMovement();
        switch (status) {
            case IN_WATER -> {
                double lift = (waterLevel - getY()) / getBbHeight();
                setDeltaMovement(v.x * 0.9, (v.y + lift * getGravity() * 2.0) * 0.75, v.z * 0.9);
            }
            case UNDER_WATER, UNDER_FLOWING_WATER -> setDeltaMovement(v.x * 0.45, v.y * 0.45 + 0.01, v.z * 0.45);
            // On land this stub zeroes vertical speed with a fixed 0.45 friction; Minecraft keeps
            // gravity and uses the friction of the blocks below.
            case ON_LAND -> setDeltaMovement(v.x * 0.45, 0.0, v.z * 0.45);
            case IN_AIR -> setDeltaMovement(v.x, v.y - getGravity(), v.z);
        }
    }

    /** Boats are solid to other entities. */
    @Override
    public boolean canBeCollidedWith(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Entity other) {
        return true;
    }
}
