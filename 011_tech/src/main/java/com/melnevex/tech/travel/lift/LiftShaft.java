package com.melnevex.tech.travel.lift;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * World-facing side of a lift shaft: checks rows across the shaft's footprint and finds entities in the car's way.
 */
public final class LiftShaft implements LiftPath.Shaft
{

    private final Level level;
    private final int cx, cz, radius;

    public LiftShaft(Level level, BlockPos head, int radius)
    {
        this.level = level;
        this.cx = head.getX();
        this.cz = head.getZ();
        this.radius = radius;
    }

    /** Nothing solid and no lava anywhere across the footprint at this row. */
    @Override
    public boolean clear(int row)
    {
        return blocker(row) == null;
    }

    /** First block obstructing the shaft at this row, or null if the way is clear. */
    public BlockState blocker(int row)
    {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++)
        {
            for (int dz = -radius; dz <= radius; dz++)
            {
                pos.set(cx + dx, row, cz + dz);
                // Checked before reading the state so a scan never reaches into unloaded chunks.
                if (!level.isLoaded(pos))
                {
                    // Unloaded positions count as walls.
                    return Blocks.BARRIER.defaultBlockState();
                }
                BlockState state = level.getBlockState(pos);
                // Lava has no collision shape, so it is tested separately.
                if (!state.getCollisionShape(level, pos).isEmpty() || state.getFluidState().is(FluidTags.LAVA))
                {
                    return state;
                }
            }
        }
        return null;
    }

    /** A landing block on the ring just outside the shaft at this row. */
    @Override
    public boolean landing(int row)
    {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Landings sit on the ring one block outside the shaft's footprint.
        int pillar = radius + 1;
        for (int dx = -pillar; dx <= pillar; dx++)
        {
            for (int dz = -pillar; dz <= pillar; dz++)
            {
                // Only the outer ring is tested, so blocks inside the footprint never count.
                if (Math.abs(dx) == pillar || Math.abs(dz) == pillar)
                {
                    pos.set(cx + dx, row, cz + dz);
                    // Unloaded ring positions are skipped and count as no landing.
                    if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof LandingBlock)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * First living entity, other than those riding the car, in the space the car sweeps moving from y to ny; null if none.
     */
    public Entity entityBlocker(LiftCar car, double y, double ny, double height)
    {
        double half = radius + 0.5;
        // Going down sweeps below the car's floor; going up sweeps above its roof at y + height.
        AABB swept = ny < y
                ? new AABB(cx + 0.5 - half, ny, cz + 0.5 - half, cx + 0.5 + half, y, cz + 0.5 + half)
                : new AABB(cx + 0.5 - half, y + height, cz + 0.5 - half, cx + 0.5 + half, ny + height, cz + 0.5 + half);
        // Shrunk slightly so entities just touching the swept faces don't block; the car's own
        // passengers are excluded.
        List<LivingEntity> riders = level.getEntitiesOfClass(LivingEntity.class, swept.deflate(0.02),
                e -> e.isAlive() && !e.isSpectator() && e.getRootVehicle() != car);
        return riders.isEmpty() ? null : riders.getFirst();
    }
}
