/*
 * Stores a chunk's braced positions as a map from section Y to a sorted int array of packed
 * in-section indices, with size tracking the total. add and remove copy the array with one slot
 * more or less, so binary search stays valid for them and for contains. MAP_CODEC writes sections
 * in ascending Y order. Loading filters, sorts and dedupes each saved list, so out-of-range or
 * repeated values are repaired on read.
 */
package com.melnevex.core.hazard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/// Braced block positions in one chunk, grouped by section; each entry is the block's index inside its
/// 16^3 section, kept sorted per section.

public final class BraceSet {
	private record Section(int y, int[] local) {
		static final Codec<Section> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.fieldOf("y").forGetter(Section::y),
			Codec.INT_STREAM.fieldOf("p").forGetter(s -> IntStream.of(s.local))
		).apply(i, (y, p) -> new Section(y, p.toArray())));
	}

	public static final MapCodec<BraceSet> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
		Section.CODEC.listOf().optionalFieldOf("sections", List.of()).forGetter(BraceSet::sections)
	).apply(i, BraceSet::fromSections));

	/**
	 * add and remove keep each array sorted and free of duplicates, drop a section when its last
	 * entry goes, and change size by exactly one on success.
	 */
	private final Int2ObjectOpenHashMap<int[]> sections = new Int2ObjectOpenHashMap<>();
	private int size;

	private static BraceSet fromSections(List<Section> saved) {
		BraceSet set = new BraceSet();
		for (Section s : saved) {
			// Values outside 0..4095 cannot be a section index and are discarded. Sorting before
			// distinct removes all repeats, not just adjacent ones.
			int[] clean = Arrays.stream(s.local)
				.filter(v -> v >= 0 && v < 16 * 16 * 16)
				.sorted()
				.distinct()
				.toArray();
			if (clean.length == 0) continue;
			set.sections.put(s.y, clean);
			set.size += clean.length;
		}
		return set;
	}

	/**
	 * Sorting by section Y gives the saved list a stable order regardless of hash iteration.
	 */
	private List<Section> sections() {
		List<Section> out = new ArrayList<>(sections.size());
		sections.int2ObjectEntrySet().stream()
			.sorted((a, b) -> Integer.compare(a.getIntKey(), b.getIntKey()))
			.forEach(e -> out.add(new Section(e.getIntKey(), e.getValue())));
		return out;
	}

	/**
	 * Packs y into bits 8-11, z into 4-7 and x into 0-3. The masks also handle negatives: (17, 35,
	 * -1) gives 3<<8 | 15<<4 | 1 = 1009.
	 */
	static int local(int x, int y, int z) {
		return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
	}

	/// Returns true when the position was newly braced, false when it was already braced.

	public boolean add(int x, int y, int z) {
		// Arithmetic shift floors negative Y, so y -1 lands in section -1, not 0.
		int sy = y >> 4;
		int v = local(x, y, z);
		int[] arr = sections.get(sy);
		if (arr == null) {
			sections.put(sy, new int[] {v});
			size++;
			return true;
		}
		int at = Arrays.binarySearch(arr, v);
		if (at >= 0) return false;
		// Example: arr {3, 9} and v 5 make binarySearch return -2, so insert is 1 and grown
		// becomes {3, 5, 9}.
		int insert = -at - 1;
		int[] grown = new int[arr.length + 1];
		System.arraycopy(arr, 0, grown, 0, insert);
		grown[insert] = v;
		System.arraycopy(arr, insert, grown, insert + 1, arr.length - insert);
		sections.put(sy, grown);
		size++;
		return true;
	}

	/// Returns true when a brace was actually removed.

	public boolean remove(int x, int y, int z) {
		int sy = y >> 4;
		int v = local(x, y, z);
		int[] arr = sections.get(sy);
		if (arr == null) return false;
		int at = Arrays.binarySearch(arr, v);
		if (at < 0) return false;
		// Removing the only entry drops the whole section, so no empty array is left behind.
		if (arr.length == 1) {
			sections.remove(sy);
		} else {
			int[] shrunk = new int[arr.length - 1];
			System.arraycopy(arr, 0, shrunk, 0, at);
			System.arraycopy(arr, at + 1, shrunk, at, arr.length - at - 1);
			sections.put(sy, shrunk);
		}
		size--;
		return true;
	}

	public boolean contains(int x, int y, int z) {
		int[] arr = sections.get(y >> 4);
		return arr != null && Arrays.binarySearch(arr, local(x, y, z)) >= 0;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}
}
