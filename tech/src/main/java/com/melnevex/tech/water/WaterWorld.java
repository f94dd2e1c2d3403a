package com.melnevex.tech.water;

import com.melnevex.core.environment.WaterSupply;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * The world side of water machines: where water is drawn from and poured into. Normally this is
 * {@link WaterSupply} ({@link Live}).
 *
 * <p>A region of a level may be claimed for a pool of its own: {@link Fakes} maps regions to pools, and
 * {@link #of} consults them first, so a machine standing inside such a region is served from that pool.
 */
public interface WaterWorld {

	/** Draw up to {@code maxMb} for a machine sitting here; what came out, mB. */
	int withdraw(BlockPos pos, int maxMb);

	/** Push {@code mb} at a spot; what was taken, mB. */
	int deposit(BlockPos pos, int mb);

	/** What is stored here, mB. */
	int stored(BlockPos pos);

	/** Whether the backing store is finite. */
	boolean finite();

	/**
	 * The water supply for a level: a claimed region's pool where one covers the position, the live
	 * supply everywhere else.
	 *
	 * @param level the level the machines stand in
	 * @return the supply to read and write
	 */
	static WaterWorld of(ServerLevel level) {
		// With no claimed regions the live supply is used directly, with no per-call region scan.
		if (Fakes.BOXES.isEmpty()) {
			return new Live(level);
		}
		return new WaterWorld() {
			// Regions are searched in claim order; where two overlap, the earlier claim wins.
			// Positions outside every region, or in another level, fall back to the live supply.
			private WaterWorld at(BlockPos pos) {
				for (Fakes.Box box : Fakes.BOXES) {
					if (box.level() == level && box.box().isInside(pos)) {
						return box.water();
					}
				}
				return new Live(level);
			}

			@Override
			public int withdraw(BlockPos pos, int maxMb) {
				return at(pos).withdraw(pos, maxMb);
			}

			@Override
			public int deposit(BlockPos pos, int mb) {
				return at(pos).deposit(pos, mb);
			}

			@Override
			public int stored(BlockPos pos) {
				return at(pos).stored(pos);
			}

			@Override
			public boolean finite() {
				// Whenever any region is claimed, every position answers as finite, including
				// those served by the live supply.
				return true; // treated as bounded whenever any region is claimed
			}
		};
	}

	/**
	 * Claim a world region for a pool of its own, for as long as the returned handle stays open;
	 * closing it gives the claim back.
	 *
	 * @param level the world the region sits in
	 * @param box   the region, inclusive
	 * @param water the pool to serve machines inside it
	 * @return the handle that ends the claim
	 */
	static Fakes.Handle fake(ServerLevel level, BoundingBox box, WaterWorld water) {
		Fakes.Box entry = new Fakes.Box(level, box, water);
		Fakes.BOXES.add(entry);
		// The handle removes this exact entry, so closing it again does nothing, and other claims
		// on the same region stay.
		return () -> Fakes.BOXES.remove(entry);
	}

	/** The claimed regions and their pools, consulted by {@link #of}. */
	final class Fakes {
		record Box(ServerLevel level, BoundingBox box, WaterWorld water) {
		}

		/** The claim returned by {@link #fake}; closing it releases the region. */
		public interface Handle extends AutoCloseable {
			@Override
			void close();
		}

		/**
		 * Copy-on-write, so claims can be added or closed while of() is iterating without a
		 * ConcurrentModificationException.
		 */
		static final List<Box> BOXES = new CopyOnWriteArrayList<>();

		private Fakes() {
		}
	}

	/** The world's own water supply, backed by {@link WaterSupply}. */
	record Live(ServerLevel level) implements WaterWorld {
		@Override
		public int withdraw(BlockPos pos, int maxMb) {
			return WaterSupply.withdraw(level, pos, maxMb);
		}

		@Override
		public int deposit(BlockPos pos, int mb) {
			return WaterSupply.deposit(level, pos, mb);
		}

		@Override
		public int stored(BlockPos pos) {
			return WaterSupply.stored(level, pos);
		}

		@Override
		public boolean finite() {
			return WaterSupply.finite();
		}
	}
}
