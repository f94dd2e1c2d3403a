package com.melnevex.adventure.creature;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A creature's search for a matching block nearby.
 * <p>
 * Three rules keep it cheap. It scans on only one in {@link Pace#chance()}
 * of the times it's asked. It keeps a find for {@link Pace#keep()} game ticks
 * while the find stays in range and still matches. After a miss it stays
 * quiet for {@link Pace#rest()} ticks plus some jitter, unless the creature
 * has moved {@link Pace#reach()} blocks or more away from where it missed.
 */
public final class BlockSearch {

	/**
	 * How eagerly the search looks. {@code chance} is the odds (one in
	 * {@code chance}) that a given ask scans at all; {@code keep} is how long
	 * a find lasts; a miss makes it quiet for {@code rest} ticks plus some
	 * jitter until the creature has strayed {@code reach} blocks.
	 */
	public record Pace(int chance, int keep, int rest, int reach) {

		/**
		 * The compact form is replaced by a full constructor so the range check runs before any
		 * field is set; a zero chance would make nextInt throw, and a zero reach would make every
		 * move count as straying.
		 */
		public Pace(int chance, int keep, int rest, int reach) {
			if (chance < 1 || keep < 0 || rest < 0 || reach < 1) {
				throw new IllegalArgumentException("bad search pace " + chance + ", " + keep + ", " + rest + ", " + reach);
			}
			this.chance = chance;
			this.keep = keep;
			this.rest = rest;
			this.reach = reach;
		}
	}

	private final int horizontal;
	private final int vertical;
	private final Predicate<BlockState> block;
	private final BiPredicate<Level, BlockPos> test;
	private final Pace pace;

	private @Nullable BlockPos found;
	private long foundAt;
	private @Nullable BlockPos missedFrom;
	private long restUntil;
	private int scans;

	public BlockSearch(int horizontal, int vertical, Predicate<BlockState> block,
			BiPredicate<Level, BlockPos> test, Pace pace) {
		this.horizontal = Math.abs(horizontal);
		this.vertical = Math.abs(vertical);
		this.block = block;
		this.test = test;
		this.pace = pace;
	}

	/**
	 * The nearest matching position around {@code from}, from this ask or a
	 * recent one, or null if there's nothing close by right now. Repeat it
	 * freely; the pace decides how much searching actually happens.
	 */
	public @Nullable BlockPos find(Level level, BlockPos from, RandomSource random) {
		return find(level.getGameTime(), from, random,
				pos -> block.test(level.getBlockState(pos)) && test.test(level, pos),
				() -> CreatureWorld.nearest(level, from, horizontal, vertical, block, test));
	}

	/**
	 * The search itself, with the level's parts as arguments: {@code good}
	 * rechecks a kept find and {@code search} does a fresh scan.
	 */
	@Nullable BlockPos find(long now, BlockPos from, RandomSource random,
								   Predicate<BlockPos> good, Supplier<@Nullable BlockPos> search) {
		if (found != null) {
			// A kept find is dropped as soon as it ages past keep ticks, leaves the box around the
			// current position, or stops matching; with keep 0 it is never reused.
			if (now - foundAt < pace.keep() && inBox(from, found) && good.test(found)) return found;
			found = null;
		}
		if (missedFrom != null) {
			// Resting only holds while the creature stays within reach of the miss spot, so moving
			// to new ground lets it scan again at once.
			if (now < restUntil && near(from, missedFrom)) return null;
			missedFrom = null;
		}
		// Chance 1 skips the roll and scans on every ask, so no random number is drawn.
		if (pace.chance() > 1 && random.nextInt(pace.chance()) != 0) return null;

		scans++;

		var hit = search.get();
		if (hit != null) {
			// Stored immutable because the caller may pass a mutable position that is changed
			// later.
			found = hit.immutable();
			foundAt = now;
		} else {
			missedFrom = from.immutable();
			// Jitter adds 0 to rest/2 ticks, so rest 40 quiets for 40 to 60 ticks; rest 0 gives
			// nextInt(1), always 0.
			restUntil = now + pace.rest() + random.nextInt(pace.rest() / 2 + 1);
		}
		// After a miss this is null, since any earlier find was cleared above.
		return found;
	}

	/** Drop the kept find so the next ask looks again. */
	public void forget() {
		found = null;
	}

	/**
	 * Searches actually made (asks that passed the pace).
	 */
	public int scans() {
		return scans;
	}

	private boolean inBox(BlockPos center, BlockPos pos) {
		return Math.abs(pos.getX() - center.getX()) <= horizontal
				&& Math.abs(pos.getY() - center.getY()) <= vertical
				&& Math.abs(pos.getZ() - center.getZ()) <= horizontal;
	}

	private boolean near(BlockPos from, BlockPos missed) {
		// Strict less-than, so with reach 4 a move of exactly 4 blocks on any axis ends the rest.
		return Math.abs(from.getX() - missed.getX()) < pace.reach()
				&& Math.abs(from.getY() - missed.getY()) < pace.reach()
				&& Math.abs(from.getZ() - missed.getZ()) < pace.reach();
	}
}
