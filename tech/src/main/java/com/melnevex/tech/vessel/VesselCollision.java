package com.melnevex.tech.vessel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Collides entities with vessels by testing in each vessel's own frame, where its blocks are
 * axis-aligned again and {@link Shapes#collide} can be used. Vessels themselves are not collided
 * here.
 */
public final class VesselCollision {
	private VesselCollision() {
	}

	public static Vec3 collide(Entity entity, Vec3 movement) {
		if (entity instanceof VesselEntity || entity.noPhysics) {
			return movement;
		}
		AABB box = entity.getBoundingBox();
		// Candidates are vessels within 1.5 blocks of the swept box, so fast movers still find
		// hulls at the far end of the move.
		List<VesselEntity> near = Vessels.near(entity.level(), box.expandTowards(movement).inflate(1.5));
		if (near.isEmpty()) {
			return movement;
		}
		Vec3 m = movement;
		for (VesselEntity vessel : near) {
			VesselPose pose = vessel.pose();
			// Approximate the entity by an axis-aligned box around its feet in the vessel's frame.
			Vec3 center = pose.toLocal(new Vec3(box.getCenter().x, box.minY, box.getCenter().z));
			double hw = box.getXsize() / 2;
			double h = box.getYsize();
			AABB local = new AABB(
					center.x - hw, center.y, center.z - hw,
					center.x + hw, center.y + h, center.z + hw);
			Vec3 ml = pose.dirToLocal(m);
			float step = entity.maxUpStep();
			List<VoxelShape> shapes = vessel.localShapes(
					local.expandTowards(ml).expandTowards(0, step, 0).inflate(1.0E-2));
			if (shapes.isEmpty()) {
				continue;
			}
			Vec3 rl = collideWithShapes(ml, local, shapes);
			boolean blockedSideways = Math.abs(rl.x - ml.x) > 1.0E-7 || Math.abs(rl.z - ml.z) > 1.0E-7;
			// A downward move that was cut short means the entity touched something underneath.
			boolean landed = ml.y < 0 && rl.y > ml.y + 1.0E-7;

			// Step up onto a ledge when blocked sideways while grounded or just landing, and keep the
			// stepped movement only if it gets further horizontally.
			if (blockedSideways && step > 0 && (landed || entity.onGround())) {
				Vec3 up = collideWithShapes(new Vec3(0, step, 0), local, shapes);
				AABB raised = local.move(up);
				Vec3 across = collideWithShapes(new Vec3(ml.x, 0, ml.z), raised, shapes);
				Vec3 down = collideWithShapes(
						new Vec3(0, -up.y + Math.min(0, ml.y), 0), raised.move(across), shapes);
				// The step result is only kept when it gains horizontal distance, so stepping
				// never shortens a move that was already free.
				if (across.horizontalDistanceSqr() > rl.horizontalDistanceSqr() + 1.0E-7) {
					rl = up.add(across).add(down);
					landed = true;
				}
			}
			// Landing on the vessel, directly or by stepping, marks it as the entity's support.
			if (landed) {
				Footing.supported(entity, vessel);
			}
			// When nothing changed in the vessel frame, the world movement is left as is. This
			// avoids rounding noise from a round trip through the frame.
			if (rl.distanceToSqr(ml) < 1.0E-12) {
				continue;
			}
			// Each vessel's result becomes the input for the next, so several vessels clip the
			// movement in turn.
			m = pose.dirToWorld(rl);
		}
		return m;
	}

	/**
	 * Resolves the movement against the shapes one axis at a time, in the order
	 * {@link Direction#axisStepOrder} gives for it.
	 */
	static Vec3 collideWithShapes(Vec3 movement, AABB box, List<VoxelShape> shapes) {
		Vec3 resolved = Vec3.ZERO;
		// Axis order follows the movement, as vanilla collision does, so a sliding entity resolves
		// against corners the same way.
		for (Direction.Axis axis : Direction.axisStepOrder(movement)) {
			double along = movement.get(axis);
			if (along != 0) {
				resolved = resolved.with(axis, Shapes.collide(axis, box.move(resolved), shapes, along));
			}
		}
		return resolved;
	}

	static List<VoxelShape> shapesIn(VesselShape shape, AABB local) {
		List<VoxelShape> out = new ArrayList<>();
		BlockGetter getter = new Getter(shape);
		int x0 = (int) Math.floor(local.minX);
		int y0 = (int) Math.floor(local.minY);
		int z0 = (int) Math.floor(local.minZ);
		int x1 = (int) Math.floor(local.maxX);
		int y1 = (int) Math.floor(local.maxY);
		int z1 = (int) Math.floor(local.maxZ);
		AABB bounds = shape.box();
		// Clamped to the shape's box, whose max is exclusive, so only cells the shape can hold are
		// visited.
		x0 = Math.max(x0, (int) bounds.minX);
		y0 = Math.max(y0, (int) bounds.minY);
		z0 = Math.max(z0, (int) bounds.minZ);
		x1 = Math.min(x1, (int) bounds.maxX - 1);
		y1 = Math.min(y1, (int) bounds.maxY - 1);
		z1 = Math.min(z1, (int) bounds.maxZ - 1);
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					BlockState state = shape.get(x, y, z);
					if (state == null) {
						continue;
					}
					p.set(x, y, z);
					// Each block's own collision shape, moved to its local position.
					VoxelShape s = state.getCollisionShape(getter, p, CollisionContext.empty());
					if (!s.isEmpty()) out.add(s.move(x, y, z));
				}
			}
		}
		return out;
	}

	/** Read-only block view over a vessel shape; positions outside it read as air. */
	public record Getter(VesselShape shape) implements BlockGetter {
		@Override
		public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
			return null;
		}

		@Override
		public BlockState getBlockState(BlockPos pos) {
			return shape.getOrAir(pos);
		}

		@Override
		public FluidState getFluidState(BlockPos pos) {
			return shape.getOrAir(pos).getFluidState();
		}

		@Override
		public int getHeight() {
			// A fixed span from -48 to 47. Block shape code that asks for world bounds sees this
			// range.
			return 96;
		}

		@Override
		public int getMinY() {
			return -48;
		}

		static BlockState air() {
			return Blocks.AIR.defaultBlockState();
		}
	}
}
