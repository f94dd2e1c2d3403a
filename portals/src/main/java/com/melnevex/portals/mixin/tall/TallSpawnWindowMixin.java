/*
 * Replaces NaturalSpawner.getRandomPosWithin for server levels that TallSpawns reports as tall,
 * cancelling the vanilla pick. Client levels and non-tall server levels keep vanilla behaviour.
 */
package com.melnevex.portals.mixin.tall;

import com.melnevex.portals.dim.planet.TallSpawns;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In tall levels, picks a random column in the chunk and lets TallSpawns choose the spawn Y below the surface. */
@Mixin(NaturalSpawner.class)
public abstract class TallSpawnWindowMixin {

	@Inject(method = "getRandomPosWithin", at = @At("HEAD"), cancellable = true)
	private static void melnevex$tallWindow(Level level, LevelChunk chunk, CallbackInfoReturnable<BlockPos> callback) {
		if (!(level instanceof ServerLevel server) || !TallSpawns.isTall(server)) {
			return;
		}
		ChunkPos pos = chunk.getPos();
		RandomSource random = level.getRandom();
		// nextInt(16) yields 0 to 15, so x and z stay inside the chunk. For a chunk starting at
		// block x 32, x falls in 32..47.
		int x = pos.getMinBlockX() + random.nextInt(16);
		int z = pos.getMinBlockZ() + random.nextInt(16);
		// One above the height the WORLD_SURFACE heightmap reports for the column; for example, 64
		// becomes 65. It is passed to pickY as topEmpty.
		int topEmpty = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
		callback.setReturnValue(new BlockPos(x, TallSpawns.pickY(server, x, z, topEmpty, random), z));
	}
}
