/*
 * Stores per-world water state: up to eight tsunami events, the pending subset of them not yet
 * applied, the next quake time, and groundwater banks keyed by tile. The constructor caps the
 * lists on load and filters pending down to known events, so pending stays a subset of events.
 * Every mutator calls setDirty so the change is saved.
 */
package com.melnevex.portals.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WaterSavedData extends SavedData {
    public static final int MAX_BANKS = 65_536;
    private record Reserve(long tile, GroundwaterBank bank) {
        static final Codec<Reserve> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("tile").forGetter(Reserve::tile),
                GroundwaterBank.CODEC.fieldOf("bank").forGetter(Reserve::bank)
        ).apply(i, Reserve::new));
    }
    /**
     * Every field is optional, so a save without one loads with an empty list or zero.
     */
    static final Codec<WaterSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            WaterWaves.Tsunami.CODEC.listOf().optionalFieldOf("events", List.of()).forGetter(d -> d.events),
            Codec.LONG.optionalFieldOf("next_quake", 0L).forGetter(d -> d.nextQuake),
            Reserve.CODEC.listOf().optionalFieldOf("groundwater", List.of())
                    .forGetter(d -> d.banks.entrySet().stream().map(e -> new Reserve(e.getKey(), e.getValue())).toList()),
            WaterWaves.Tsunami.CODEC.listOf().optionalFieldOf("pending_impulses", List.of())
                    .forGetter(d -> d.pending)
    ).apply(i, WaterSavedData::new));

    public static final SavedDataType<WaterSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "water"),
            WaterSavedData::new, CODEC);

    private final List<WaterWaves.Tsunami> events, pending;
    private long nextQuake;
    private final Map<Long, GroundwaterBank> banks = new HashMap<>();

    public WaterSavedData() { this(List.of(), 0, List.of(), List.of()); }
    private WaterSavedData(List<WaterWaves.Tsunami> events, long nextQuake, List<Reserve> reserves,
                           List<WaterWaves.Tsunami> pending) {
        // Only the first eight saved events are kept.
        this.events = new ArrayList<>(events.stream().limit(8).toList());
        this.nextQuake = nextQuake;
        // Drops pending entries that are no longer in events, keeping pending a subset.
        this.pending = new ArrayList<>(pending.stream().filter(this.events::contains).limit(8).toList());
        // Loads at most MAX_BANKS reserves; a repeated tile keeps the later bank.
        for (var r : reserves.stream().limit(MAX_BANKS).toList()) banks.put(r.tile(), r.bank());
    }

    public GroundwaterBank bank(long tile, int area) {
        GroundwaterBank known = banks.get(tile);
        if (known != null) return known;
        // At capacity a new bank is returned without being stored or marked dirty.
        if (banks.size() >= MAX_BANKS) return new GroundwaterBank(1, 0);
        var made = GroundwaterBank.saturated(area);
        banks.put(tile, made);
        setDirty();
        return made;
    }

    public List<WaterWaves.Tsunami> events() { return List.copyOf(events); }
    public List<WaterWaves.Tsunami> pending() { return List.copyOf(pending); }
    public void applied(WaterWaves.Tsunami event) {
        if (pending.remove(event)) setDirty();
    }
    public long nextQuake() { return nextQuake; }
    public void nextQuake(long next) { nextQuake = next; setDirty(); }
    public void add(WaterWaves.Tsunami event) {
        // When full, the oldest event is removed from both lists before the new one is added.
        if (events.size() == 8) pending.remove(events.removeFirst());
        events.add(event);
        pending.add(event);
        setDirty();
    }
    public void expire(long time) {
        // Events whose start tick is 12,000 or more before time are removed, and pending is
        // trimmed to match.
        if (events.removeIf(e -> time - e.startTick() >= 12_000)) {
            pending.retainAll(events);
            setDirty();
        }
    }
    /**
     * Leaves the groundwater banks and nextQuake as they are.
     */
    public void clear() { events.clear(); pending.clear(); setDirty(); }
}
