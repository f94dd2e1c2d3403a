package com.melnevex.core.planet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * The level's saved record of world events.
 *
 * <p>Entries are grouped into events by their identifier, so the most recently added entry for an
 * identifier is that event's current state. The set of <em>live</em> events is therefore derived from
 * the history rather than stored separately, and can never disagree with it. The log is bounded: only
 * {@link #MAX_ENTRIES} entries and {@link #MAX_AGE_TICKS} of game time are kept.
 */
public final class WorldEventLog extends SavedData {
    /** Entries kept, at most. */
    public static final int MAX_ENTRIES = 256;

    /** Game time an entry is kept for - seven days of game time. */
    public static final long MAX_AGE_TICKS = 7L * 24_000L;

    /**
     * Kind and stage are saved by enum ordinal, so reordering or inserting constants in either
     * enum changes what existing saves read back as.
     */
    static final Codec<WorldEvent.Entry> ENTRY = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("id").forGetter(WorldEvent.Entry::id),
            Codec.INT.xmap(WorldEvent.Kind::byId, Enum::ordinal).fieldOf("kind").forGetter(WorldEvent.Entry::kind),
            Codec.INT.xmap(WorldEvent.Stage::byId, Enum::ordinal).fieldOf("stage").forGetter(WorldEvent.Entry::stage),
            Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(WorldEvent.Entry::dimension),
            Codec.DOUBLE.fieldOf("x").forGetter(WorldEvent.Entry::x),
            Codec.DOUBLE.fieldOf("z").forGetter(WorldEvent.Entry::z),
            Codec.DOUBLE.fieldOf("radius").forGetter(WorldEvent.Entry::radius),
            Codec.DOUBLE.fieldOf("magnitude").forGetter(WorldEvent.Entry::magnitude),
            Codec.LONG.fieldOf("start").forGetter(WorldEvent.Entry::startTick),
            Codec.LONG.fieldOf("tick").forGetter(WorldEvent.Entry::tick),
            // An absent heading reads back as NaN, meaning "no heading".
            Codec.DOUBLE.optionalFieldOf("heading", Double.NaN).forGetter(WorldEvent.Entry::heading),
            Codec.DOUBLE.optionalFieldOf("speed", 0.0).forGetter(WorldEvent.Entry::speed)
    ).apply(i, WorldEvent.Entry::new));

    /**
     * Entries are copied into a list on save, so the codec never holds the live deque.
     */
    static final Codec<WorldEventLog> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("next_id").forGetter(l -> l.nextId),
            ENTRY.listOf().fieldOf("entries").forGetter(l -> List.copyOf(l.entries))
    ).apply(i, WorldEventLog::new));

    public static final SavedDataType<WorldEventLog> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_core", "world_events"),
            WorldEventLog::new, CODEC);

    private long nextId;
    private final Deque<WorldEvent.Entry> entries = new ArrayDeque<>();

    public WorldEventLog() {
        this(1, List.of());
    }

    private WorldEventLog(long nextId, List<WorldEvent.Entry> entries) {
        // The counter never goes below 1, so ids start at 1 even from a zero or negative saved
        // value.
        this.nextId = Math.max(1, nextId);
        this.entries.addAll(entries);
        // Keep ids unique even if the saved counter is stale.
        for (WorldEvent.Entry e : entries) this.nextId = Math.max(this.nextId, e.id() + 1);
    }

    /** A world-unique identifier for a new event. */
    public long newId() {
        setDirty();
        return nextId++;
    }

    /** Appends an entry and bounds the log. */
    public void add(WorldEvent.Entry entry, long now) {
        entries.addLast(entry);
        // Keeps the counter ahead of any id added from outside, so a later newId cannot hand out
        // an id already in the log.
        nextId = Math.max(nextId, entry.id() + 1);
        trim(now);
        setDirty();
    }

    /** Drops entries beyond {@link #MAX_ENTRIES} or older than {@link #MAX_AGE_TICKS}. */
    public void trim(long now) {
        // Only marks the data dirty when something was actually dropped, so an idle trim does not
        // force a save.
        boolean changed = false;
        while (!entries.isEmpty()
                && (entries.size() > MAX_ENTRIES || now - entries.peekFirst().tick() > MAX_AGE_TICKS)) {
            entries.removeFirst();
            changed = true;
        }
        if (changed) setDirty();
    }

    public int size() {
        return entries.size();
    }

    /** Every retained entry, oldest first. */
    public List<WorldEvent.Entry> all() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** Entries posted within the last {@code within} ticks of {@code now}, newest first. */
    public List<WorldEvent.Entry> recent(long now, long within) {
        List<WorldEvent.Entry> out = new ArrayList<>();
        Iterator<WorldEvent.Entry> it = entries.descendingIterator();
        while (it.hasNext()) {
            WorldEvent.Entry e = it.next();
            // Stops at the first entry too old, relying on entries being in tick order; an entry
            // exactly within ticks old is still included.
            if (now - e.tick() > within) break;
            out.add(e);
        }
        return out;
    }

    /** The most recent entry for the event {@code id}, or {@code null}. */
    public WorldEvent.@Nullable Entry latest(long id) {
        Iterator<WorldEvent.Entry> it = entries.descendingIterator();
        while (it.hasNext()) {
            WorldEvent.Entry e = it.next();
            if (e.id() == id) return e;
        }
        return null;
    }

    /** The current state of every event that still has an entry, least recently updated first. */
    public List<WorldEvent.Entry> latestEach() {
        // LinkedHashMap keeps insertion order, so removing before putting moves an id to the most recent slot.
        Map<Long, WorldEvent.Entry> latest = new LinkedHashMap<>();
        for (WorldEvent.Entry e : entries) {
            // Removing first matters: a plain put on an existing key would leave the id in its
            // original slot, and the order would follow first appearance instead of latest update.
            latest.remove(e.id());
            latest.put(e.id(), e);
        }
        return new ArrayList<>(latest.values());
    }

    /** The current state of every event that has not ended. */
    public List<WorldEvent.Entry> live() {
        List<WorldEvent.Entry> out = new ArrayList<>();
        for (WorldEvent.Entry e : latestEach()) {
            if (e.live()) out.add(e);
        }
        return out;
    }

    /**
     * Live events whose footprint reaches within {@code radius} blocks of {@code (x, z)}, nearest first.
     * Distance is measured to each event's centre, and the event's own
     * {@linkplain WorldEvent.Entry#radius() radius} is added to {@code radius}.
     */
    public List<WorldEvent.Entry> near(double x, double z, double radius) {
        return near(x, z, radius, 0, 0);
    }

    /**
     * Live events whose footprint reaches within {@code radius} blocks of {@code (x, z)}, on a world that
     * {@code width} x {@code depth} wraps, so an event near one seam is found from the other.
     *
     * <p>{@code width} and {@code depth} of {@code 0} mean unbounded.
     */
    public List<WorldEvent.Entry> near(double x, double z, double radius, int width, int depth) {
        List<WorldEvent.Entry> out = new ArrayList<>();
        for (WorldEvent.Entry e : live()) {
            // Footprints touch when the centre distance is at most the search radius plus the
            // event's radius, counting exact contact.
            if (distance(e, x, z, width, depth) <= radius + e.radius()) out.add(e);
        }
        // Distances are recomputed for every comparison; the sort is stable, so equal distances
        // keep the least-recently-updated order.
        out.sort((a, b) -> Double.compare(
                distance(a, x, z, width, depth),
                distance(b, x, z, width, depth)));
        return out;
    }

    private static double distance(WorldEvent.Entry e, double x, double z, int width, int depth) {
        double dx = e.x() - x;
        double dz = e.z() - z;
        // A width or depth of 0 or less leaves that axis unwrapped.
        if (width > 0) dx = PlanetGrid.delta(dx, width);
        if (depth > 0) dz = PlanetGrid.delta(dz, depth);
        return Math.hypot(dx, dz);
    }
}
