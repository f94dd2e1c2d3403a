package com.melnevex.core.hazard;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Exactly what a hazard removed, and how it went.
 *
 * <p>Every block a failure carries away goes in here with its position, the {@link BlockState} it was before it went,
 * the tick and the cause, grouped by event. Kept as saved data for the level. Events are dropped once their latest break
 * is older than {@link #KEEP_DAYS} game days, and {@link #MAX_BREAKS_PER_EVENT} and {@link #MAX_EVENTS} bound how far the
 * ledger can grow.
 */
public final class HazardLedger extends SavedData {
    /** One block a hazard carried away, and what it was. */
    public record Break(BlockPos pos, BlockState previous, long tick, HazardCause cause) {
        /**
         * The position is stored as one packed long, with short field names to keep large ledgers
         * small.
         */
        static final Codec<Break> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                                Codec.LONG.fieldOf("p").forGetter(b -> b.pos.asLong()),
                                BlockState.CODEC.fieldOf("s").forGetter(Break::previous),
                                Codec.LONG.fieldOf("t").forGetter(Break::tick),
                                HazardCause.CODEC.fieldOf("c").forGetter(Break::cause))
                        .apply(i, (p, s, t, c) -> new Break(BlockPos.of(p), s, t, c)));
    }

    /** One event's summary, without its breaks. */
    public record Summary(long eventId, long firstTick, long lastTick, int count, int lost, BoundingBox box) {}

    /** How many game days an event is kept, counted from its most recent break. */
    public static final int KEEP_DAYS = 14;

    /** How long an event is kept, in ticks. */
    static final long KEEP_TICKS = KEEP_DAYS * 24_000L;

    /** Most blocks recorded against one event. Past this further breaks are only counted as lost. */
    public static final int MAX_BREAKS_PER_EVENT = 50_000;

    /** Most events kept at once. Past this the event with the oldest latest break is dropped. */
    public static final int MAX_EVENTS = 1024;

    /** How often {@link #record} trims events past the keep window, in ticks. */
    private static final long TRIM_EVERY = 1200;

    /** One event's breaks, and the indexes over them. */
    private static final class Event {
        final long id;
        long first;
        long last;
        int lost;
        final List<Break> breaks = new ArrayList<>();
        /**
         * The minimums start at the largest value and the maximums at the smallest, so the first
         * add() sets all six.
         */
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        Event(long id, long first) {
            this.id = id;
            this.first = first;
            // first stays the tick at which the event was created; only last moves.
            this.last = first; // raised by record() as later breaks arrive
        }

        void add(Break b) {
            breaks.add(b);
            BlockPos p = b.pos;
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }

        /**
         * An event with no breaks reports a zero box at the origin.
         */
        BoundingBox box() {
            return breaks.isEmpty()
                    ? new BoundingBox(0, 0, 0, 0, 0, 0)
                    : new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        }

        Summary summary() {
            return new Summary(id, first, last, breaks.size(), lost, box());
        }

        // The bounding box is rebuilt from the breaks on load rather than stored.
        static final Codec<Event> CODEC = RecordCodecBuilder.create(i -> i.group(
                        Codec.LONG.fieldOf("id").forGetter(e -> e.id),
                        Codec.LONG.fieldOf("first").forGetter(e -> e.first),
                        Codec.LONG.fieldOf("last").forGetter(e -> e.last),
                        Codec.INT.optionalFieldOf("lost", 0).forGetter(e -> e.lost),
                        Break.CODEC.listOf().fieldOf("breaks").forGetter(e -> e.breaks))
                .apply(i, (id, first, last, lost, breaks) -> {
                    // Every break is passed through add(), so the extents are rebuilt exactly as
                    // record() would have built them.
                    Event e = new Event(id, first);
                    e.last = last;
                    // Older data without "lost" reads as 0.
                    e.lost = lost;
                    breaks.forEach(e::add);
                    return e;
                }));
    }

    /**
     * A save with no events field loads as an empty ledger.
     */
    static final Codec<HazardLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Event.CODEC.listOf().optionalFieldOf("events", List.of())
                            .forGetter(l -> List.copyOf(l.events.values())))
            .apply(i, HazardLedger::new));

    /** The saved-data type, which is how the data finds its file. */
    public static final SavedDataType<HazardLedger> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_core", "hazard_ledger"),
            HazardLedger::new,
            CODEC);

    /** Events in the order they were first recorded. */
    private final Map<Long, Event> events = new LinkedHashMap<>();
    /** When the window was last applied, so {@link #record} prunes occasionally instead of on every break. */
    private Long trimmedAt;

    /**
     * Used by TYPE for a level that has no saved ledger yet.
     */
    public HazardLedger() {}

    /**
     * Saved events are put back in list order, which keeps the order in which they were first
     * recorded.
     */
    private HazardLedger(List<Event> saved) {
        for (Event e : saved) {
            events.put(e.id, e);
        }
    }

    public static HazardLedger get(ServerLevel level) {
        // Returns the level's single instance, loading it or creating it the first time it is
        // asked for.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Records one block, marking the ledger dirty. */
    public void record(long eventId, BlockPos pos, BlockState previous, long tick, HazardCause cause) {
        // Prune on first contact and then every TRIM_EVERY ticks.
        if (trimmedAt == null || tick - trimmedAt >= TRIM_EVERY) {
            // trimmedAt is not saved, so the first record after loading always trims.
            trim(tick);
        }
        // A new event takes its first tick from the break that creates it, even if that break
        // arrived out of order.
        Event e = events.computeIfAbsent(eventId, id -> new Event(id, tick));
        // Keep the latest tick even if breaks arrive out of order.
        e.last = Math.max(e.last, tick);
        // Past the cap, the break is counted in lost but its tick still moves last, so a capped
        // event stays fresh.
        if (e.breaks.size() >= MAX_BREAKS_PER_EVENT) {
            e.lost++;
        } else {
            e.add(new Break(pos.immutable(), previous, tick, cause));
        }
        // Over the cap, drop the event whose latest break is oldest.
        if (events.size() > MAX_EVENTS) {
            // The cap is checked after the insert, so the event just recorded can be the one
            // dropped if its last tick is the oldest.
            dropOldest();
        }
        setDirty();
    }

    /** Every break in an event, in the order it happened. */
    public List<Break> breaks(long eventId) {
        Event e = events.get(eventId);
        // Returns a copy, so callers cannot change the ledger through it; an unknown id gives an
        // empty list.
        return e == null ? List.of() : List.copyOf(e.breaks);
    }

    /** Breaks in an event that fall inside a region. */
    public List<Break> breaks(long eventId, BoundingBox box) {
        Event e = events.get(eventId);
        // The box test is a cheap way to reject events whose breaks all fall outside the region,
        // before scanning each break.
        if (e == null || !box.intersects(e.box())) {
            return List.of();
        }
        List<Break> out = new ArrayList<>();
        for (Break b : e.breaks) {
            if (box.isInside(b.pos)) {
                out.add(b);
            }
        }
        return out;
    }

    public Optional<Summary> event(long eventId) {
        return Optional.ofNullable(events.get(eventId)).map(Event::summary);
    }

    /** Every event, most recent first. */
    public List<Summary> events() {
        // Events with the same lastTick are ordered by the higher event id first, so the order is
        // stable.
        return events.values().stream()
                .map(Event::summary)
                .sorted(Comparator.comparingLong(Summary::lastTick).reversed()
                        .thenComparing(Comparator.comparingLong(Summary::eventId).reversed()))
                .toList();
    }

    /** Events whose breaks fall inside a region, most recent first. */
    public List<Summary> eventsTouching(BoundingBox box) {
        // An overlapping box is not enough; at least one break has to fall inside the region.
        return events.values().stream()
                .filter(e -> box.intersects(e.box()) && e.breaks.stream().anyMatch(b -> box.isInside(b.pos)))
                .map(Event::summary)
                .sorted(Comparator.comparingLong(Summary::lastTick).reversed())
                .toList();
    }

    /**
     * Drops events past the keep window, returning how many went.
     *
     * @param now the current game time
     */
    public int trim(long now) {
        // Stamped before pruning, so record() waits TRIM_EVERY ticks from now before the next
        // trim.
        trimmedAt = now;
        int before = events.size();
        // Counted from the event's latest break.
        events.values().removeIf(e -> now - e.last > KEEP_TICKS);
        int removed = before - events.size();
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /** Drops the event whose latest break is oldest. */
    private void dropOldest() {
        // On a tie for the oldest last tick, whichever the stream meets first is dropped.
        events.values().stream().min(Comparator.comparingLong(e -> e.last))
                .ifPresent(e -> events.remove(e.id));
    }
}
