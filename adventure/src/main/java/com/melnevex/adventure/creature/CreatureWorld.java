package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.mob.BigFloppa;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/** Read-only level helpers shared by the creatures' goals. */
public final class CreatureWorld {
	/** Whether this block's type can be burrowed into (surface or not). */
	public static boolean diggable(final BlockState state) {
		return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL)
				|| state.is(Blocks.CLAY) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.MUD);
	}

	/** Whether the ground directly under this mob is something it can belly down into. */
	public static boolean onDiggableGround(final Mob mob) {
		return mob.onGround() && diggable(mob.level().getBlockState(mob.blockPosition().below()));
	}

	/** Daylight outside, as the mob's level sees it. */
	public static boolean isDay(final Mob mob) {
		return mob.level().isBrightOutside();
	}

	/** Plain time of day, no weather weighting: dusk and night excluded, as are fixed-time worlds. */
	public static boolean isMorning(final Level level) {
		if (level.dimensionType().hasFixedTime()) {
			return false;
		}
		final long time = level.getDefaultClockTime() % 24000L;
		// The window wraps across midnight: ticks 23201 to 23999 count along with 0 to 2499.
		return time < 2500L || time > 23200L;
	}

	/** The matching position nearest to {@code center} inside the [horizontal, vertical] box
		 * (negated arguments describe the same box), or null. Searched nearest-first with an early
		 * exit; boxes spanning more than four chunk columns are scanned whole instead. */
	public static @Nullable BlockPos nearest(final Level level, final BlockPos center, final int horizontal,
			final int vertical, final BiPredicate<Level, BlockPos> test) {
		final int h = Math.abs(horizontal);
		final int v = Math.abs(vertical);
		// Each column count is the number of 16-block chunk columns the box touches along that
		// axis. A box with h = 8 centred mid-chunk spans 2 by 2 = 4 and still takes the sorted
		// path. One more column on either axis switches to the full scan.
		if (columns(center.getX(), h) * columns(center.getZ(), h) > 4) {
			return scanAll(level, center, h, v, test);
		}
		final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (final int packed : order(h, v)) {
			cursor.set(center.getX() + unpack(packed, 20), center.getY() + unpack(packed, 10), center.getZ() + unpack(packed, 0));
			if (test.test(level, cursor)) {
				// The cursor is mutable and reused, so the result must be copied before it is
				// returned.
				return cursor.immutable();
			}
		}
		return null;
	}

	/** {@link #nearest(Level, BlockPos, int, int, BiPredicate)} with a {@code block} pre-test on
		 * the block at each position: chunk sections whose palette can't hold a matching block are
		 * skipped without reading their cells. */
	public static @Nullable BlockPos nearest(final Level level, final BlockPos center, final int horizontal,
			final int vertical, final Predicate<BlockState> block,
			final BiPredicate<Level, BlockPos> test) {
		final int h = Math.abs(horizontal);
		final int v = Math.abs(vertical);
		final Sections sections = new Sections(level, center, h, v, block);
		final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (final int packed : order(h, v)) {
			cursor.set(center.getX() + unpack(packed, 20), center.getY() + unpack(packed, 10), center.getZ() + unpack(packed, 0));
			final BlockState state = sections.read(cursor);
			if (state != null && block.test(state) && test.test(level, cursor)) {
				return cursor.immutable();
			}
		}
		return null;
	}

	private static int columns(final int center, final int h) {
		return SectionPos.blockToSectionCoord(center + h) - SectionPos.blockToSectionCoord(center - h) + 1;
	}

	/** Nearest matching position over the whole box, testing every position in it. */
	private static @Nullable BlockPos scanAll(final Level level, final BlockPos center, final int h, final int v,
			final BiPredicate<Level, BlockPos> test) {
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		for (final BlockPos pos : BlockPos.betweenClosed(center.offset(-h, -v, -h), center.offset(h, v, h))) {
			final double distance = pos.distSqr(center);
			// The distance is compared first, so the test only runs for positions that could beat
			// the current best. With a strict "<", ties keep the first position the iteration
			// reached.
			if (distance < bestDistance && test.test(level, pos)) {
				best = pos.immutable();
				bestDistance = distance;
			}
		}
		return best;
	}

	/** The expensive part of a nearest search is sorting the box nearest-first, which depends on
		 * the box dimensions alone - sorted once per box size per process. Offsets are packed 10 bits
		 * apiece, biased by 512 so negatives survive the pack. */
	private static final int OFFSET_BIAS = 512;
	private static final Map<Long, int[]> ORDERS = new ConcurrentHashMap<>();

	static int[] order(final int horizontal, final int vertical) {
		if (horizontal >= OFFSET_BIAS || vertical >= OFFSET_BIAS) {
			throw new IllegalArgumentException("search box too large: " + horizontal + ", " + vertical);
		}
		// The key packs horizontal into the high 32 bits and vertical into the low, so each box
		// size gets its own entry. Both are non-negative here because callers pass absolute
		// values. The array is shared across calls and threads, so it must never be written to.
		return ORDERS.computeIfAbsent((long) horizontal << 32 | vertical, key -> {
			final int width = 2 * horizontal + 1;
			final int height = 2 * vertical + 1;
			// This is the box volume. For h = 8, v = 4 it gives 17 * 9 * 17 = 2601 entries.
			final int count = width * height * width;
			// (distance², index) packed so a single sort orders by distance; computing the
			// distances once avoids evaluating them during the comparisons themselves.
			final long[] keys = new long[count];
			for (int i = 0; i < count; i++) {
				final int dx = i % width - horizontal;
				final int dy = i / width % height - vertical;
				final int dz = i / width / height - horizontal;
				// The distance goes in the high half and the index in the low half. One numeric
				// sort then orders by squared distance, with ties broken by index, so
				// equal-distance cells always come out in the same order. For h = 2, v = 1 the
				// maximum is 2²+1²+2² = 9, which fits easily.
				keys[i] = (long) (dx * dx + dy * dy + dz * dz) << 32 | i;
			}
			Arrays.sort(keys);
			final int[] order = new int[count];
			for (int n = 0; n < count; n++) {
				final int i = (int) keys[n];
				final int dx = i % width - horizontal;
				final int dy = i / width % height - vertical;
				final int dz = i / width / height - horizontal;
				// Each biased offset lies in 0..1023 because order rejects h or v of 512 or more.
				// That keeps the three 10-bit fields from overlapping, and the top field stays
				// below bit 30, so the int never goes negative.
				order[n] = (dx + OFFSET_BIAS) << 20 | (dy + OFFSET_BIAS) << 10 | (dz + OFFSET_BIAS);
			}
			return order;
		});
	}

	static int unpack(final int packed, final int shift) {
		// The arithmetic shift is harmless because the mask keeps only 10 bits. For example, dx =
		// -3 is stored as 509 and unpacks to 509 - 512 = -3.
		return ((packed >> shift) & 1023) - OFFSET_BIAS;
	}

	/** Per-seek section cache: each chunk section in the box is classified once, as DIRECT (read
		 * cells from the section itself), THROUGH_LEVEL (read cells through the level) or SKIP (the
		 * section can't hold a matching block). */
	private static final class Sections {
		private static final byte UNKNOWN = 0;
		private static final byte DIRECT = 1;
		private static final byte THROUGH_LEVEL = 2;
		private static final byte SKIP = 3;

		private final Level level;
		private final Predicate<BlockState> block;
		private final int minX;
		private final int minY;
		private final int minZ;
		private final int sizeX;
		private final int sizeY;
		private final byte[] mode;
		private final @Nullable LevelChunkSection[] sections;

		Sections(final Level level, final BlockPos center, final int h, final int v,
				final Predicate<BlockState> block) {
			this.level = level;
			this.block = block;
			this.minX = SectionPos.blockToSectionCoord(center.getX() - h);
			this.minY = SectionPos.blockToSectionCoord(center.getY() - v);
			this.minZ = SectionPos.blockToSectionCoord(center.getZ() - h);
			final int sizeZ = columns(center.getZ(), h);
			this.sizeX = columns(center.getX(), h);
			this.sizeY = columns(center.getY(), v);
			final int count = this.sizeX * this.sizeY * sizeZ;
			this.mode = new byte[count];
			this.sections = new LevelChunkSection[count];
		}

		/** The cell's block, read from its chunk section when the section might hold the block, or
			 * through the level when the section isn't available. Null when the section is known not
			 * to contain the block. */
		@Nullable BlockState read(final BlockPos pos) {
			final int sx = SectionPos.blockToSectionCoord(pos.getX());
			final int sy = SectionPos.blockToSectionCoord(pos.getY());
			final int sz = SectionPos.blockToSectionCoord(pos.getZ());
			// The index is row-major over the section grid, with x fastest, then y, then z. The
			// box only covers sections from the cursor's own box, so the offsets stay within the
			// sizes set in the constructor.
			final int index = ((sz - this.minZ) * this.sizeY + (sy - this.minY)) * this.sizeX + (sx - this.minX);
			if (this.mode[index] == UNKNOWN) {
				// Each section is classified lazily on first touch and reused for every later cell
				// in it, so each chunk is fetched at most once per search.
				this.mode[index] = look(index, sx, sy, sz);
			}
			return switch (this.mode[index]) {
				case DIRECT -> {
					final LevelChunkSection section = this.sections[index];
					// An all-air section is answered with plain air without indexing into it. Such
					// a section only reaches DIRECT when the pre-test accepts air.
					yield section.hasOnlyAir() ? Blocks.AIR.defaultBlockState()
							: section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
				}
				case THROUGH_LEVEL -> this.level.getBlockState(pos);
				default -> null;
			};
		}

		private byte look(final int index, final int sx, final int sy, final int sz) {
			final int bottom = SectionPos.sectionToBlockCoord(sy);
			// Both the bottom and the top cell of the section must be inside the build height
			// before the section array is indexed directly. Partial or out-of-range sections fall
			// back to ordinary level reads.
			if (this.level.isDebug() || !ChunkPos.isValid(sx, sz) || !this.level.isInsideBuildHeight(bottom)
							|| !this.level.isInsideBuildHeight(bottom + 15)) {
				// Debug worlds, invalid chunks and sections outside the build height are left to the level.
				return THROUGH_LEVEL;
			}
			final LevelChunk chunk = this.level.getChunk(sx, sz);
			final int sectionIndex = chunk.getSectionIndexFromSectionY(sy);
			if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) {
				return THROUGH_LEVEL;
			}
			final LevelChunkSection section = chunk.getSection(sectionIndex);
			this.sections[index] = section;
			// When the palette can't contain a matching state, every cell in the section is
			// skipped. read then returns null for those cells and the caller's test never runs on
			// them.
			return section.hasOnlyAir() ? (this.block.test(Blocks.AIR.defaultBlockState()) ? DIRECT : SKIP)
					: (section.maybeHas(this.block) ? DIRECT : SKIP);
		}
	}

	private CreatureWorld() {}

	// ---- generic creature behaviour ----

	/** The loot-table key {@code gameplay/<mob>/<name>} in this mod's namespace. */
	public static ResourceKey<LootTable> gameplay(final String mob, final String name) {
		return ResourceKey.create(Registries.LOOT_TABLE,
				Identifier.fromNamespaceAndPath("melnevex_adventure", "gameplay/" + mob + "/" + name));
	}

	/** Roll a gift loot table for this mob, spawning the items at its location. */
	public static void drop(final ServerLevel level, final LivingEntity mob, final ResourceKey<LootTable> table) {
		mob.dropFromGiftLootTable(level, table, (l, stack) -> mob.spawnAtLocation(l, stack));
	}

	/** Whether this creature should consider another entity a threat to flee - players are judged by distance and gait, other entities within 16 blocks if hostile or an untamed wolf, fox or floppa. */
	public static boolean threatens(final Mob watcher, final LivingEntity other) {
		if (other == watcher || !other.isAlive()) {
			return false;
		}
		final double distance = watcher.distanceTo(other);
		if (other instanceof final Player player) {
			// The flee distance depends on gait: 4 blocks when sneaking, 20 when sprinting,
			// otherwise 10. Creative and spectator players never count as threats.
			return EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(player)
					&& distance < (player.isShiftKeyDown() ? 4 : player.isSprinting() ? 20 : 10);
		}
		if (distance >= 16.0) {
			return false;
		}
		// Any Enemy counts as a threat. A wolf, fox or floppa counts only when it is not a tamed
		// TamableAnimal.
		return other instanceof Enemy || (!(other instanceof final TamableAnimal pet) || !pet.isTame())
				&& (other instanceof Wolf || other instanceof Fox || other instanceof BigFloppa);
	}
}
