/*
 * Gives PersistentEntitySectionManager a nullable WrapTile, set through the Wrapped interface, and
 * rewrites the position argument of its loaded and ticking checks through that tile before vanilla
 * code runs. With no tile, every argument passes through unchanged. With a tile, chunk keys, chunk
 * positions and block positions are mapped by the tile's own methods.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(PersistentEntitySectionManager.class)
public abstract class WrapEntityManagerMixin implements Wrapped {

	@Unique
	private @Nullable WrapTile melnevex$tile;

	@Override
	public @Nullable WrapTile melnevex$wrap() {
		return melnevex$tile;
	}

	@Override
	public void melnevex$setWrap(@Nullable WrapTile tile) {
		melnevex$tile = tile;
	}

	@Unique
	private ChunkPos melnevex$chunk(ChunkPos pos) {
		// Read once into a local, so the null check and the calls that follow use the same tile.
		WrapTile tile = melnevex$tile;
		// A chunk the tile already holds keeps its original ChunkPos object. Any other chunk gets
		// a new one built from the tile's chunkX and chunkZ.
		if (tile == null || tile.holdsChunk(pos.x(), pos.z())) {
			return pos;
		}
		return new ChunkPos(tile.chunkX(pos.x()), tile.chunkZ(pos.z()));
	}

	@ModifyVariable(method = "areEntitiesLoaded", at = @At("HEAD"), argsOnly = true)
	private long melnevex$loaded(long key) {
		return melnevex$tile == null ? key : melnevex$tile.chunk(key);
	}

	@ModifyVariable(method = "isTicking", at = @At("HEAD"), argsOnly = true)
	private ChunkPos melnevex$ticking(ChunkPos pos) {
		return melnevex$chunk(pos);
	}

	@ModifyVariable(
			method = "canPositionTick(Lnet/minecraft/world/level/ChunkPos;)Z",
			at = @At("HEAD"),
			argsOnly = true)
	private ChunkPos melnevex$chunkTicks(ChunkPos pos) {
		return melnevex$chunk(pos);
	}

	@ModifyVariable(
			method = "canPositionTick(Lnet/minecraft/core/BlockPos;)Z",
			at = @At("HEAD"),
			argsOnly = true)
	private BlockPos melnevex$blockTicks(BlockPos pos) {
		return melnevex$tile == null ? pos : melnevex$tile.block(pos);
	}
}
