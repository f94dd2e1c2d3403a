package com.melnevex.environment.hazard.air;

import com.melnevex.core.environment.Underground;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The persisted record of opened pockets: the set of
 * {@link Underground.Pocket} hearts whose gas has already been released
 * into a region, keyed by packed block position.
 */
public final class OpenedPockets extends SavedData {

	//#region constants
	static final Codec<OpenedPockets> CODEC = Codec.LONG_STREAM
			.xmap(s -> new OpenedPockets(new LongOpenHashSet(s.toArray())),
					d -> Arrays.stream(d.hearts.toLongArray()));

	/**
	 * Default constructor supplies an empty record when the level has none saved.
	 */
	public static final SavedDataType<OpenedPockets> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("melnevex_environment", "opened_pockets"),
			OpenedPockets::new, CODEC);
	//#endregion

	//#region state
	private final LongOpenHashSet hearts;
	//#endregion

	//#region constructors

	public OpenedPockets() {
		this(new LongOpenHashSet());
	}

	private OpenedPockets(LongOpenHashSet hearts) {
		this.hearts = hearts;
	}

	//#endregion

	//#region queries

	/** True once this pocket has been opened. */
	public boolean opened(Underground.Pocket pocket) {
		return hearts.contains(key(pocket));
	}

	//#endregion

	//#region mutations

	/**
	 * Marks this pocket opened.
	 *
	 * @return true if this call opened it
	 */
	public boolean open(Underground.Pocket pocket) {
		boolean added = hearts.add(key(pocket));
		// Marking dirty only on a real change avoids rewriting unchanged level data.
		if (added) setDirty();
		return added;
	}

	/** Forgets that this pocket was opened. */
	public void close(Underground.Pocket pocket) {
		// Removing an absent pocket leaves the record clean.
		if (hearts.remove(key(pocket))) setDirty();
	}

	//#endregion

	//#region helpers

	//#region helpers/helpers

	private static long key(Underground.Pocket p) {
		// Pockets are keyed by heart position alone, so two pockets sharing a heart count as one.
		return BlockPos.asLong(p.x(), p.y(), p.z());
	}

	//#endregion

	//#endregion
}
