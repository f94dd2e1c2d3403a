package com.melnevex.core.hazard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

/// Braced block positions, stored per chunk, and their upkeep when blocks change.

@EventBusSubscriber(modid = "melnevex_core")
public final class HazardBraces {
	private HazardBraces() {}

    // Bonuses a braced block gets against wind and shaking.

	public static final double WIND_BONUS_MS = 40.0;
	public static final int SHAKING_BONUS = 1;

	public static boolean isBraced(Level level, BlockPos pos) {
		// Never loads a chunk; unloaded or out-of-height positions read as unbraced.
		LevelChunk chunk = loaded(level, pos);
		return chunk != null && isBraced(chunk, pos);
	}

	public static boolean isBraced(LevelChunk chunk, BlockPos pos) {
		// getExistingDataOrNull avoids creating an empty attachment just to query it.
		BraceSet set = chunk.getExistingDataOrNull(CoreHazards.BRACES);
		return set != null && set.contains(pos.getX(), pos.getY(), pos.getZ());
	}

	/// Mark a position as braced.  Returns true when newly braced.  Only braceable blocks in loaded
	/// chunks can be braced.

	public static boolean brace(Level level, BlockPos pos) {
		LevelChunk chunk = loaded(level, pos);
		if (chunk == null || !braceable(chunk.getBlockState(pos))) return false;
		// getData creates the attachment on first use; the chunk is marked unsaved only when the
		// set actually changed.
		boolean added = chunk.getData(CoreHazards.BRACES).add(pos.getX(), pos.getY(), pos.getZ());
		if (added) chunk.markUnsaved();
		return added;
	}

	public static boolean unbrace(Level level, BlockPos pos) {
		LevelChunk chunk = loaded(level, pos);
		return chunk != null && unbrace(chunk, pos);
	}

	// Shared by the public API and the block-update listener; drops the attachment once it is empty.

	static boolean unbrace(LevelChunk chunk, BlockPos pos) {
		BraceSet set = chunk.getExistingDataOrNull(CoreHazards.BRACES);
		if (set == null || !set.remove(pos.getX(), pos.getY(), pos.getZ())) return false;
		if (set.isEmpty()) {
			// Removing the attachment leaves no empty set behind, so later reads see null.
			chunk.removeData(CoreHazards.BRACES);
		} else {
			chunk.markUnsaved();
		}
		return true;
	}

	public static int count(LevelChunk chunk) {
		BraceSet set = chunk.getExistingDataOrNull(CoreHazards.BRACES);
		return set == null ? 0 : set.size();
	}

    /// Any block that is neither air nor a liquid can be braced.

	public static boolean braceable(BlockState state) {
		return !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
	}

    /// The chunk for a block position when it is both in-bounds and currently loaded, else null.

	@Nullable static LevelChunk loaded(Level level, BlockPos pos) {
		if (level.isOutsideBuildHeight(pos)) return null;
		// getChunkNow returns null rather than loading or generating the chunk.
		return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
	}

    // On the server, a position whose block becomes unbraceable loses its brace.  Only chunks that
    // carry braces are looked at.
	@SubscribeEvent
	static void blockChanged(BlockEvent.NeighborNotifyEvent event) {
		// The braceable test comes first as the cheap common exit; client levels are skipped so
		// braces change only on the server.
		if (braceable(event.getState()) || !(event.getLevel() instanceof Level level) || level.isClientSide()) return;
		LevelChunk chunk = loaded(level, event.getPos());
		// hasData is checked so no attachment is created on chunks without braces.
		if (chunk != null && chunk.hasData(CoreHazards.BRACES)) unbrace(chunk, event.getPos());
	}
}
