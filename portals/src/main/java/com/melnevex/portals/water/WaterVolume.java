package com.melnevex.portals.water;

import com.melnevex.core.environment.WaterCell;
import com.melnevex.portals.portal.plane.PortalPlane;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Exact storage for the square-grid {@link FiniteWater} substance: an integer millibucket count per
 * cell, so resolution is {@code bucket / 125}, while the block states only show the volume in eighths.
 *
 * <p>One {@link Records} attachment per chunk holds the cells whose volume differs from what their
 * block state shows.
 */
public final class WaterVolume {
    /** The storable per-cell volume resolution (millibuckets). */
    public static final int FULL = 1000;
    /** Millibuckets per full block eighth-step — the block-state water levels are a view of the field. */
    public static final int EIGHTH = FULL / 8;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_portals");

    /** The registered attachment; saved only while it holds cells. */
    static final Supplier<AttachmentType<Records>> RECORDS = ATTACHMENTS.register(
            "water_volume", () -> AttachmentType.builder(Records::new)
                    .serialize(Records.CODEC, records -> !records.cells.isEmpty())
                    .build());

    /** Runtime {@link WaterCell} adapters for blocks that do not implement it themselves. */
    static final Map<Block, WaterCell> ADAPTERS = new IdentityHashMap<>();

    /**
     * True while this class writes blocks itself; {@link #changed} ignores those writes so they do
     * not look like player input.
     */
    private static boolean writing;

    /** Block writes made by the conservation pass (diagnostic counter). */
    static long writes;

    private WaterVolume() {}

    /** Wires the attachment registry to the mod bus. */
    static void install(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** Cell volumes of one chunk: {@code chunk.getData(RECORDS)}. */
    static final class Records {
        static final MapCodec<Records> CODEC =
                Codec.LONG_STREAM.xmap(Records::decode, Records::encode).fieldOf("cells");

        /** Chunk-local position ({@link #key}) → millibuckets. */
        final Int2IntOpenHashMap cells = new Int2IntOpenHashMap();

        private static Records decode(LongStream packed) {
            Records records = new Records();
            // The high 32 bits carry the chunk-local key and the low 32 bits the millibucket
            // count, matching encode below.
            packed.forEach(v -> records.cells.put((int) (v >> 32), (int) v));
            return records;
        }

        private LongStream encode() {
            return cells.int2IntEntrySet().stream()
                    .mapToLong(e -> (long) e.getIntKey() << 32 | e.getIntValue() & 0xFFFFFFFFL);
        }
    }

    /** Chunk-local key: {@code (y << 8) | (z << 4) | x}. */
    static int key(BlockPos p) {
        // Y is not masked, so negative heights give negative keys; x and z keep only their low
        // four bits, e.g. (17, 64, -1) gives (64 << 8) | (15 << 4) | 1.
        return (p.getY() << 8) | ((p.getZ() & 15) << 4) | (p.getX() & 15);
    }

    /** The {@link WaterCell} behind a state — its own instance, or a runtime adapter. */
    static @Nullable WaterCell cell(BlockState state) {
        if (state.getBlock() instanceof WaterCell cell) {
            return cell;
        }
        // The empty check skips the map lookup while no adapter has been registered.
        return ADAPTERS.isEmpty() ? null : ADAPTERS.get(state.getBlock());
    }

    /** How many eighths a state displays. */
    public static int shown(BlockState state) {
        if (state.is(Blocks.WATER)) {
            int level = state.getValue(LiquidBlock.LEVEL);
            // Levels 1..7 show 7..1 eighths and level 0 shows 8; falling levels 8..15 map to 8..1,
            // so level 8 also shows a full block.
            return level == 0 ? 8 : level < 8 ? 8 - level : 16 - level;
        }
        WaterCell cell = cell(state);
        // A cell reporting outside 0..8 is clamped so callers can rely on the eighths range.
        return cell == null ? 0 : Math.clamp(cell.water(state), 0, 8);
    }

    /** Whether a state is the vanilla falling view (levels 8..15 on the water block). */
    public static boolean falling(BlockState state) {
        return state.is(Blocks.WATER) && state.getValue(LiquidBlock.LEVEL) >= 8;
    }

    /** A vanilla water state showing {@code eighths} (clamped to 1..8), falling or not. */
    public static BlockState water(int eighths, boolean falling) {
        int e = Math.clamp(eighths, 1, 8);
        return Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, falling ? 16 - e : e == 8 ? 0 : 8 - e);
    }

    /** Whether a state is vanilla water, or a water cell currently showing some water. */
    public static boolean free(BlockState state) {
        return state.is(Blocks.WATER) || cell(state) != null && shown(state) > 0;
    }

    /**
     * How much volume a state can hold, in millibuckets: water cells by their own capacity, water
     * and air fully, blocks washed away by fluids fully when they carry no fluid and no block entity,
     * everything else nothing.
     */
    public static int capacity(BlockState state) {
        WaterCell cell = cell(state);
        if (cell != null) {
            // Cell capacity is counted in whole eighths, so a capacity of 3 holds 375
            // millibuckets.
            return Math.clamp(cell.waterCapacity(state), 0, 8) * EIGHTH;
        }
        if (state.is(Blocks.WATER) || state.isAir()) {
            return FULL;
        }
        return state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && state.is(BlockTags.WASHED_AWAY_BY_FLUIDS)
                ? FULL : 0;
    }

    /** The stored volume of a cell in a chunk: the record when it agrees with the display, shown otherwise. */
    static int read(LevelChunk chunk, BlockPos p, BlockState state) {
        return read(chunk, p, state, capacity(state));
    }

    /**
     * {@link #read} with the capacity precomputed — the record is clamped to this capacity before
     * it is compared with the display.
     */
    static int read(LevelChunk chunk, BlockPos p, BlockState state, int capacity) {
        int shown = shown(state);
        Records records = chunk.getExistingDataOrNull(RECORDS.get());
        // A record is only consulted where the state can show, hold or adapt water; elsewhere the
        // display value stands.
        if (records != null && (shown > 0 || capacity > 0 || cell(state) != null)) {
            int key = key(p);
            if (records.cells.containsKey(key)) {
                int mb = records.cells.get(key);
                // The record is clamped to capacity first, so a record above what the state can
                // hold is compared as a full one.
                int eighths = FiniteWater.eighths(Math.min(mb, capacity));
                // a record below one eighth still counts while the view shows a single eighth
                if (eighths == shown || shown == 1 && eighths == 0 && mb > 0) {
                    return mb;
                }
            }
        }
        // Without a matching record the volume is exactly what the block state shows, e.g. 5
        // eighths reads as 625.
        return shown * EIGHTH;
    }

    /** Stored millibuckets at a position, from the level (0 when the chunk is not loaded). */
    public static int stored(ServerLevel level, BlockPos p) {
        LevelChunk chunk = chunk(level, p);
        return chunk == null ? 0 : read(chunk, p, chunk.getBlockState(p));
    }

    /** The loaded chunk of a position, or null outside the world or unloaded. */
    static @Nullable LevelChunk chunk(ServerLevel level, BlockPos p) {
        return level.isOutsideBuildHeight(p)
                ? null
                : level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
    }

    /**
     * Ledger hook: a position's block changed outside this class's own writes. Plain water or open
     * space just forgets its record; a water cell's held volume is handed to the simulation.
     */
    public static void changed(ServerLevel level, BlockPos pos, BlockState old, BlockState next) {
        // Writes made through place or flush set writing, so the class's own changes never reach
        // the ledger logic.
        if (writing || old == next) {
            return;
        }
        WaterCell was = cell(old);
        WaterCell now = cell(next);
        if (was == null && now == null) {
            // Only positions that could hold volume can carry a record, so other changes need no
            // cleanup.
            if (old.is(Blocks.WATER) || capacity(old) > 0) {
                forget(level, pos);
            }
            return;
        }
        LevelChunk chunk = chunk(level, pos);
        if (chunk == null) {
            return;
        }
        // The volume is read against the old state before the record is dropped, otherwise the
        // held amount would be lost.
        int held = read(chunk, pos, old);
        forget(level, pos);
        WaterSimulation.relocate(level, pos, held);
    }

    /** Ledger hook: a state was placed at {@code pos} over water or a recorded cell. */
    public static void placed(ServerLevel level, BlockPos pos, BlockState old, BlockState next) {
        // Changes involving a water cell are handled by changed, not here.
        if (old == next || cell(old) != null || cell(next) != null) {
            return;
        }
        if (!old.is(Blocks.WATER) && capacity(old) == 0) {
            return;
        }
        LevelChunk chunk = chunk(level, pos);
        // A non-water position with capacity matters only when it carries a record of hidden
        // volume.
        if (chunk == null || !old.is(Blocks.WATER) && !recorded(chunk, pos)) {
            return;
        }
        if (next.isAir() || next.is(Blocks.WATER) || next.is(BlockTags.ICE)) {
            // air, water and ice keep the water where it is
            return;
        }
        int was = read(chunk, pos, old);
        // a block that carries water itself keeps one full block of the volume in place
        int held = was - (next.getFluidState().is(FluidTags.WATER) ? FULL : 0);
        forget(level, pos);
        // More than two eighths (250 millibuckets) is pushed aside; smaller amounts are treated as
        // deleted.
        if (was > EIGHTH * 2) {
            WaterSimulation.displace(level, pos, held);
        } else {
            WaterSimulation.deleted(level, pos, held);
        }
    }

    /** Places a block with {@link #busy} set, so the ledger does not read it as player input. */
    static void place(ServerLevel level, BlockPos pos, BlockState state) {
        // The previous flag is restored, not cleared, so nested writes keep the outer write
        // marked.
        boolean outer = writing;
        writing = true;
        try {
            level.setBlock(pos, state, Block.UPDATE_ALL);
        } finally {
            writing = outer;
        }
    }

    /** Whether this class is writing blocks itself right now. */
    public static boolean busy() {
        return writing;
    }

    /** World positions (packed longs) in a chunk that currently carry a record. */
    static long[] recorded(LevelChunk chunk) {
        Records records = chunk.getExistingDataOrNull(RECORDS.get());
        if (records == null || records.cells.isEmpty()) {
            return new long[0];
        }
        int bx = chunk.getPos().getMinBlockX();
        int bz = chunk.getPos().getMinBlockZ();
        int i = 0;
        long[] out = new long[records.cells.size()];
        for (int key : records.cells.keySet()) {
            // The key is unpacked as in key: low four bits x, next four z, the rest y with its
            // sign kept by the arithmetic shift.
            out[i++] = BlockPos.asLong(bx + (key & 15), key >> 8, bz + (key >> 4 & 15));
        }
        return out;
    }

    private static boolean recorded(LevelChunk chunk, BlockPos pos) {
        Records records = chunk.getExistingDataOrNull(RECORDS.get());
        return records != null && records.cells.containsKey(key(pos));
    }

    private static void forget(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = chunk(level, pos);
        Records records = chunk == null ? null : chunk.getExistingDataOrNull(RECORDS.get());
        if (records != null && records.cells.containsKey(key(pos))) {
            records.cells.remove(key(pos));
            chunk.markUnsaved();
        }
    }

    /**
     * The per-pass conservation grid over {@link FiniteWater}. Positions are packed world longs
     * ({@code BlockPos.asLong}); slots are keyed by their position folded through the level's wrap
     * tile, if any. Cells are loaded on first touch, changed cells are marked, and only the marked
     * ones are written back by {@link #flush}.
     */
    static final class Work implements FiniteWater.Grid {
        final ServerLevel level;
        /** Folded packed-world cell → its working slot. */
        private final Long2ObjectOpenHashMap<Slot> slots;
        /** Marked cells in mark order, as folded packed world longs. */
        private final LongArrayList touched = new LongArrayList();
        /** {@code state → capacity} memo over identity; -1 when unknown. */
        private final Reference2IntOpenHashMap<BlockState> capacityOf = new Reference2IntOpenHashMap();
        /** The wrap tile of the level; {@code null} when none is installed. */
        private final @Nullable WrapTile tile;
        /** The momentum map of this pass, installed by the engine. */
        FiniteWater.@Nullable Momentum momentum;

        static final class Slot {
            final BlockPos pos;
            /** The loaded chunk behind the position; null = unloaded (holds nothing). */
            final @Nullable LevelChunk chunk;
            /** Storing capacity in millibuckets. */
            final int capacity;
            /** Volume at load. */
            final int before;
            int mb;
            boolean touched;
            /** Set by {@link Work#force}: the cell is written even when its volume is unchanged. */
            boolean forced;

            Slot(BlockPos pos, @Nullable LevelChunk chunk, int capacity, int mb) {
                this.pos = pos;
                this.chunk = chunk;
                this.capacity = capacity;
                this.before = mb;
                this.mb = mb;
            }
        }

        Work(ServerLevel level) {
            this(level, 16);
        }

        /** Level pass: {@code cells} is the expected slot count. */
        Work(ServerLevel level, int cells) {
            this(level, cells, null, 0, 0, 0, 0);
        }

        /**
         * Region pass: chunks are read only through this map, and a load reaching outside
         * {@code [min, max]} latches {@link #escaped} instead; null for a level pass.
         */
        private final @Nullable Long2ObjectMap<LevelChunk> regionChunks;
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        /** Set when a slot load reached outside the region. */
        boolean escaped;

        private Work(ServerLevel level, int cells, @Nullable Long2ObjectMap<LevelChunk> regionChunks,
                int minX, int minZ, int maxX, int maxZ) {
            this.capacityOf.defaultReturnValue(-1);
            this.level = level;
            this.tile = Wrapped.of(level);
            this.slots = new Long2ObjectOpenHashMap<>(cells);
            this.regionChunks = regionChunks;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }

        /** Region pass: loads serve from {@code chunks}, only inside {@code [min, max]}. */
        static Work region(ServerLevel level, int cells, Long2ObjectMap<LevelChunk> chunks,
                int minX, int minZ, int maxX, int maxZ) {
            return new Work(level, cells, chunks, minX, minZ, maxX, maxZ);
        }

        /**
         * Joins region grids into one. Returns {@code null} when two regions hold a slot for the
         * same key.
         */
        static @Nullable Work merge(ServerLevel level, List<Work> regions,
                LongArrayList touched) {
            int size = 0;
            for (Work w : regions) {
                size += w.slots.size();
            }
            Work merged = new Work(level, size);
            for (Work w : regions) {
                for (var e : w.slots.long2ObjectEntrySet()) {
                    // Any overlap aborts the merge, since two regions holding the same cell would
                    // double its volume.
                    if (merged.slots.putIfAbsent(e.getLongKey(), e.getValue()) != null) {
                        return null;
                    }
                }
            }
            merged.touched.addAll(touched);
            return merged;
        }

        /** The packed world long of a cell. */
        static long key(FiniteWater.Cell c) {
            return BlockPos.asLong(c.x(), c.y(), c.z());
        }

        /** The slot key: the position folded through the wrap tile. */
        long canon(long key) {
            return tile == null ? key : tile.block(key);
        }

        /** The slot of {@code c}, loading it from the level on first touch. */
        Slot slot(FiniteWater.Cell c) {
            return slot(key(c));
        }

        Slot slot(long key) {
            // Slots are stored under the folded key so every wrapped copy of a cell shares one
            // slot, while the reached key decides region bounds.
            long at = canon(key);
            Slot slot = slots.get(at);
            if (slot == null) {
                slot = load(at, key);
                slots.put(at, slot);
            }
            return slot;
        }

        private Slot load(long key, long reached) {
            BlockPos p = BlockPos.of(key);
            LevelChunk chunk;
            if (regionChunks == null) {
                chunk = WaterVolume.chunk(level, p);
            } else {
                // bounds are checked on the reached position, the chunk looked up by it too
                BlockPos r = BlockPos.of(reached);
                if (r.getX() < minX || r.getX() > maxX || r.getZ() < minZ || r.getZ() > maxZ) {
                    // A load outside the region latches escaped and yields an empty unloaded slot
                    // rather than reading beyond the region.
                    escaped = true;
                    chunk = null;
                } else if (level.isOutsideBuildHeight(p)) {
                    chunk = null;
                } else {
                    // The chunk is looked up by the reached position because only that side was
                    // bounds-checked.
                    chunk = regionChunks.get(ChunkPos.pack(r.getX() >> 4, r.getZ() >> 4));
                }
            }
            if (chunk == null) {
                return new Slot(p, null, 0, 0);
            }
            BlockState state = chunk.getBlockState(p);
            // The memo's default return is -1, which marks a state whose capacity is not yet
            // known.
            int held = capacityOf.getInt(state);
            if (held < 0) {
                held = WaterVolume.capacity(state);
                capacityOf.put(state, held);
            }
            // an open portal plane at the cell holds no water
            int capacity = PortalPlane.near(level, p, 0) && PortalPlane.open(level, p) ? 0 : held;
            return new Slot(p, chunk, capacity,
                    read(chunk, p, state, held));
        }

        @Override
        public boolean loaded(FiniteWater.Cell c) {
            return slot(c).chunk != null;
        }

        @Override
        public int capacity(FiniteWater.Cell c) {
            return slot(c).capacity;
        }

        @Override
        public int amount(FiniteWater.Cell c) {
            return slot(c).mb;
        }

        @Override
        public FiniteWater.@Nullable Momentum momentum() {
            return momentum;
        }

        @Override
        public void set(FiniteWater.Cell c, int mb) {
            set(key(c), mb);
        }

        /** {@link FiniteWater.Grid#set} with the packed world long. */
        void set(long key, int mb) {
            Slot slot = slot(key);
            if (slot.chunk == null) {
                // Volume may only move into loaded cells; writing an unloaded slot would drop it
                // at flush.
                throw new IllegalStateException("water moved into an unloaded cell");
            }
            if (!slot.touched) {
                slot.touched = true;
                // The folded key is added once per slot, so touched keeps first-mark order without
                // duplicates.
                touched.add(canon(key));
            }
            slot.mb = mb;
        }

        /** Sets a cell and marks it to be written even if its volume ends unchanged. */
        void force(FiniteWater.Cell c, int mb) {
            set(key(c), mb);
            // The slot is fetched after set, so this forced flag lands on the same folded slot.
            slot(c).forced = true;
        }

        /** Marked cells, by slot key. */
        LongArrayList touched() {
            return touched;
        }

        boolean changed(long key) {
            Slot slot = slot(key);
            return slot.mb != slot.before || slot.forced;
        }

        /**
         * Writes every marked cell whose volume changed (or that was forced), together with the cell
         * above it, each once.
         */
        void flush() {
            if (touched.isEmpty()) {
                return;
            }
            LongLinkedOpenHashSet show = new LongLinkedOpenHashSet();
            for (int i = 0; i < touched.size(); i++) {
                long key = touched.getLong(i);
                Slot slot = slots.get(key);
                // Each changed cell is shown together with the cell above, whose falling state may
                // depend on it.
                if (slot.mb != slot.before || slot.forced) {
                    show.add(key);
                    // The offset key is not folded here; display goes through slot, which folds
                    // it.
                    show.add(BlockPos.offset(key, Direction.UP));
                }
            }
            boolean outer = writing;
            writing = true;
            try {
                for (long key : show) {
                    display(slot(key));
                }
            } finally {
                writing = outer;
            }
        }

        private void display(Slot slot) {
            LevelChunk chunk = slot.chunk;
            if (chunk == null) {
                return;
            }
            BlockState now = chunk.getBlockState(slot.pos);
            WaterCell cell = WaterVolume.cell(now);
            boolean water = now.is(Blocks.WATER);
            // An untouched, empty, non-water, non-cell position, such as the cell above a change,
            // is left alone.
            if (cell == null && !water && slot.mb == 0 && !slot.touched) {
                return;
            }
            // Non-cell blocks display against a full block whatever their storing capacity.
            int cap = cell != null ? WaterVolume.capacity(now) : FULL;
            int eighths = FiniteWater.eighths(Math.min(slot.mb, cap));
            FiniteWater.Cell at = new FiniteWater.Cell(slot.pos.getX(), slot.pos.getY(), slot.pos.getZ());
            if (eighths == 0 && Math.min(slot.mb, cap) > 0
                    && amount(at.offset(0, -1, 0)) == 0
                    && FiniteWater.falling(this, at)) {
                eighths = 1; // a falling trace over an empty cell still shows one eighth
            }
            BlockState next;
            if (cell != null) {
                next = cell.withWater(now, eighths);
            } else if (eighths > 0) {
                next = water(eighths, FiniteWater.falling(this, at));
            } else {
                next = water ? Blocks.AIR.defaultBlockState() : now;
            }
            // keep a record only where the volume differs from what the new state shows
            record(chunk, slot.pos, slot.mb == shown(next) * EIGHTH ? -1 : slot.mb);
            if (next == now) {
                return;
            }
            boolean appears = (shown(now) > 0) != (shown(next) > 0) || water != next.is(Blocks.WATER);
            if (cell == null && !water && !now.isAir() && next.is(Blocks.WATER)) {
                // A washed-away block is dropped as items before water replaces it.
                Block.dropResources(now, level, slot.pos);
            }
            // only appearance changes notify neighbours; level-only changes use quieter flags
            ++writes;
            // 530 is used for changes of level only, and notifies less than UPDATE_ALL.
            level.setBlock(slot.pos, next, appears ? Block.UPDATE_ALL : 530);
        }

        /** Stores {@code mb} as the cell's exact volume, or forgets it (−1). */
        private static void record(LevelChunk chunk, BlockPos pos, int mb) {
            int key = WaterVolume.key(pos);
            // an attachment is only created when there is something to store
            Records records = chunk.getExistingDataOrNull(RECORDS.get());
            if (mb < 0) {
                if (records != null && records.cells.containsKey(key)) {
                    records.cells.remove(key);
                    chunk.markUnsaved();
                }
                return;
            }
            if (records == null) {
                // getData creates the attachment on demand, so it exists only once there is a
                // value to store.
                records = chunk.getData(RECORDS.get());
            }
            if (!records.cells.containsKey(key) || records.cells.get(key) != mb) {
                records.cells.put(key, mb);
                chunk.markUnsaved();
            }
        }
    }
}
