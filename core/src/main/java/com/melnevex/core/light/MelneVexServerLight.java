package com.melnevex.core.light;

import com.melnevex.core.mixin.light.ChunkMapQueueLevelAccess;
import com.melnevex.core.perf.LightCpuMeter;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.util.Util;
import net.minecraft.util.thread.ConsecutiveExecutor;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A {@link ThreadedLevelLightEngine} that queues vanilla's light requests as
 * tasks and runs them in batches on the executor: each task's pre-phase, one
 * propagation pass of the {@link MelneVexLightEngine}, then each task's
 * post-phase, which completes the task's future.
 *
 * <p>With a priority function set, a batch holding more chunk steps than the
 * step cap or more than {@link #MAX_TASKS} tasks is trimmed to the most urgent
 * chunks; the rest wait for the next batch.
 */
public final class MelneVexServerLight extends ThreadedLevelLightEngine {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * {@link LightWrap} to receive coordinates, set by the factory immediately
     * before constructing the base class and cleared immediately after.
     */
    static final ThreadLocal<@Nullable LightWrap> CONSTRUCTING_WRAP = new ThreadLocal<>();

    /**
     * Task kinds queued through {@link #add}, stored with each task's argument
     * and reference in the {@link Tasks} arrays.
     */
    static final byte CHECK = 1;
    static final byte SECTION_EMPTY = 2;
    static final byte SECTION_FILLED = 3;
    static final byte ENABLE = 4;
    static final byte DISABLE = 5;
    static final byte PROPAGATE = 6;
    static final byte RETAIN = 7;
    static final byte RELEASE = 8;
    static final byte QUEUE_BLOCK = 9;
    static final byte QUEUE_SKY = 10;
    static final byte INITIALIZE = 11;
    static final byte LIGHT = 12;
    static final byte UNLOAD = 13;
    static final byte WAIT = 14;

    /**
     * Default cap on chunk steps (initialize and light tasks) per batch.
     */
    static final int MAX_STEPS = 64;

    /**
     * Cap on tasks per batch.
     */
    static final int MAX_TASKS = 16 * 1024;

    /**
     * Tasks queued this many generations ago are overdue and go ahead of all chunks.
     */
    static final int MAX_AGE = 4;

    /**
     * Upper bound that chunk queue levels are clamped to.
     */
    private static final int LOWEST = 65;

    private final MelneVexLightEngine engine;
    private final @Nullable LightWrap wrap;
    private @Nullable LongToIntFunction levels;
    private int maxSteps = MAX_STEPS;
    private final ConsecutiveExecutor executor;

    /**
     * CPU meter for the batches, only while benchmarking.
     */
    private final LightCpuMeter.@Nullable Engine meter;
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Object lock = new Object();
    private Tasks queued = new Tasks();
    private Tasks running = new Tasks();

    /**
     * Size of {@link #queued}, readable without the lock.
     */
    private volatile int pending;

    /**
     * Generations completed, stamped on each task to age it.
     */
    private int batchCount;

    /**
     * Hook invoked on the executor thread with each batch before it runs.
     */
    volatile @Nullable BatchListener listener;
    private int statBatches;

    /**
     * Receives the task arrays {@link #run} is about to process, still populated.
     */
    interface BatchListener {
        void batch(byte[] kinds, long[] args, Object[] refs, int size);
    }

    /**
     * The work behind a {@link MelneVexServerLight#initializeLight} or
     * {@link MelneVexServerLight#lightChunk} task.
     */
    record ChunkStep(ChunkAccess chunk, boolean lighted, CompletableFuture<ChunkAccess> future) {
    }

    /**
     * A growable struct-of-arrays of tasks. {@code refs} holds a
     * {@link ChunkStep}, a {@link DataLayer} or a wait future, and {@code born}
     * holds the generation a task was queued under, for the staleness bypass.
     */
    private static final class Tasks {
        byte[] kinds = new byte[256];
        long[] args = new long[256];
        Object[] refs = new Object[256];
        int[] born = new int[256];
        int size;

        void add(byte kind, long arg, @Nullable Object ref, int bornAt) {
            // Capacity doubles when full, starting from 256. All four arrays always share one
            // length.
            if (size == kinds.length) {
                int grown = size * 2;
                kinds = Arrays.copyOf(kinds, grown);
                args = Arrays.copyOf(args, grown);
                refs = Arrays.copyOf(refs, grown);
                born = Arrays.copyOf(born, grown);
            }
            kinds[size] = kind;
            args[size] = arg;
            refs[size] = ref;
            born[size] = bornAt;
            size++;
        }

        void addFrom(Tasks other, int index) {
            add(other.kinds[index], other.args[index], other.refs[index], other.born[index]);
        }

        void clear() {
            // Only the reference slots are nulled, so the batch stops holding chunks, data layers
            // and futures. The primitive arrays are overwritten on reuse.
            Arrays.fill(refs, 0, size, null);
            size = 0;
        }
    }

    /**
     * Builds the engine, exposing {@code wrap} through {@link #CONSTRUCTING_WRAP}
     * while the base constructor runs.
     */
    public static MelneVexServerLight create(
            LightChunkGetter chunkSource, ChunkMap chunkMap, boolean hasSkyLight, ConsecutiveExecutor executor, ChunkTaskDispatcher dispatcher, @Nullable LightWrap wrap) {
        // The wrap is published through a thread-local because the base constructor runs before
        // this class's fields are assigned. It is removed even when construction throws.
        CONSTRUCTING_WRAP.set(wrap);
        try {
            return new MelneVexServerLight(chunkSource, chunkMap, hasSkyLight, executor, dispatcher, wrap);
        } finally {
            CONSTRUCTING_WRAP.remove();
        }
    }

    private MelneVexServerLight(LightChunkGetter chunkSource, @Nullable ChunkMap chunkMap, boolean hasSkyLight, ConsecutiveExecutor executor, ChunkTaskDispatcher dispatcher, @Nullable LightWrap wrap) {
        super(chunkSource, chunkMap, hasSkyLight, executor, dispatcher);
        // The engine must already be registered for this instance by the time the base constructor
        // returns. Otherwise construction fails here.
        engine = Objects.requireNonNull(MelneVexLight.engineOf(this), "Hard Hoof Light is off, but its scheduler was made");
        this.wrap = wrap;
        if (chunkMap != null) {
            // Without a chunk map there is no priority function.
            ChunkMapQueueLevelAccess access = (ChunkMapQueueLevelAccess) chunkMap;
            this.levels = key -> access.melnevex$queueLevel(key).getAsInt();
        }
        this.executor = executor;
        // The meter exists only when the melnevex.bench property is set to a non-blank value and
        // the level is a ServerLevel.
        this.meter = !System.getProperty("melnevex.bench", "").isBlank()
                && chunkSource.getLevel() instanceof ServerLevel level
                ? LightCpuMeter.engine(level.dimension().identifier().toString())
                : null;
    }

    /**
     * @return the internal propagation engine.
     */
    public MelneVexLightEngine engine() {
        return engine;
    }

    /**
     * @param levels supplies chunk priority; a null
     *               function restores first-come order
     */
    void prioritize(@Nullable LongToIntFunction levels, int maxSteps) {
        this.levels = levels;
        this.maxSteps = maxSteps;
    }

    private void add(byte kind, long arg, @Nullable Object ref) {
        synchronized (lock) {
            queued.add(kind, arg, ref, batchCount);
            pending = queued.size;
        }
        // This is a lock-free pre-check. tryScheduleUpdate's compare-and-set makes sure only one
        // batch is scheduled at a time.
        if (!scheduled.get()) {
            tryScheduleUpdate();
        }
    }

    // ---- Vanilla light engine entry points, queued as tasks ----------------

    @Override
    public void checkBlock(BlockPos pos) {
        if (LightWatch.active() && levelHeightAccessor instanceof Level level) {
            LightWatch.blockChanged(level, pos);
        }
        add(CHECK, pos.asLong(), null);
    }

    @Override
    protected void updateChunkStatus(ChunkPos pos) {
        if (meter != null) {
            meter.unloadRequested();
        }
        add(UNLOAD, pos.pack(), null);
    }

    @Override
    public void updateSectionStatus(SectionPos pos, boolean sectionEmpty) {
        add(sectionEmpty ? SECTION_EMPTY : SECTION_FILLED, pos.asLong(), null);
    }

    @Override
    public void propagateLightSources(ChunkPos pos) {
        add(PROPAGATE, pos.pack(), null);
    }

    @Override
    public void setLightEnabled(ChunkPos pos, boolean enable) {
        add(enable ? ENABLE : DISABLE, pos.pack(), null);
    }

    @Override
    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        add(layer == LightLayer.BLOCK ? QUEUE_BLOCK : QUEUE_SKY, pos.asLong(), data);
    }

    @Override
    public void retainData(ChunkPos pos, boolean retain) {
        add(retain ? RETAIN : RELEASE, pos.pack(), null);
    }

    @Override
    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lightEnabled) {
        if (meter != null) {
            meter.initializeRequested();
        }
        CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        add(INITIALIZE, chunk.getPos().pack(), new ChunkStep(chunk, lightEnabled, future));
        return future;
    }

    @Override
    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean lightEnabled) {
        if (meter != null) {
            meter.lightRequested();
        }
        // The chunk is marked incorrect at queue time, and its post-phase marks it correct again
        // only after the propagation pass.
        chunk.setLightCorrect(false);
        CompletableFuture<ChunkAccess> future = new CompletableFuture<>();
        add(LIGHT, chunk.getPos().pack(), new ChunkStep(chunk, lightEnabled, future));
        return future;
    }

    @Override
    public CompletableFuture<?> waitForPendingTasks(int x, int z) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        add(WAIT, ChunkPos.pack(x, z), future);
        return future;
    }

    /**
     * Hard Hoof Light runs this engine without draining light work inline
     * automatically.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public int runLightUpdates() {
        throw (UnsupportedOperationException) Util.pauseInIde(new UnsupportedOperationException("Ran automatically on a different thread!"));
    }

    // ---- Scheduler ----------------------------------------------------------

    @Override
    public boolean hasLightWork() {
        // This also counts a scheduled batch that has already taken the queue, which leaves
        // pending at 0 while it runs.
        return pending > 0 || scheduled.get() || engine.hasLightWork();
    }

    @Override
    public void tryScheduleUpdate() {
        // The compare-and-set lets exactly one caller schedule runBatch. The flag stays set until
        // that batch's finally block clears it.
        if ((pending > 0 || engine.hasLightWork()) && scheduled.compareAndSet(false, true)) {
            executor.schedule(this::runBatch);
        }
    }

    private void runBatch() {
        try {
            Tasks batch;
            synchronized (lock) {
                // The two Tasks objects are swapped rather than reallocated. Callers keep
                // appending to the emptied queue while this batch runs without the lock.
                batch = queued;
                queued = running;
                running = batch;
                pending = 0;
            }
            Tasks deferred = select(batch);
            if (deferred != null) {
                synchronized (lock) {
                    // Deferred tasks go ahead of the tasks queued meanwhile.
                    for (int i = 0; i < queued.size; i++) {
                        deferred.addFrom(queued, i);
                    }
                    queued.clear();
                    queued = deferred;
                    pending = queued.size;
                }
            }
            synchronized (lock) {
                // The generation advances only after selection. Tasks deferred now therefore age
                // by one for each later batch, and MAX_AGE counts completed batches.
                batchCount++;
            }
            try {
                run(batch);
            } catch (Throwable failure) {
                LOGGER.error("Hard Hoof Light batch of {} tasks failed", batch.size, failure);
                // ChunkSteps and wait futures are the only refs that hold futures. DataLayer refs
                // are skipped.
                for (int i = 0; i < batch.size; i++) {
                    // A task throwing strands its waiters otherwise, so every
                    // future in the batch is completed exceptionally.
                    if (batch.refs[i] instanceof ChunkStep step) {
                        step.future().completeExceptionally(failure);
                    } else if (batch.refs[i] instanceof CompletableFuture<?> future) {
                        future.completeExceptionally(failure);
                    }
                }
                // The failure is rethrown after the futures are completed. The finally blocks
                // still clear the batch and the scheduled flag.
                throw failure;
            } finally {
                // Drops the batch's references.
                batch.clear();
            }
        } finally {
            // Reopened even if the batch throws: a stuck flag would stop all
            // later scheduling.
            scheduled.set(false);
        }
        // Work queued while the scheduled flag was still set did not schedule a run, because add
        // only schedules when the flag is clear. This check picks that work up once the flag is
        // clear.
        if (pending > 0) {
            tryScheduleUpdate();
        }
    }

    /**
     * Trims {@code batch} to the most urgent chunk groups within the step and
     * task caps. Returns the unselected tasks or null to run the entire batch.
     */
    private @Nullable Tasks select(Tasks batch) {
        LongToIntFunction levels = this.levels;
        // With no priority function or at most one task, the batch runs whole in arrival order.
        if (levels == null || batch.size <= 1) {
            return null;
        }
        // Within the caps no grouping is needed.
        int steps = 0;
        for (int i = 0; i < batch.size; i++) {
            if (batch.kinds[i] == INITIALIZE || batch.kinds[i] == LIGHT) {
                steps++;
            }
        }
        if (steps <= maxSteps && batch.size <= MAX_TASKS) {
            return null;
        }
        Long2IntOpenHashMap groupOf = new Long2IntOpenHashMap();
        groupOf.defaultReturnValue(-1);
        // group maps each task index to its group. The per-group lists are indexed by group number
        // in order of first appearance.
        int[] group = new int[batch.size];
        LongArrayList keys = new LongArrayList();
        IntArrayList urgency = new IntArrayList();
        IntArrayList groupSteps = new IntArrayList();
        IntArrayList groupTasks = new IntArrayList();
        for (int i = 0; i < batch.size; i++) {
            // Tasks are grouped by the chunk they touch. With a wrap set, the coordinates are
            // mapped through it, so tasks whose coordinates map to the same chunk share one group.
            long key = chunkOf(batch.kinds[i], batch.args[i]);
            int g = groupOf.get(key);
            if (g < 0) {
                g = keys.size();
                groupOf.put(key, g);
                keys.add(key);
                urgency.add(Integer.MAX_VALUE);
                groupSteps.add(0);
                groupTasks.add(0);
            }
            group[i] = g;
            groupTasks.set(g, groupTasks.getInt(g) + 1);
            byte kind = batch.kinds[i];
            if (kind == INITIALIZE || kind == LIGHT) {
                groupSteps.set(g, groupSteps.getInt(g) + 1);
            }
            // Urgency: -1 marks an overdue group (queued MAX_AGE or more generations ago), 0 an
            // unload, and -2 means the task sets no level of its own. With batchCount 10 and born
            // 6, the age is 4, so the group is overdue and sorts ahead of every chunk level.
            int level = batchCount - batch.born[i] >= MAX_AGE ? -1
                    : kind == UNLOAD ? 0 : -2;
            if (level != -2) {
                urgency.set(g, Math.min(urgency.getInt(g), level));
            }
        }
        int groups = keys.size();
        for (int g = 0; g < groups; g++) {
            // Only groups with neither an overdue task nor an unload ask the priority function.
            // The result is clamped to 0..LOWEST, so it can never sort ahead of an overdue group's
            // -1.
            if (urgency.getInt(g) == Integer.MAX_VALUE) {
                int level = levels.applyAsInt(keys.getLong(g));
                urgency.set(g, Math.clamp(level, 0, LOWEST));
            }
        }
        // Equal levels retain arrival order because the object sort is stable.
        Integer[] order = new Integer[groups];
        for (int g = 0; g < groups; g++) {
            order[g] = g;
        }
        Arrays.sort(order, (a, b) -> Integer.compare(urgency.getInt(a), urgency.getInt(b)));
        boolean[] chosen = new boolean[groups];
        int takenSteps = 0;
        int takenTasks = 0;
        // Overdue groups and the first group are always taken, even past the caps.
        for (int n = 0; n < groups; n++) {
            int g = order[n];
            boolean overdue = urgency.getInt(g) < 0;
            // The caps are checked before the group is added, so the last group taken can push the
            // totals past maxSteps or MAX_TASKS.
            boolean full = takenSteps >= maxSteps || takenTasks >= MAX_TASKS;
            // Once full, only overdue groups and the first group in order are still taken. The
            // first group is taken so that each batch makes progress even if one group alone
            // exceeds the caps.
            if (!full || overdue || n <= 0) {
                chosen[g] = true;
                takenSteps += groupSteps.getInt(g);
                takenTasks += groupTasks.getInt(g);
            }
        }
        Tasks deferred = new Tasks();
        Tasks kept = new Tasks();
        for (int i = 0; i < batch.size; i++) {
            (chosen[group[i]] ? kept : deferred).addFrom(batch, i);
        }
        // If every group was chosen, the batch is left untouched and runs whole.
        if (deferred.size == 0) {
            return null;
        }
        // The batch keeps its arrays but is refilled with only the kept tasks, in their original
        // order.
        batch.clear();
        for (int i = 0; i < kept.size; i++) {
            batch.addFrom(kept, i);
        }
        return deferred;
    }

    private long chunkOf(byte kind, long arg) {
        int x;
        int z;
        switch (kind) {
            case CHECK -> {
                // The block coordinate is converted to a section coordinate, which is also the
                // chunk coordinate on x and z.
                x = SectionPos.blockToSectionCoord(BlockPos.getX(arg));
                z = SectionPos.blockToSectionCoord(BlockPos.getZ(arg));
            }
            case SECTION_EMPTY, SECTION_FILLED, QUEUE_BLOCK, QUEUE_SKY -> {
                x = SectionPos.x(arg);
                z = SectionPos.z(arg);
            }
            default -> {
                x = ChunkPos.getX(arg);
                z = ChunkPos.getZ(arg);
            }
        }
        LightWrap wrap = this.wrap;
        return wrap == null ? ChunkPos.pack(x, z) : ChunkPos.pack(wrap.chunkX(x), wrap.chunkZ(z));
    }

    /**
     * Runs a batch: each task's pre-phase, one propagation pass, then each
     * task's post-phase.
     */
    private void run(Tasks batch) {
        // The listener sees the arrays before any task runs. The arrays are cleared after run
        // returns, so it must copy anything it keeps.
        BatchListener listener = this.listener;
        if (listener != null) {
            listener.batch(batch.kinds, batch.args, batch.refs, batch.size);
        }
        LightCpuMeter.Engine meter = this.meter;
        if (meter != null) {
            meter.begin(batch.size);
        }
        final byte[] kinds = batch.kinds;
        final long[] args = batch.args;
        final Object[] refs = batch.refs;
        final int size = batch.size;
        // Every pre-phase runs before the single propagation pass, and every post-phase runs after
        // it. Futures therefore complete only once the whole batch's light has propagated.
        for (int i = 0; i < size; i++) {
            pre(kinds[i], args[i], refs[i]);
        }
        if (meter != null) {
            meter.propagating();
        }
        engine.runLightUpdates();
        if (meter != null) {
            meter.propagated();
        }
        for (int i = 0; i < size; i++) {
            post(kinds[i], refs[i]);
        }
        if (meter != null) {
            meter.end();
        }
        if (LightSolver.STATS && ++statBatches % 500 == 0) {
            LOGGER.info("Hard Hoof Light stats after {} batches: increases block {} own / {} leak, sky {} own / {} leak; emitter cells in one-state sections {}, emitter sections mixed {}; emitter steps skipped {}",
                    statBatches, LightSolver.OWN[0].sum(), LightSolver.LEAK[0].sum(), LightSolver.OWN[1].sum(), LightSolver.LEAK[1].sum(),
                    EmitterScan.UNIFORM_CELLS.sum(), EmitterScan.MIXED_CELLS.sum(), LightSolver.QUEUED_EMITTER_SKIPS.sum());
        }
    }

    /**
     * Pre-phase work for one task, run before the call to
     * {@link MelneVexLightEngine#runLightUpdates}.
     */
    private void pre(byte kind, long arg, @Nullable Object ref) {
        switch (kind) {
            case CHECK -> engine.checkBlock(BlockPos.of(arg));
            case SECTION_EMPTY -> engine.updateSectionStatus(SectionPos.of(arg), true);
            case SECTION_FILLED -> engine.updateSectionStatus(SectionPos.of(arg), false);
            case ENABLE -> engine.setLightEnabled(ChunkPos.unpack(arg), true);
            case DISABLE -> engine.setLightEnabled(ChunkPos.unpack(arg), false);
            case PROPAGATE -> engine.propagateLightSources(ChunkPos.unpack(arg));
            case RETAIN -> engine.retainData(ChunkPos.unpack(arg), true);
            case RELEASE -> engine.retainData(ChunkPos.unpack(arg), false);
            case QUEUE_BLOCK -> engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(arg), (DataLayer) ref);
            case QUEUE_SKY -> engine.queueSectionData(LightLayer.SKY, SectionPos.of(arg), (DataLayer) ref);
            case INITIALIZE -> initializeSections(((ChunkStep) ref).chunk());
            case LIGHT -> {
                ChunkStep step = (ChunkStep) ref;
                // A chunk whose lighted flag is set skips source propagation. It still waits for
                // the shared pass before its post-phase.
                if (!step.lighted()) {
                    engine.propagateLightSources(step.chunk().getPos());
                }
            }
            case UNLOAD -> unload(ChunkPos.unpack(arg));
            default -> {
            }
        }
    }

    /**
     * Post-phase work for one task, run after the propagation pass; completes
     * the task's future.
     */
    private void post(byte kind, @Nullable Object ref) {
        switch (kind) {
            case INITIALIZE -> {
                ChunkStep step = (ChunkStep) ref;
                ChunkPos pos = step.chunk().getPos();
                // The post-phase enables or disables light according to the step's flag and
                // releases retained data. Both happen after propagation, before the future
                // completes.
                engine.setLightEnabled(pos, step.lighted());
                engine.retainData(pos, false);
                step.future().complete(step.chunk());
            }
            case LIGHT -> {
                ChunkStep step = (ChunkStep) ref;
                step.chunk().setLightCorrect(true);
                step.future().complete(step.chunk());
            }
            // Completing the wait future after the propagation pass signals that every task queued
            // before it in this batch has been processed.
            case WAIT -> ((CompletableFuture<?>) ref).complete(null);
            default -> {
            }
        }
    }

    /**
     * Registers a chunk's non-empty sections as one batch, reusing the shared y-array.
     */
    private void initializeSections(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        LevelChunkSection[] sections = chunk.getSections();
        final int[] ys;
        // sectionYs grows but never shrinks. It is shared by initializeSections and unload, which
        // both run only on the executor.
        if (this.sectionYs.length >= sections.length) {
            ys = this.sectionYs;
        } else {
            ys = this.sectionYs = new int[sections.length];
        }
        int count = 0;
        // Only the first getSectionsCount() sections are scanned. Sections with only air are left
        // out, so count may be 0.
        for (int i = 0; i < chunk.getSectionsCount(); i++) {
            if (!sections[i].hasOnlyAir()) {
                ys[count++] = levelHeightAccessor.getSectionYFromSectionIndex(i);
            }
        }
        // The sections are passed as not empty, which is false here, for all count entries of ys.
        engine.updateSectionStatuses(pos.x(), pos.z(), ys, count, false);
    }

    private int[] sectionYs = new int[0];

    /**
     * Unloads a chunk: releases its data, disables its light, clears every
     * section's light data and marks all its sections empty.
     */
    private void unload(ChunkPos pos) {
        engine.retainData(pos, false);
        engine.setLightEnabled(pos, false);
        // The light section range covers the chunk's light sections. Both layers get null data for
        // each section in that range.
        for (int sectionY = getMinLightSection(); sectionY < getMaxLightSection(); sectionY++) {
            engine.queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, sectionY), null);
            engine.queueSectionData(LightLayer.SKY, SectionPos.of(pos, sectionY), null);
        }
        // The count includes both ends: min section -4 and max section 19 give 24 sections.
        int count = levelHeightAccessor.getMaxSectionY() - levelHeightAccessor.getMinSectionY() + 1;
        final int[] ys;
        if (this.sectionYs.length >= count) {
            ys = this.sectionYs;
        } else {
            ys = this.sectionYs = new int[count];
        }
        for (int i = 0; i < count; i++) {
            ys[i] = levelHeightAccessor.getMinSectionY() + i;
        }
        // Every section in the level's height range is marked empty, which is true here.
        engine.updateSectionStatuses(pos.x(), pos.z(), ys, count, true);
    }
}
