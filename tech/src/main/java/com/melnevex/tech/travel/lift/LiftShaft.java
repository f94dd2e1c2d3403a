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
 * Block and entity clearance of a lift shaft around its head column.
 *
 * <p>Unloaded positions count as blocked, and lava blocks travel even though it has no collision
 * shape.
 */
public final class LiftShaft implements LiftPath.Shaft {
	private final Level level;
	private final int cx;
	private final int cz;
	private final int radius;

	public LiftShaft(Level level, BlockPos head, int radius) {
		this.level = level;
		cx = head.getX();
		cz = head.getZ();
		this.radius = radius;
	}

	@Override
	public boolean clear(int row) {
		// Unloaded ahead is reported as barrier rather than treated as free travel.
		return blocker(row) == null;
	}

	/** Return the first raw stop reason in the carriage footprint, or null if this row is passable. */
	public BlockState blocker(int row) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The footprint is a square of side 2·radius+1 centred on the head column.
		for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
			pos.set(cx + dx, row, cz + dz);
			// Unloaded chunks report a barrier state, so the car stops instead of moving into
			// unknown blocks.
			if (!level.isLoaded(pos)) return Blocks.BARRIER.defaultBlockState();
			BlockState s = level.getBlockState(pos);
			if (!s.getCollisionShape(level, pos).isEmpty() || s.getFluidState().is(FluidTags.LAVA))
				return s;
		}
		return null;
	}

	@Override
	public boolean landing(int row) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int r = radius + 1;
		for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
			// Only the ring one block outside the footprint is checked, where landings stand
			// beside the shaft.
			if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
			pos.set(cx + dx, row, cz + dz);
			if (level.isLoaded(pos) && level.getBlockState(pos).getBlock() instanceof LandingBlock) return true;
		}
		return false;
	}

	/**
	 * The first living entity in the space the car sweeps moving from {@code height} to
	 * {@code next}, ignoring anything riding the car, or null if there is none.
	 */
	public Entity entityBlocker(LiftCar car, double height, double next, double entitySize) {
		double half = radius + 0.5;
		// Going down sweeps from next up to the current height; going up, the entity size is added
		// to both bounds so the sweep covers the space above the car's top.
		AABB swept = next < height
				? new AABB(cx + 0.5 - half, next, cz + 0.5 - half,
						cx + 0.5 + half, height, cz + 0.5 + half)
				: new AABB(cx + 0.5 - half, height + entitySize, cz + 0.5 - half,
						cx + 0.5 + half, next + entitySize, cz + 0.5 + half);
		// Shrunk by 0.02 so entities only touching the edge are not caught; anything riding the
		// car is excluded through its root vehicle.
		List<LivingEntity> live = level.getEntitiesOfClass(LivingEntity.class, swept.deflate(0.02),
				e -> e.isAlive() && !e.isSpectator() && e.getRootVehicle() != car);
		return live.isEmpty() ? null : live.getFirst();
	}
}
