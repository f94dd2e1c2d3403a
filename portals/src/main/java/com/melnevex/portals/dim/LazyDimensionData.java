package com.melnevex.portals.dim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Saved state for lazy dimensions: which runtime dimension each player was saved in, whether each level held
 * forced chunks or saved tickets at its last save, and which players have to be moved on login because the
 * dimension they were in was deleted.
 */
public final class LazyDimensionData extends SavedData {
    /**
     * Each map is optional and defaults to empty, so data saved without some field still loads.
     */
    static final Codec<LazyDimensionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Identifier.CODEC)
            .optionalFieldOf("residents", Map.of()).forGetter(data -> data.residents),
        Codec.unboundedMap(Identifier.CODEC, Codec.BOOL)
            .optionalFieldOf("saved_tickets", Map.of()).forGetter(data -> data.savedTickets),
        Codec.unboundedMap(UUIDUtil.STRING_CODEC, Identifier.CODEC)
            .optionalFieldOf("evicted", Map.of()).forGetter(data -> data.evicted)
    ).apply(instance, LazyDimensionData::new));

    public static final SavedDataType<LazyDimensionData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("melnevex_portals", "lazy_dimensions"),
        LazyDimensionData::new,
        CODEC
    );

    private final Map<UUID, Identifier> residents;
    /// Whether each level held forced chunks or saved tickets at its last save. Absent means nothing is
    /// recorded about it yet.
    private final Map<Identifier, Boolean> savedTickets;
    /// Players whose dimension was deleted while they were offline, with the dimension they were in.
    private final Map<UUID, Identifier> evicted;

    public LazyDimensionData() { this(Map.of(), Map.of(), Map.of()); }

    private LazyDimensionData(
        Map<UUID, Identifier> residents, Map<Identifier, Boolean> saved, Map<UUID, Identifier> evicted
    ) {
        // Copies into mutable maps; the decoded or empty inputs may be immutable and cannot be
        // changed in place.
        this.residents = new HashMap<>(residents);
        this.savedTickets = new HashMap<>(saved);
        this.evicted = new HashMap<>(evicted);
    }

    public static LazyDimensionData get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /// Why {@code dimension} has to be restored, or empty if nothing requires it.
    public Optional<String> whyRestore(Identifier dimension) {
        // Residents are checked first, so a dimension with a logged-out player is restored even
        // when its ticket record says false.
        if (residents.containsValue(dimension)) return Optional.of("a player logged out inside");
        Boolean saved = savedTickets.get(dimension);
        // An unknown dimension is restored by default; only a recorded false lets it stay
        // unloaded.
        if (saved == null) return Optional.of("nothing is recorded about it yet");
        if (saved) return Optional.of("it holds forced chunks or saved tickets");
        return Optional.empty();
    }

    /// Remember which runtime dimension a player was saved in, or forget them when there is none. Only marks
    /// the data dirty when something changed.
    public void playerSaved(UUID player, @Nullable Identifier runtimeDimension) {
        // The previous value from either remove or put is compared with the new one, so saving the
        // same dimension again does not mark the data dirty.
        Identifier before = runtimeDimension == null
            ? residents.remove(player)
            : residents.put(player, runtimeDimension);
        if (!Objects.equals(before, runtimeDimension)) setDirty();
    }

    /// Called whenever a level is written to disk. Only marks the data dirty when the recorded value changed.
    public void levelSaved(Identifier dimension, boolean hasSavedTickets) {
        // put returns the old value, or null when there was none; the first record therefore
        // always counts as a change.
        if (!Boolean.valueOf(hasSavedTickets).equals(savedTickets.put(dimension, hasSavedTickets))) {
            setDirty();
        }
    }

    /// Forget the saved-ticket record and the residents of a dimension.
    public void forget(Identifier dimension) {
        boolean changed = savedTickets.remove(dimension) != null;
        // Removes every player recorded in this dimension, not just one.
        changed |= residents.values().removeIf(dimension::equals);
        if (changed) setDirty();
    }

    public int residents(Identifier dimension) {
        return (int) residents.values().stream().filter(dimension::equals).count();
    }

    /// Offline players recorded in {@code dimension}, sorted by UUID.
    public List<UUID> offlineResidents(Identifier dimension, Predicate<UUID> isOnline) {
        List<UUID> offline = new ArrayList<>();
        residents.forEach((player, where) -> {
            if (where.equals(dimension) && !isOnline.test(player)) offline.add(player);
        });
        // Natural UUID ordering gives a stable order for the same set of players.
        offline.sort(null);
        return offline;
    }

    public void evict(Identifier dimension, Collection<UUID> players) {
        // A player already evicted from another dimension is overwritten, so only the latest
        // dimension is kept.
        for (UUID player : players) evicted.put(player, dimension);
        if (!players.isEmpty()) setDirty();
    }

    public Optional<Identifier> takeEviction(UUID player) {
        // Removal makes the eviction one-shot: it is handled on the first login after it was
        // recorded.
        Identifier from = evicted.remove(player);
        if (from != null) setDirty();
        return Optional.ofNullable(from);
    }
}
