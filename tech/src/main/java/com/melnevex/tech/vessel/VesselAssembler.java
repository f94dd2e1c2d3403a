package com.melnevex.tech.vessel;

import com.melnevex.tech.vessel.train.BogieBlock;
import com.melnevex.tech.vessel.train.TrainMotion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;

/**
 * Turns a structure built around a helm into a vessel, and a vessel back into blocks in the world.
 * Ground, plants, fluids and rails are never taken along.
 */
public final class VesselAssembler {
	/**
	 * Upper bound on the blocks one vessel may take; the flood-fill stops with a too-big message
	 * as soon as one more block would exceed it.
	 */
	public static final int MAX_BLOCKS = 4096;

	private VesselAssembler() {
	}

	/**
	 * True for blocks that are never part of a vessel: air, fluids, rails, terrain, leaves and
	 * small plants. The flood-fill neither takes nor crosses them.
	 */
	static boolean ground(BlockState state) {
		return state.isAir()
				|| state.getBlock() instanceof LiquidBlock
				|| state.getBlock() instanceof BaseRailBlock
				|| state.is(VesselContent.GROUND)
				|| state.is(BlockTags.DIRT)
				|| state.is(BlockTags.BASE_STONE_OVERWORLD)
				|| state.is(BlockTags.SAND)
				|| state.is(BlockTags.LEAVES)
				|| state.is(Blocks.GRAVEL)
				|| state.is(Blocks.BEDROCK)
				|| state.is(Blocks.SNOW)
				|| state.is(Blocks.SHORT_GRASS)
				|| state.is(Blocks.TALL_GRASS);
	}

	/** Builds a vessel from the blocks connected to the helm; the yard is resolved from the server. */
	public static Component assemble(ServerLevel level, BlockPos helm, Player player) {
		ServerLevel yard = Yard.level(level.getServer());
		if (yard == null) {
			return Component.translatable("message.melnevex_tech.vessel.no_yard");
		}
		if (Yard.isYard(level) && Yard.plotOf(helm) >= 0) {
			return Component.translatable("message.melnevex_tech.vessel.already");
		}

		// Flood-fill from the helm within reach, skipping ground and unbreakable blocks.
		Set<BlockPos> found = new HashSet<>();
		ArrayDeque<BlockPos> queue = new ArrayDeque<>();
		found.add(helm.immutable());
		queue.add(helm.immutable());
		// Half-width of the search cube around the helm, so a vessel spans at most 93 blocks on
		// each axis. The entity scan below uses the same box.
		int reach = 46;
		while (!queue.isEmpty()) {
			BlockPos at = queue.poll();
			for (Direction d : Direction.values()) {
				BlockPos next = at.relative(d);
				if (found.contains(next)
						|| Math.abs(next.getX() - helm.getX()) > reach
						|| Math.abs(next.getY() - helm.getY()) > reach
						|| Math.abs(next.getZ() - helm.getZ()) > reach
						|| !level.isLoaded(next)) {
					continue;
				}
				BlockState state = level.getBlockState(next);
				// Negative destroy speed marks unbreakable blocks, which must stay in the world.
				if (ground(state) || state.getDestroySpeed(level, next) < 0) {
					continue;
				}
				// Checked before adding, so a structure of exactly MAX_BLOCKS blocks is accepted
				// and the first block beyond it fails the whole assembly.
				if (found.size() >= MAX_BLOCKS) {
					return Component.translatable("message.melnevex_tech.vessel.too_big", MAX_BLOCKS);
				}
				found.add(next.immutable());
				queue.add(next.immutable());
			}
		}

		// Bogies make a train: it needs at least two, spread along the helm's facing and on track.
		Direction forward = level.getBlockState(helm).getValue(HorizontalDirectionalBlock.FACING);
		List<BlockPos> bogies = new ArrayList<>();
		for (BlockPos p : found) {
			if (level.getBlockState(p).getBlock() instanceof BogieBlock) {
				bogies.add(p);
			}
		}
		TrainMotion train = null;
		if (!bogies.isEmpty()) {
			if (bogies.size() < 2) {
				return Component.translatable("message.melnevex_tech.vessel.one_bogie");
			}
			// Front and rear are the bogies farthest apart along the helm's facing. Ties keep the
			// first one found, and set iteration order is unspecified.
			BlockPos front = bogies.getFirst();
			BlockPos rear = bogies.getFirst();
			for (BlockPos b : bogies) {
				if (along(b, forward) > along(front, forward)) front = b;
				if (along(b, forward) < along(rear, forward)) rear = b;
			}
			// Equal projections mean the bogies lie across the track rather than along it, which
			// gives no direction of travel.
			if (front.equals(rear) || along(front, forward) == along(rear, forward)) {
				return Component.translatable("message.melnevex_tech.vessel.bogies_in_line");
			}
			train = TrainMotion.on(level, front, rear,
					front.subtract(helm), rear.subtract(helm), forward);
			if (train == null) {
				return Component.translatable("message.melnevex_tech.vessel.bogie_off_track");
			}
		}

		// Record the shape in helm-relative coordinates and plan each block's move into the plot.
		int plot = Yard.Plots.of(level.getServer()).take();
		VesselShape shape = new VesselShape();
		List<BlockMover.Move> moves = new ArrayList<>();
		for (BlockPos p : found) {
			BlockPos local = p.subtract(helm);
			BlockState state = level.getBlockState(p);
			shape.set(local, state);
			moves.add(new BlockMover.Move(p, Yard.toYard(plot, local), state));
		}

		VesselEntity vessel = VesselContent.VESSEL.get().create(level, EntitySpawnReason.TRIGGERED);
		if (vessel == null) {
			Yard.Plots.of(level.getServer()).give(plot);
			return Component.translatable("message.melnevex_tech.vessel.no_yard");
		}

		// Collect entities standing on the structure before the blocks move.
		AABB area = new AABB(Vec3.atLowerCornerOf(helm), Vec3.atLowerCornerOf(helm)).inflate(reach);
		List<Entity> standing = new ArrayList<>();
		// An entity counts as standing on the structure when the block below its feet is part of
		// it. The 0.05 probe also catches entities whose block position rounds onto the structure
		// itself.
		for (Entity e : level.getEntities((Entity) null, area, e -> !(e instanceof VesselEntity))) {
			if (found.contains(e.blockPosition().below())
					|| found.contains(BlockPos.containing(e.position().subtract(0, 0.05, 0)))) {
				standing.add(e);
			}
		}

		// Force the plot's chunks before the blocks are moved into it.
		Yard.force(yard, vessel.getUUID(), plot, shape.box(), true);
		// The identity function moves states unrotated, since the shape is recorded in the world's
		// own orientation.
		BlockMover.move(level, yard, moves, s -> s);

		Vec3 origin = Vec3.atLowerCornerOf(helm);
		VesselPose pose;
		if (train != null) {
			pose = train.pose(level);
		} else {
			// Without a train the vessel starts where the helm stood, pivoting on the bottom centre
			// of the helm block.
			Vec3 pivot = new Vec3(0.5, 0, 0.5);
			pose = new VesselPose(origin.add(pivot), new Quaterniond(), pivot);
		}
		vessel.setUp(plot, shape, pose.pivot(), pose, train);
		level.addFreshEntity(vessel);

		for (Entity e : standing) {
			// Riders are attached in the vessel's local frame after it is spawned, so they move
			// with it from the first tick.
			Footing.set(e, vessel, pose.toLocal(e.position()), false);
		}
		double kg = vessel.massKg();
		return Component.translatable(
				train != null ? "message.melnevex_tech.vessel.built_train" : "message.melnevex_tech.vessel.built",
				found.size(),
				String.format(Locale.ROOT, "%.1f", kg / 1000));
	}

	/**
	 * Signed distance along a horizontal direction. For EAST, a block at x=5 gives 5, and for WEST
	 * it gives -5.
	 */
	private static int along(BlockPos p, Direction d) {
		return p.getX() * d.getStepX() + p.getZ() * d.getStepZ();
	}

	/**
	 * Snaps the vessel to the block grid and moves its blocks back into the world, then removes the
	 * vessel. Refused while the vessel is moving or when any destination is occupied.
	 */
	public static Component release(VesselEntity vessel) {
		if (!(vessel.level() instanceof ServerLevel level)) {
			return Component.empty();
		}
		ServerLevel yard = vessel.yard();
		if (yard == null) {
			return Component.translatable("message.melnevex_tech.vessel.no_yard");
		}
		// Tolerates drift of up to 0.2, in the units speedMs returns, so a vessel that has nearly
		// stopped can still be released.
		if (Math.abs(vessel.speedMs()) > 0.2) {
			return Component.translatable("message.melnevex_tech.vessel.still_moving");
		}

		VesselPose pose = vessel.pose();
		// Rounds the yaw to the nearest quarter turn, wrapped into 0..3. For example, -100 degrees
		// becomes -1, which wraps to 3 and maps to COUNTERCLOCKWISE_90.
		int quarter = Math.floorMod(Math.round(pose.yawDegrees() / 90), 4);
		Rotation turn = switch (quarter) {
			case 1 -> Rotation.CLOCKWISE_90;
			case 2 -> Rotation.CLOCKWISE_180;
			case 3 -> Rotation.COUNTERCLOCKWISE_90;
			default -> Rotation.NONE;
		};
		// Snap the yaw to the nearest quarter turn and shift the pose so the local origin block
		// lands on a block centre.
		Quaterniond snapped = VesselPose.fromYawPitchRoll(quarter * 90, 0, 0);
		VesselPose s0 = new VesselPose(pose.position(), snapped, pose.pivot());
		Vec3 c = s0.toWorld(new Vec3(0.5, 0.5, 0.5));
		// X and Z floor to the block the centre lies in. Y rounds to the nearest level, so a hull
		// that has sunk slightly snaps back up. For example, c.y = 64.3 gives a target of 64.5.
		Vec3 target = new Vec3(Math.floor(c.x) + 0.5, Math.round(c.y - 0.5) + 0.5, Math.floor(c.z) + 0.5);
		// The pose is shifted by the offset needed to move the origin block's centre onto the
		// grid. Every other block then lands on a whole position too.
		VesselPose s = new VesselPose(pose.position().add(target.subtract(c)), snapped, pose.pivot());

		// Check every destination before anything moves.
		List<BlockMover.Move> moves = new ArrayList<>();
		List<BlockPos> targets = new ArrayList<>();
		// Array cell so the lambda can record the first blocked position; later blocks are skipped
		// once it is set.
		String[] blocked = {null};
		vessel.shape().forEach((local, state) -> {
			if (blocked[0] != null) return;
			BlockPos to = BlockPos.containing(s.toWorld(Vec3.atCenterOf(local)));
			// Unloaded or occupied destinations refuse the release. Nothing has moved yet, so the
			// vessel stays intact.
			if (!level.isLoaded(to) || !level.getBlockState(to).canBeReplaced()) {
				blocked[0] = to.getX() + " " + to.getY() + " " + to.getZ();
				return;
			}
			moves.add(new BlockMover.Move(vessel.toYard(local), to, yard.getBlockState(vessel.toYard(local))));
			targets.add(to);
		});
		if (blocked[0] != null) {
			return Component.translatable("message.melnevex_tech.vessel.release_blocked", blocked[0]);
		}
		// Riders are detached before the blocks leave the yard.
		Footing.release(vessel);
		// Each state is rotated by the snapped quarter turn so that facings match the vessel's
		// final orientation.
		BlockMover.move(yard, level, moves, st -> st.rotate(turn));
		Yard.force(yard, vessel.getUUID(), vessel.plot(), vessel.shape().box(), false);
		// The plot goes back to the pool only after its chunks are unforced and its blocks have
		// been moved out.
		Yard.Plots.of(level.getServer()).give(vessel.plot());
		vessel.discard();
		return Component.translatable("message.melnevex_tech.vessel.released", targets.size());
	}
}
