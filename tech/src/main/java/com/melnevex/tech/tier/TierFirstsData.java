/*
 * Wraps the FirstsLedger and a map from place keys to stamps as one SavedData, stored once per
 * server in the overworld's data storage and fetched with of. The codec converts through a Saved
 * record: loading rebuilds the ledger with FirstsLedger.load, and saving takes FirstsLedger.save
 * and a copy of the stamp map. Callers change stamps through setStamps; after changing the ledger
 * directly they must call setDirty themselves.
 */
package com.melnevex.tech.tier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The server's record of firsts: the ledger, and the stamps on machines that
 * stand in the world (keyed by dimension and position). Kept in the
 * overworld's data storage.
 */
public final class TierFirstsData extends SavedData {

    private record Saved(FirstsLedger.Saved ledger, Map<String, FirstStamps> stamps) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                FirstsLedger.Saved.CODEC.fieldOf("ledger").forGetter(Saved::ledger),
                Codec.unboundedMap(Codec.STRING, FirstStamps.CODEC).optionalFieldOf("stamps", Map.of())
                        .forGetter(Saved::stamps))
                .apply(i, Saved::new));
    }

    private static final Codec<TierFirstsData> CODEC = Saved.CODEC.xmap(
            s -> new TierFirstsData(FirstsLedger.load(s.ledger()), s.stamps()),
            d -> new Saved(d.ledger.save(), Map.copyOf(d.stamps)));

    public static final SavedDataType<TierFirstsData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "tier_firsts"), TierFirstsData::new, CODEC);

    private final FirstsLedger ledger;
    /**
     * Holds only non-empty stamps, because setStamps removes a place rather than storing EMPTY.
     */
    private final Map<String, FirstStamps> stamps = new HashMap<>();

    public TierFirstsData() {
        this(new FirstsLedger(), Map.of());
    }

    private TierFirstsData(FirstsLedger ledger, Map<String, FirstStamps> stamps) {
        this.ledger = ledger;
        this.stamps.putAll(stamps);
    }

    public static TierFirstsData of(MinecraftServer server) {
        // When nothing is saved yet, a fresh empty instance is created through the no-argument
        // constructor, so callers always get a value.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public FirstsLedger ledger() {
        return ledger;
    }

    /** The stamps at a place key, or EMPTY. */
    public FirstStamps stamps(String place) {
        return stamps.getOrDefault(place, FirstStamps.EMPTY);
    }

    public void setStamps(String place, FirstStamps value) {
        if (value == null || value.isEmpty()) stamps.remove(place);
        else stamps.put(place, value);
        // Every call marks the data dirty, including removals of places that held nothing.
        setDirty();
    }
}
