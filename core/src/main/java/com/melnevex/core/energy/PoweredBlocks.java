package com.melnevex.core.energy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/**
 * What "powered" means for a generic block entity: a registered hook accepts it, or its energy
 * capability holds a positive amount. Other kinds of blocks are covered by {@link #register a hook}
 * returning "powered" for their block entities.
 */
public final class PoweredBlocks {
	/**
	 * Copy-on-write so hooks may be added while another thread is iterating.
	 */
	private static final List<BiPredicate<ServerLevel, BlockEntity>> HOOKS = new CopyOnWriteArrayList<>();

	private PoweredBlocks() {
	}

	public static void register(BiPredicate<ServerLevel, BlockEntity> hook) {
		HOOKS.add(hook);
	}

	/** Whether this BE is "on": any registered hook accepting it, or positive stored energy in its energy capability. */
	public static boolean powered(ServerLevel level, BlockEntity be) {
		for (BiPredicate<ServerLevel, BlockEntity> hook : HOOKS) {
			// Any hook returning true short-circuits the energy check.
			if (hook.test(level, be)) return true;
		}
		EnergyHandler energy = level.getCapability(
			Capabilities.Energy.BLOCK,
			be.getBlockPos(),
			be.getBlockState(),
			be,
			null
		);
		// No energy capability means not powered unless a hook accepted it.
		return energy != null && energy.getAmountAsLong() > 0;
	}

	/** The nearest powered BEs within {@code range} blocks, sorted by distance and at most {@code limit} of them. */
	public static List<BlockPos> near(ServerLevel level, BlockPos centre, int range, int limit) {
		List<BlockPos> out = new ArrayList<>();
		int cx = centre.getX() >> 4;
		int cz = centre.getZ() >> 4;
		// Chunk radius rounds up by one so blocks near chunk edges inside the range are scanned;
		// unloaded chunks are skipped, not loaded.
		int reach = (range >> 4) + 1;
		double r2 = (double)range * range;
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				if (!level.hasChunk(cx + dx, cz + dz)) continue;
				LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					// Range is a true sphere by squared distance, not the square of chunks
					// scanned.
					if (be.getBlockPos().distSqr(centre) > r2) continue;
					if (powered(level, be)) out.add(be.getBlockPos());
				}
			}
		}
		out.sort(Comparator.comparingDouble(p -> p.distSqr(centre)));
		// Results are nearest first; with more than limit entries the rest are cut, and a negative
		// limit makes subList throw.
		return out.size() > limit ? List.copyOf(out.subList(0, limit)) : out;
	}
}
