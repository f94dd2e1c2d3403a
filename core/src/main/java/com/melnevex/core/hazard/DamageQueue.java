package com.melnevex.core.hazard;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/// A FIFO of pending hazard damage with backpressure: a capacity bound on the queue, a per-chunk quota
/// per drain, a break budget and an examination budget per drain, and an age bound that expires stale
/// entries.

final class DamageQueue {
	/// What applying one entry did.  Only BROKEN entries count against the break budgets.

	enum Outcome { BROKEN, SPARED, DROPPED, PARKED }

	record Entry(long eventId, long pos, HazardCause cause,
		float force, float dirX, float dirZ, long tick, boolean ignoreGrace) {
		long chunk() {
			return ChunkPos.pack(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4);
		}
	}

	@FunctionalInterface
	interface Applier {
		Outcome apply(Entry entry);
	}

	record Drain(int examined, int broken, int held, int expired) {}

	private final ArrayDeque<Entry> queue = new ArrayDeque<>();
	private final int capacity;
	private long overflowed;

	DamageQueue(int capacity) {
		this.capacity = capacity;
	}

	boolean offer(Entry entry) {
		if (queue.size() >= capacity) {
            // When full, the new entry is dropped and counted.
			overflowed++;
			return false;
		}
		queue.addLast(entry);
		return true;
	}

	int size() {
		return queue.size();
	}

	long overflowed() {
		return overflowed;
	}

	void clear() {
		queue.clear();
	}

    /// Drain until maxBreaks entries broke, maxExamined entries were looked at, or the queue is empty.
    /// Entries over a chunk's quota are put back at the front in their original order; entries older than
    /// maxAge ticks are counted as expired and dropped.

	Drain drain(Applier applier, int maxBreaks, int maxPerChunk, int maxExamined, long now, long maxAge) {
		Long2IntOpenHashMap perChunk = new Long2IntOpenHashMap();
		List<Entry> held = new ArrayList<>();
		int examined = 0;
		int broken = 0;
		int expired = 0;
		while (broken < maxBreaks && examined < maxExamined && !queue.isEmpty()) {
			Entry entry = queue.pollFirst();
			examined++;
			// Expired entries still count as examined, so a backlog of stale entries uses up the
			// examination budget.
			if (now - entry.tick() > maxAge) {
				expired++;
				continue;
			}
			long chunk = entry.chunk();
			// Only BROKEN outcomes add to the chunk's count, so spared, dropped and parked entries
			// never use up a chunk's quota.
			if (perChunk.get(chunk) >= maxPerChunk) {
				held.add(entry);
				continue;
			}
			if (applier.apply(entry) == Outcome.BROKEN) {
				broken++;
				perChunk.addTo(chunk, 1);
			}
		}
		// Re-adding in reverse at the front restores the held entries in their original order
		// ahead of everything else.
		for (int i = held.size() - 1; i >= 0; i--) queue.addFirst(held.get(i));
		// held counts the entries put back, and they will be examined again on the next drain.
		return new Drain(examined, broken, held.size(), expired);
	}
}
