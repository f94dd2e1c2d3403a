package com.melnevex.portals.pregen;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;

/**
 * Generates chunks for any number of callers at once.
 *
 * <p>It pulls from any number of {@link Lane}s, fair-shares a single global chunk budget between
 * them (ahead lanes before pregen lanes), and hands completions back to whoever asked.
 *
 * <p>Threading: touched only from the server thread, plus scanner callbacks. The scanner may
 * fail or never respond for a chunk, so every entry has a deadline and never waits on the scanner
 * to finish: the scan is a hint to skip work, and the ticket is what actually generates.
 */
public final class ChunkForge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A chunk still unfinished after this long is given up on rather than held forever. */
    static final long TICKET_DEADLINE_NANOS = 120_000_000_000L;
    /** A scan that has not answered after this long is treated as failed. */
    static final long SCAN_DEADLINE_NANOS = 30_000_000_000L;
    /** Upper bound on remembered chunks per level, so a long survey cannot grow without limit. */
    static final int KNOWN_LIMIT = 2_000_000;
    /** How a chunk request ended. */
    public enum Outcome { EXISTED, GENERATED, FAILED, CANCELLED }

    /** How a request was received right away. {@link #KNOWN} needs no follow-up call. */
    public enum Submitted { KNOWN, IN_FLIGHT, WAITING }

    /**
     * Someone the forge generates for. It supplies the demand and is told when its chunks are
     * ready.
     */
    public interface Lane {
        /** Whether this lane is served before the pregen lanes. */
        boolean ahead();
        /** Ticket type to hold each chunk under. */
        TicketType ticket();
        /** How many new chunks it would like in flight. Fair-share decides how many it gets. */
        int wants();
        /** Offer it room — at most {@code free} new chunks. It should call {@link ChunkForge#submit}. */
        void pull(int free, ChunkForge forge);
        /** One of its chunks finished. Called on the server thread. */
        void done(ServerLevel level, long chunk, Outcome outcome);
    }

    /** Where a chunk is in its life: being scanned, or under ticket. */
    private enum Stage { SCANNING, TICKETED }

    /** One chunk in flight, and who owns it. */
    private static final class Entry {
        /**
         * Set once at creation; together with chunk it is the key that live() and finish() use to
         * find this entry's map slot.
         */
        final ServerLevel level;
        final long chunk;
        /**
         * Not final: drop() hands ownership to the first waiter, and the owner's in-flight count
         * moves with it.
         */
        Lane owner;
        final List<Lane> waiters = new ArrayList<>(0);
        Stage stage = Stage.SCANNING;
        final long createdAt = System.nanoTime();
        /**
         * Stays zero until ticket() runs, so the latency and deadline checks in tick() read it
         * only once stage is TICKETED.
         */
        long ticketAt;
        /**
         * Kept so release() removes exactly the ticket type that was added, even if the owner
         * later changes to a lane with another type. Null once released.
         */
        TicketType ticket;

        Entry(ServerLevel level, long chunk, Lane owner) {
            this.level = level;
            this.chunk = chunk;
            this.owner = owner;
        }
    }

    /** Hands a scanner result back to the server thread. {@code full} means already generated. */
    private record Scanned(Entry entry, boolean full) {}

    /** Level, then packed chunk. */
    private final Map<ResourceKey<Level>, Long2ObjectMap<Entry>> entries = new HashMap<>();
    /** Chunks we know are generated, per level, so a re-request answers with no scan at all. */
    private final Map<ResourceKey<Level>, LongOpenHashSet> known = new HashMap<>();
    /** Safe handoff from the scanner callbacks to the server thread. */
    private final ConcurrentLinkedQueue<Scanned> scanned = new ConcurrentLinkedQueue<>();
    /** Which lanes are open, and what each currently has in flight. */
    private final Map<Lane, int[]> inFlight = new IdentityHashMap<>();
    private final List<Lane> lanes = new ArrayList<>();

    /**
     * The slot limits in hand() come from this budget; tick() feeds it every 20 ticks.
     */
    private final GenBudget budget = new GenBudget(GenBudget.defaultCeiling(), 4);
    /**
     * Cached on first scan, because the registry key of FULL does not change while the server
     * runs.
     */
    private String fullStatus;
    private long ticks;

    // Smoothed metrics.
    private double latencyMs;
    private double generatedPerSecond;
    private int generatedThisSecond;
    private long lastRateAt;

    private long ticketsAdded;
    private long ticketsRemoved;
    private long generatedTotal;
    private long existedTotal;
    private long failedTotal;
    /** What tick() itself costs, ms. EMA plus peak so a spike cannot hide behind 20 ticks of calm. */
    private double tickCostMs;
    private double tickCostMaxMs;

    /** Subscribes a generation lane. Idempotent. */
    public void open(Lane lane) {
        // inFlight is an identity map and a lane is only counted while its entry there exists, so
        // a lane opened twice keeps a single counter.
        if (!lanes.contains(lane)) { lanes.add(lane); inFlight.put(lane, new int[1]); }
    }

    /**
     * Unsubscribes a lane. Chunks it owns pass to a waiter if there is one; otherwise they are
     * dropped and their tickets released.
     */
    public void close(Lane lane) {
        // A lane that was never opened, or was already closed, leaves every entry untouched.
        if (!lanes.remove(lane)) return;
        // Drop it from anywhere it is queued or in flight so nothing is held open for it.
        for (Long2ObjectMap<Entry> level : entries.values()) {
            // Copied first because drop() removes entries from this same map while the loop runs.
            for (var entry : new ArrayList<>(level.values())) {
                entry.waiters.remove(lane);
                if (entry.owner == lane) drop(entry, false);
            }
        }
        inFlight.remove(lane);
    }

    public int inFlight(Lane lane) { int[] n = inFlight.get(lane); return n == null ? 0 : n[0]; }

    /**
     * Asks for a chunk. If it is already generated this returns {@link Submitted#KNOWN}; if it is
     * already in flight the lane rides along. Otherwise it is counted against the lane and scanned.
     */
    public Submitted submit(Lane lane, ServerLevel level, long chunk) {
        // Canonicalised before every lookup so that the alias chunks of one wrap tile share a
        // single entry and a single known mark.
        chunk = canonical(level, chunk);
        if (isGenerated(level, chunk)) return Submitted.KNOWN;

        var map = entries.computeIfAbsent(level.dimension(), k -> new Long2ObjectOpenHashMap<>());
        var entry = map.get(chunk);
        if (entry != null) {
            // Already in flight — ride along instead of asking twice.
            if (entry.owner != lane && !entry.waiters.contains(lane)) entry.waiters.add(lane);
            // A lane that re-submits its own chunk gets IN_FLIGHT and is not counted a second
            // time.
            return entry.owner == lane ? Submitted.IN_FLIGHT : Submitted.WAITING;
        }
        entry = new Entry(level, chunk, lane);
        map.put(chunk, entry);
        // Counted before scan(), because scan() can queue a result at once and tick() then settles
        // it against this count.
        count(lane, 1);
        scan(entry);
        return Submitted.IN_FLIGHT;
    }

    /**
     * In a wrapping world, maps a chunk to its wrap tile's chunk so every alias names one
     * generation. Without a wrap tile this is identity.
     */
    static long canonical(ServerLevel level, long chunk) {
        WrapTile tile = PlanetWrap.of(level);
        return tile == null ? chunk : tile.chunk(chunk);
    }

    /** Cancels a request. Only the current owner can drop the work; a waiter just leaves. */
    public void cancel(Lane lane, ServerLevel level, long chunk) {
        chunk = canonical(level, chunk);
        var map = entries.get(level.dimension());
        var entry = map == null ? null : map.get(chunk);
        if (entry == null) return;
        entry.waiters.remove(lane);
        if (entry.owner == lane) drop(entry, false);
    }

    public boolean isGenerated(ServerLevel level, long chunk) {
        chunk = canonical(level, chunk);
        LongOpenHashSet set = known.get(level.dimension());
        // Checking the known set first skips the chunk-source lookup for chunks already seen.
        if (set != null && set.contains(chunk)) return true;
        // Loaded on its own counts too — a chunk the game generated we need not generate again.
        if (level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null) {
            remember(level, chunk);
            return true;
        }
        return false;
    }

    private void scan(Entry entry) {
        if (fullStatus == null) fullStatus = BuiltInRegistries.CHUNK_STATUS.getKey(ChunkStatus.FULL).toString();
        final String fullName = fullStatus;
        CollectFields fields = new CollectFields(new FieldSelector(StringTag.TYPE, "Status"));
        ChunkPos pos = ChunkPos.unpack(entry.chunk);
        try {
            // The callback may run on another thread, so it only queues a result; the entry itself
            // is changed only on the server thread in tick().
            entry.level.getChunkSource().chunkScanner().scanChunk(pos, fields).whenComplete((ignored, error) -> {
                boolean full = false;
                if (error == null) {
                    Tag t = fields.getResult();
                    // Anything but the exact FULL status, a missing tag, or an error counts as not
                    // generated, and the chunk is ticketed.
                    if (t instanceof CompoundTag tag) full = fullName.equals(tag.getStringOr("Status", ""));
                }
                scanned.add(new Scanned(entry, full));
            });
        } catch (RuntimeException failure) {
            // A scanner that throws is treated like a failed scan, so the entry still reaches
            // ticketing instead of staying in SCANNING.
            scanned.add(new Scanned(entry, false));
        }
    }

    public void tick(MinecraftServer server) {
        final long tickStart = System.nanoTime();
        ticks++;

        // 1. Adopt the scanner's answers. Generated → done. Otherwise ticket it.
        Scanned result;
        while ((result = scanned.poll()) != null) {
            Entry entry = result.entry();
            // Results for entries already dropped, cancelled, replaced or timed into TICKETED are
            // ignored, so a late answer cannot ticket twice.
            if (!live(entry) || entry.stage != Stage.SCANNING) continue;
            if (result.full() || null != entry.level.getChunkSource()
                    .getChunkNow(ChunkPos.getX(entry.chunk), ChunkPos.getZ(entry.chunk))) {
                finish(entry, Outcome.EXISTED);
                continue;
            }
            ticket(entry);
        }

        // 2. Sweep for what survived: timed-out scans, completed generations, dead deadlines.
        long now = System.nanoTime();
        for (Long2ObjectMap<Entry> map : entries.values()) {
            if (map.isEmpty()) continue;
            // Copied because finish() and ticket() change the entries while they are swept.
            for (var entry : new ArrayList<>(map.values())) {
                // A done() callback earlier in this sweep may have finished or replaced this entry.
                if (!live(entry)) continue;
                if (entry.stage == Stage.SCANNING) {
                    // No answer by the deadline counts as not generated: ticket it anyway.
                    if (now - entry.createdAt > SCAN_DEADLINE_NANOS) ticket(entry);
                    continue;
                }
                if (entry.level.getChunkSource().getChunkNow(ChunkPos.getX(entry.chunk), ChunkPos.getZ(entry.chunk)) != null) {
                    double ms = (now - entry.ticketAt) / 1_000_000.0;
                    // Exponential average weighted 0.9 old and 0.1 new: 100 ms, then 200 ms, gives
                    // 110 ms. The first sample seeds it.
                    latencyMs = latencyMs == 0 ? ms : latencyMs * 0.9 + ms * 0.1;
                    finish(entry, Outcome.GENERATED);
                } else if (now - entry.ticketAt > TICKET_DEADLINE_NANOS) {
                    // Not loaded by the deadline: give it up so it does not hold capacity forever.
                    LOGGER.warn("Hard Hoof pregen: chunk {} in {} did not generate in {} s; giving up on it",
                            ChunkPos.unpack(entry.chunk), entry.level.dimension().identifier(), TICKET_DEADLINE_NANOS / 1_000_000_000L);
                    // FAILED is not remembered, so a later request scans and tickets it again.
                    finish(entry, Outcome.FAILED);
                }
            }
        }

        // 3. Every 20 ticks, read what the server is saying about us.
        if (ticks % 20 == 0) {
            int backlog = 0;
            for (ResourceKey<Level> key : entries.keySet()) {
                ServerLevel level = server.getLevel(key);
                if (level != null) backlog += level.getChunkSource().getPendingTasksCount();
            }
            budget.update(server.getAverageTickTimeNanos() / 1_000_000.0, backlog, latencyMs);
            long wall = System.nanoTime();
            // Chunks finished since the last sample divided by elapsed wall time, e.g. 30 chunks
            // over 1.5 s is 20 per second. The first sample reads 0 because there is no earlier
            // time. The max(1, …) keeps the divisor from being zero.
            double perSecond = lastRateAt == 0 ? 0 : generatedThisSecond * 1_000_000_000.0 / Math.max(1, wall - lastRateAt);
            lastRateAt = wall;
            generatedPerSecond = generatedPerSecond == 0 ? perSecond : generatedPerSecond * 0.8 + perSecond * 0.2;
            generatedThisSecond = 0;
            // With nothing in flight, let the latency estimate decay.
            if (inFlightTotal() == 0) latencyMs *= 0.5;
        }

        // 4. Hand the budget to whoever is asking, ahead lanes first.
        hand();

        // Everything above is the generation machinery the forge adds per tick.
        double cost = (System.nanoTime() - tickStart) / 1_000_000.0;
        // A 2% weight means one spike barely moves the average, which is why the peak is tracked
        // separately.
        tickCostMs = tickCostMs * 0.98 + cost * 0.02;
        tickCostMaxMs = Math.max(tickCostMaxMs, cost);
    }

    /**
     * Splits the budget between the ahead lanes and the pregen lanes, in that order. The pregen
     * lanes get what the budget allows given how busy the ahead lanes are.
     */
    private void hand() {
        java.util.List<Lane> ahead = new java.util.ArrayList<>();
        java.util.List<Lane> pregen = new java.util.ArrayList<>();
        for (Lane lane : lanes) (lane.ahead() ? ahead : pregen).add(lane);

        // The pregen share depends on how many ahead chunks are busy after their pull, so ahead
        // must go first.
        int aheadBusy = give(ahead, budget.aheadSlots());
        give(pregen, budget.pregenSlots(aheadBusy));
    }

    /** Fair-shares {@code slots} across {@code lanes}; returns how many were put to work. */
    private int give(java.util.List<Lane> lanes, int slots) {
        if (lanes.isEmpty()) return 0;
        int[] wants = new int[lanes.size()];
        for (int i = 0; i < wants.length; i++) {
            // Demand is what is already in flight plus what the lane wants to add.
            wants[i] = inFlight(lanes.get(i)) + Math.max(0, lanes.get(i).wants());
        }
        int[] share = FairShare.split(slots, wants);
        int busy = 0;
        for (int i = 0; i < wants.length; i++) {
            Lane lane = lanes.get(i);
            int free = share[i] - inFlight(lane);
            // pull() may close lanes, including this one, during the loop, so membership is
            // checked again before offering room.
            if (free > 0 && this.lanes.contains(lane)) lane.pull(free, this);
            busy += inFlight(lane);
        }
        return busy;
    }

    private void ticket(Entry entry) {
        entry.stage = Stage.TICKETED;
        // Taken from whoever owns the entry at ticket time, which may be a waiter promoted by
        // drop().
        entry.ticket = entry.owner.ticket();
        entry.ticketAt = System.nanoTime();
        entry.level.getChunkSource().addTicketWithRadius(entry.ticket, ChunkPos.unpack(entry.chunk), 0);
        ticketsAdded++;
    }

    private boolean live(Entry entry) {
        var map = entries.get(entry.level.dimension());
        return map != null && map.get(entry.chunk) == entry;
    }

    private void finish(Entry entry, Outcome outcome) {
        release(entry);
        // Removed before the callbacks, so a done() that submits the same chunk again creates a
        // fresh entry instead of finding this one.
        entries.get(entry.level.dimension()).remove(entry.chunk);
        count(entry.owner, -1);
        // Only success outcomes are marked generated, so a chunk that failed or was cancelled is
        // asked for anew next time.
        if (outcome != Outcome.FAILED && outcome != Outcome.CANCELLED) remember(entry.level, entry.chunk);
        switch (outcome) {
            case GENERATED -> { generatedTotal++; generatedThisSecond++; }
            case EXISTED -> existedTotal++;
            case FAILED -> failedTotal++;
            default -> { }
        }
        entry.owner.done(entry.level, entry.chunk, outcome);
        for (Lane waiter : entry.waiters) waiter.done(entry.level, entry.chunk, outcome);
    }

    /** A lane let go of its chunk before it finished. */
    private void drop(Entry entry, boolean levelGone) {
        // The count is taken from the old owner before any handover, so each entry is always
        // counted against exactly one lane.
        count(entry.owner, -1);
        if (!levelGone && !entry.waiters.isEmpty()) {
            // Hand it to a waiter rather than throwing the work away.
            entry.owner = entry.waiters.removeFirst();
            count(entry.owner, 1);
            return;
        }
        // Tickets are only released while the level is still loaded.
        if (!levelGone) release(entry);
        entries.get(entry.level.dimension()).remove(entry.chunk);
        // When the level is still loaded and there are no waiters, nobody is notified here; the
        // caller is the lane that let go.
        if (levelGone) for (Lane waiter : entry.waiters) waiter.done(entry.level, entry.chunk, Outcome.CANCELLED);
    }

    private void release(Entry entry) {
        if (entry.stage == Stage.TICKETED && entry.ticket != null) {
            entry.level.getChunkSource().removeTicketWithRadius(entry.ticket, ChunkPos.unpack(entry.chunk), 0);
            entry.ticket = null;
            ticketsRemoved++;
        }
    }

    private void count(Lane lane, int by) {
        int[] n = inFlight.get(lane);
        if (n != null) n[0] += by;
    }

    private void remember(ServerLevel level, long chunk) {
        LongOpenHashSet set = known.computeIfAbsent(level.dimension(), k -> new LongOpenHashSet());
        // Clearing everything at the limit keeps memory bounded; a chunk that was forgotten costs
        // only a rescan later.
        if (set.size() >= KNOWN_LIMIT) set.clear();
        set.add(chunk);
    }

    /** A level left the server; its map dies with it. */
    public void levelUnloaded(ServerLevel level) {
        Long2ObjectMap<Entry> map = entries.get(level.dimension());
        if (map != null) {
            for (var entry : new ArrayList<>(map.values())) {
                Lane owner = entry.owner;
                drop(entry, true);
                // drop() has just reassigned nothing with levelGone true, so the original owner is
                // told here, after its waiters.
                owner.done(level, entry.chunk, Outcome.CANCELLED);
            }
            entries.remove(level.dimension());
        }
        known.remove(level.dimension());
    }

    /** Drop every ticket this forge holds and forget all state. */
    public void reset() {
        // Tickets are released before the maps are cleared. Lanes are not notified of entries lost
        // this way.
        for (Long2ObjectMap<Entry> map : entries.values()) for (var entry : map.values()) release(entry);
        entries.clear();
        known.clear();
        scanned.clear();
        lanes.clear();
        inFlight.clear();
        latencyMs = 0;
        generatedPerSecond = 0;
    }

    // ---- metrics ----

    public GenBudget budget() { return budget; }
    public int inFlightTotal() { int n = 0; for (var m : entries.values()) n += m.size(); return n; }
    public int ticketsOn(ServerLevel level) {
        var map = entries.get(level.dimension());
        if (map == null) return 0;
        int n = 0;
        for (var entry : map.values()) if (entry.stage == Stage.TICKETED) n++;
        return n;
    }
    /** Completed chunks per second, smoothed. */
    public double generatedPerSecond() { return generatedPerSecond; }
    /** Observed ticket-to-loaded latency, smoothed, ms. */
    public double latencyMs() { return latencyMs; }
    public long ticketsAdded() { return ticketsAdded; }
    public long ticketsRemoved() { return ticketsRemoved; }
    public long generatedTotal() { return generatedTotal; }
    public long existedTotal() { return existedTotal; }
    public long failedTotal() { return failedTotal; }
    /** EMA of what tick() itself costs, ms. */
    public double tickCostMs() { return tickCostMs; }
    /** Worst tick() cost since last reset, ms. */
    public double tickCostMaxMs() { return tickCostMaxMs; }
    public void resetCostPeak() { tickCostMaxMs = 0; }
}
