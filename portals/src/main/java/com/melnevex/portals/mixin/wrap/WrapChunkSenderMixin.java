/*
 * Adds WrapChunkSender's two methods to PlayerChunkSender, working directly on its shadowed set of
 * pending packed chunk keys. shift offsets every pending position by whole chunks. queue adds one
 * key.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapChunkSender;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets the chunk sender follow the wrapped plane: when a player's view jumps by whole tiles, the
 * chunks still waiting to be sent move with it, and chunks the client lost can be queued again.
 */
@Mixin(PlayerChunkSender.class)
public abstract class WrapChunkSenderMixin implements WrapChunkSender {

	@Shadow
	@Final
	private LongSet pendingChunks;

	@Override
	public void melnevex$shift(int dx, int dz) {
		if (pendingChunks.isEmpty()) {
			return;
		}
		// Collected into a fresh set first, because rewriting keys while iterating would mix moved
		// and unmoved ones. Example: chunk (3, -2) shifted by dx 16, dz 0 becomes (19, -2).
		LongSet moved = new LongOpenHashSet(pendingChunks.size());
		for (long key : pendingChunks) {
			moved.add(ChunkPos.pack(ChunkPos.getX(key) + dx, ChunkPos.getZ(key) + dz));
		}
		// Clearing and refilling keeps the same set instance the sender holds in its final field.
		pendingChunks.clear();
		pendingChunks.addAll(moved);
	}

	@Override
	public void melnevex$queue(long chunk) {
		// The key is a packed ChunkPos; adding one already pending changes nothing.
		pendingChunks.add(chunk);
	}
}
