package com.melnevex.portals.water;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongConsumer;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Remembers only disturbed puddles and wakes them on a bounded timing wheel.
 */
final class PuddleClock {
	static final int WHEEL = 1024;

	private final int delay;
	private final int limit;
	private final Long2LongOpenHashMap last = new Long2LongOpenHashMap();
	private final LongArrayList[] wheel = new LongArrayList[WHEEL];
	private long processed = Long.MIN_VALUE;

	PuddleClock(int delay, int limit) {
		// The delay must fit on the wheel, or a key would land in a slot already passed.
		if (delay <= 0 || delay >= WHEEL)
			throw new IllegalArgumentException("delay " + delay);
		this.delay = delay;
		this.limit = limit;
		for (int i = 0; i < WHEEL; i++)
			wheel[i] = new LongArrayList();
	}

	boolean isEmpty() {
		return last.isEmpty();
	}

	int size() {
		return last.size();
	}

	boolean waiting(long key) {
		return last.containsKey(key);
	}

	LongSet keys() {
		return last.keySet();
	}

	void remove(long key) {
		last.remove(key);
	}

	/**
	 * A new puddle waits one complete quiet delay. Already waiting keys ignore
	 * repeated disturbances so a flood cannot turn the timetable into an event scanner.
	 */
	void add(long key, long now) {
		if (last.size() >= limit || last.containsKey(key))
			return;
		last.put(key, now);
		// WHEEL is a power of two, so masking picks the slot, including for negative times.
		wheel[(int) (now + delay) & (WHEEL - 1)].add(key);
	}

	/** Restarts the quiet delay of a key that is already waiting. */
	void moved(long key, long now) {
		// Only the time is updated. The key stays in its old slot and is moved when that slot
		// comes due too early.
		if (!last.isEmpty() && last.containsKey(key))
			last.put(key, now);
	}

	void due(long now, int budget, LongConsumer out) {
		// The first call, or a gap of a full wheel or more, scans the whole wheel once; otherwise
		// the scan resumes after the last finished tick.
		long from = processed == Long.MIN_VALUE || now - processed >= WHEEL
				? now - WHEEL + 1
				: processed + 1;
		LongArrayList later = new LongArrayList();
		try {
			for (long t = from; t <= now; t++) {
				LongArrayList slot = wheel[(int) t & (WHEEL - 1)];
				while (!slot.isEmpty()) {
					if (budget <= 0) {
						// With the budget used up, this tick's slot is scanned again next call.
						processed = t - 1;
						return;
					}
					long key = slot.removeLong(slot.size() - 1);
					if (!last.containsKey(key))
						continue;
					long rested = last.get(key);
					// A key disturbed again since it was queued goes to the slot of its new due
					// time.
					if (now - rested < delay) {
						later.add(key);
						continue;
					}
					last.remove(key);
					budget--;
					out.accept(key);
				}
			}
			processed = now;
		} finally {
			for (int i = 0; i < later.size(); i++) {
				long key = later.getLong(i);
				wheel[(int) (last.get(key) + delay) & (WHEEL - 1)].add(key);
			}
		}
	}
}
