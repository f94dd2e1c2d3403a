package com.melnevex.tech.electricity;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;

/**
 * Widest-path capacities from a source to each walked wire, used to find the cable capacity
 * and run resistance that bind a network's loads.
 */
public final class WireLimits {
    /** Wire position to its row in the arrays below. */
	private final Long2IntOpenHashMap index;
    /** widest[i]: bottleneck capacity on the widest path from the source to wire i; resistance[i]: the run resistance to wire i. */
    private final int[] widest;
    private final int[] resistance;

    /** Used when no load touches a reached wire: the thinnest wire and the longest run on the network. */
    private final int fallbackCapacity;
    private final int fallbackResistance;

    /** Cable capacity and run resistance binding a network's loads. */
    public record Limits(
        int capacityMilliamps,
        int resistanceMilliohms
	) {}

    /** Maximin search from the wires beside the source, through wires whose colours connect. */
    public WireLimits(
		long source,
		long[] wires,
		int[] gauges,
		int[] wireColors,
		int[] pathResistance
	) {
		int n = wires.length;
		// -1 as the default return marks a position that is not a walked wire.
		index = new Long2IntOpenHashMap(Math.max(4, n * 2));
		index.defaultReturnValue(-1);
		for (int i = 0; i < n; i++) {
			index.put(wires[i], i);
		}
		resistance = pathResistance.clone();

		int[] cap = new int[n];
		int thinnest = Integer.MAX_VALUE;
		int longest = 0;
		for (int i = 0; i < n; i++) {
			cap[i] = WireGauge.fromTier(gauges[i]).capacityMilliamps;
			thinnest = Math.min(thinnest, cap[i]);
			longest = Math.max(longest, resistance[i]);
		}
		// With no wires the fallback capacity is 0, not MAX_VALUE.
		fallbackCapacity = thinnest == Integer.MAX_VALUE ? 0 : thinnest;
		fallbackResistance = longest;

		widest = new int[n];
		// PriorityQueue is a min-heap, so the reversed comparator puts the widest lane on top.
		PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(b[0], a[0]));
		for (Direction d : Direction.values()) {
			int i = index.get(BlockPos.offset(source, d));
			// Seeds the wires beside the source with their own capacity; a wire next to the source
			// on several sides is queued once.
			if (i >= 0 && cap[i] > widest[i]) {
				widest[i] = cap[i];
				queue.add(new long[] {cap[i], i});
			}
		}
		while (!queue.isEmpty()) {
			long[] top = queue.poll();
			int u = (int) top[1];
			// A stale queue entry, left behind after the wire was widened later, is skipped.
			if (top[0] < widest[u]) {
				continue;
			}
			DyeColor uc = DyeColor.byId(wireColors[u]);
			for (Direction d : Direction.values()) {
				int v = index.get(BlockPos.offset(wires[u], d));
				if (v < 0 || !CopperWireBlock.colorsConnect(uc, DyeColor.byId(wireColors[v]))) {
					continue;
				}
				// A path's capacity is its thinnest wire; e.g. a FOUR wire reached through a ONE
				// wire carries 250.
				int through = Math.min(widest[u], cap[v]);
				if (through > widest[v]) {
					widest[v] = through;
					queue.add(new long[] {through, v});
				}
			}
		}
	}

    /** The tightest capacity and longest run over the loads that touch a reached wire; with none, the fallback. */
	public Limits forLoads(Iterable<Long> loads) {
		int capacity = Integer.MAX_VALUE;
		int longest = -1;
		for (long load : loads) {
			int best = 0;
			int run = Integer.MAX_VALUE;
			for (Direction d : Direction.values()) {
				int i = index.get(BlockPos.offset(load, d));
				if (i >= 0) {
					best = Math.max(best, widest[i]);
					// A load touching several wires takes the widest path and the shortest run
					// among them.
					run = Math.min(run, resistance[i]);
				}
			}
			// A load beside no reachable wire is ignored; it is neither a cable limit nor a run.
			if (best <= 0) {
				continue;
			}
			capacity = Math.min(capacity, best);
			longest = Math.max(longest, run);
		}
		// When no load is bound, the thinnest wire and the longest run on the whole network are
		// used instead.
		return capacity == Integer.MAX_VALUE
			? new Limits(fallbackCapacity, fallbackResistance)
			: new Limits(capacity, longest);
	}
}
