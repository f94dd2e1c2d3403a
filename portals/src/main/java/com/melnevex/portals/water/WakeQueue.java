package com.melnevex.portals.water;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * One water line. Cells in chunks near players take up to three quarters of
 * each batch while the far field keeps the remaining quarter, so neither
 * near cells nor far cells can starve the other. Cells do not remember their
 * tier: each time a cell is queued it chooses the line for its current chunk.
 */
final class WakeQueue {
	static final int NEAR_SHARE_PERCENT = 75;

	private final LongLinkedOpenHashSet near = new LongLinkedOpenHashSet();
	private final LongLinkedOpenHashSet far = new LongLinkedOpenHashSet();
	private LongOpenHashSet nearChunks = new LongOpenHashSet();

	int size() {
		return near.size() + far.size();
	}

	boolean isEmpty() {
		return near.isEmpty() && far.isEmpty();
	}

	int nearSize() {
		return near.size();
	}

	boolean contains(long key) {
		return near.contains(key) || far.contains(key);
	}

	void nearChunks(LongOpenHashSet chunks) {
		nearChunks = chunks;
		lastChunk = Long.MIN_VALUE;
	}

	private long lastChunk = Long.MIN_VALUE;
	private boolean lastNear;

	/**
	 * Keeps the last chunk looked up, since queued cells tend to come in runs from the same chunk.
	 */
	private boolean isNear(long key) {
		if (nearChunks.isEmpty())
			return false;
		long chunk = ChunkPos.pack(BlockPos.getX(key) >> 4, BlockPos.getZ(key) >> 4);
		if (chunk != lastChunk) {
			lastChunk = chunk;
			lastNear = nearChunks.contains(chunk);
		}
		return lastNear;
	}

	boolean add(long key) {
		if (isNear(key)) {
			// A near cell leaves the far line, so each key sits on only one line.
			far.remove(key);
			return near.add(key);
		}
		// A cell already on the near line stays there even if its chunk is no longer near.
		return !near.contains(key) && far.add(key);
	}

	void addFirst(long key) {
		if (isNear(key)) {
			far.remove(key);
			near.addAndMoveToFirst(key);
		} else if (!near.contains(key)) {
			far.addAndMoveToFirst(key);
		}
	}

	/**
	 * Take a scheduled batch. The player-facing lane is budgeted first, then
	 * either lane may fill what the other cannot: quota isolates pressure
	 * without ever leaving a cell unsimulated while work remains.
	 */
	void take(long[] out, int count) {
		// With count 8 and a 75 percent share, two go to far and up to six come from near.
		int reserved = count * (100 - NEAR_SHARE_PERCENT) / 100;
		int n = 0;
		// When far is empty, near may fill the whole batch.
		for (int fromNear = far.isEmpty() ? count : Math.min(near.size(), count - reserved);
				n < fromNear && !near.isEmpty(); n++)
			out[n] = near.removeFirstLong();
		for (; n < count && !far.isEmpty(); n++)
			out[n] = far.removeFirstLong();
		for (; n < count && !near.isEmpty(); n++)
			out[n] = near.removeFirstLong();
		// Callers must not ask for more cells than size().
		if (n != count)
			throw new IllegalArgumentException("asked for " + count + " cells, the line held " + n);
	}

	/** Moves up to {@code limit} far cells that now lie in near chunks onto the near line. */
	int promote(int limit) {
		if (nearChunks.isEmpty() || far.isEmpty())
			return 0;
		LongArrayList moving = new LongArrayList();
		// Scans far from its head, so the oldest far cells are promoted first.
		for (LongListIterator it = far.iterator(); it.hasNext() && moving.size() < limit;) {
			long key = it.nextLong();
			if (isNear(key))
				moving.add(key);
		}
		for (int i = 0; i < moving.size(); i++) {
			far.remove(moving.getLong(i));
			near.add(moving.getLong(i));
		}
		return moving.size();
	}
}
