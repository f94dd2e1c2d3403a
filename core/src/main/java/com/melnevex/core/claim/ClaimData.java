/*
 * Holds the world's claim state as saved data: each chunk's ChunkClaim under a long chunk key,
 * each party's base anchors, and party display names. On load the codec reads three lists, and the
 * private constructor turns them into maps, skipping claims that are empty. On save, chunks and
 * names are sorted so the output order is stable. Every change to claims sets the moved flag and
 * marks the data dirty, and anchors(Map) clears moved after rebuilding the anchors. moved() lets a
 * caller check whether that rebuild has to run again.
 */
package com.melnevex.core.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Persistent territory state. Chunks with nothing left are neither kept nor saved.
 */
public final class ClaimData extends SavedData {

    /**
     * One saved entry: a chunk key paired with that chunk's claim.
     */
    private record Saved(long chunk, ChunkClaim claim) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("chunk").forGetter(Saved::chunk),
                ChunkClaim.CODEC.fieldOf("claim").forGetter(Saved::claim)
        ).apply(i, Saved::new));
    }

    private record Name(Party party, String name) {
        static final Codec<Name> CODEC = RecordCodecBuilder.create(i -> i.group(
                Party.CODEC.fieldOf("party").forGetter(Name::party),
                Codec.STRING.fieldOf("name").forGetter(Name::name)
        ).apply(i, Name::new));
    }

    static final Codec<ClaimData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Saved.CODEC.listOf().optionalFieldOf("chunks", List.of()).forGetter(ClaimData::saved),
            ClaimGroups.Anchor.CODEC.listOf().optionalFieldOf("bases", List.of()).forGetter(ClaimData::anchorList),
            Name.CODEC.listOf().optionalFieldOf("names", List.of()).forGetter(ClaimData::nameList)
    ).apply(i, ClaimData::new));

    /**
     * Registers this data under melnevex_core:claims. It uses the no-argument constructor for a
     * fresh world and CODEC for reading and writing.
     */
    public static final SavedDataType<ClaimData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_core", "claims"),
            ClaimData::new,
            ClaimData.CODEC);

    /**
     * Each entry is created on demand by accrue() and removed by forget() or clear().
     */
    private final Map<Long, ChunkClaim> chunks = new HashMap<>();
    /**
     * A LinkedHashMap, so anchorList() writes the parties in the order they were added.
     */
    private final Map<Party, List<ClaimGroups.Anchor>> anchors = new LinkedHashMap<>();
    private final Map<Party, String> names = new HashMap<>();

    /**
     * Set whenever claims change and cleared when the anchors are refreshed. Not persisted; starts true after every
     * load.
     */
    private boolean moved = true;

    public ClaimData() {
    }

    /**
     * Empty claims are dropped here, anchors are grouped by party in list order, and a repeated
     * name entry overwrites the earlier one.
     */
    private ClaimData(List<Saved> saved, List<ClaimGroups.Anchor> bases, List<Name> names) {
        for (Saved s : saved) {
            if (!s.claim().isEmpty()) this.chunks.put(s.chunk(), s.claim());
        }

        for (ClaimGroups.Anchor a : bases) {
            this.anchors.computeIfAbsent(a.party(), k -> new ArrayList<>()).add(a);
        }

        for (Name n : names) this.names.put(n.party(), n.name());
    }

    private List<Saved> saved() {
        List<Saved> out = new ArrayList<>(chunks.size());
        chunks.forEach((k, c) -> {
            // Claims that have become empty stay in the map but are skipped here, so they are
            // never written.
            if (!c.isEmpty()) out.add(new Saved(k, c));
        });

        // HashMap order is arbitrary, so sorting by chunk key makes the saved list the same for
        // the same state.
        out.sort((a, b) -> Long.compare(a.chunk(), b.chunk()));
        return out;
    }

    private List<ClaimGroups.Anchor> anchorList() {
        List<ClaimGroups.Anchor> out = new ArrayList<>();
        anchors.values().forEach(out::addAll);

        return out;
    }

    private List<Name> nameList() {
        List<Name> out = new ArrayList<>();
        names.forEach((p, n) -> out.add(new Name(p, n)));
        // Sorted by the party's key for the same reason as the chunk list.
        out.sort((a, b) -> a.party().key().compareTo(b.party().key()));

        return out;
    }

    public @Nullable ChunkClaim get(long chunk) {
        return chunks.get(chunk);
    }

    /** Visits contested and held chunks alike. */
    public void forEach(BiConsumer<Long, ChunkClaim> out) {
        chunks.forEach(out);
    }

    public int size() {
        return chunks.size();
    }

    public Map<Party, List<ClaimGroups.Anchor>> anchors() {
        // The map cannot be changed through this view, but the lists inside it are not wrapped.
        return Collections.unmodifiableMap(anchors);
    }

    public @Nullable String name(Party party) {
        return names.get(party);
    }

    /** Whether claims changed since the anchors were last refreshed. */
    boolean moved() {
        return moved;
    }

    /** Adds presence to a chunk; returns whether its holder changed. */
    public boolean accrue(long chunk, Party party, int seconds, int pool) {
        // A missing chunk gets a new claim first. moved and dirty are then set even when the
        // accrue changed nothing.
        boolean changed = chunks.computeIfAbsent(chunk, k -> new ChunkClaim()).accrue(party, seconds, pool);
        moved = true;
        setDirty();

        return changed;
    }

    /** Records a party's display name. */
    public void name(Party party, String name) {
        // Map.put returns the old name, so a party's first name always marks the data dirty,
        // because a string never equals null. Storing the same name again does not.
        if (!name.equals(names.put(party, name))) setDirty();
    }

    /**
     * Folds one party's presence everywhere into another and carries its bases over, unless the target has bases of
     * its own. `pool` is the per-chunk ceiling.
     */
    public int fold(Party from, Party to, int pool) {
        int n = 0;
        for (ChunkClaim c : chunks.values()) {
            // ChunkClaim.fold returns false when from has no presence in that chunk or when from
            // equals to, so n counts only chunks where presence actually moved.
            if (c.fold(from, to, pool)) n++;
        }

        List<ClaimGroups.Anchor> gone = anchors.remove(from);
        // from's anchors are always removed. They are copied to to, keeping each slot and chunk,
        // only when to has no anchors; otherwise they are dropped.
        if (gone != null && !anchors.containsKey(to)) {
            anchors.put(to, gone.stream().map(a -> new ClaimGroups.Anchor(to, a.slot(), a.chunk())).toList());
        }

        if (n > 0 || gone != null) changed();

        return n;
    }

    /** Drops the party's presence from every chunk and forgets its name. */
    public int forget(Party party) {
        int n = 0;
        // An iterator is used so chunks left empty by the removal can be deleted during the loop.
        Iterator<ChunkClaim> it = chunks.values().iterator();
        while (it.hasNext()) {
            ChunkClaim c = it.next();
            if (c.remove(party)) n++;
            if (c.isEmpty()) it.remove();
        }
        names.remove(party);

        if (n > 0) changed();

        return n;
    }

    public boolean clear(long chunk) {
        if (chunks.remove(chunk) == null) return false;

        changed();
        return true;
    }

    void anchors(Map<Party, List<ClaimGroups.Base>> bases) {
        Map<Party, List<ClaimGroups.Anchor>> next = new LinkedHashMap<>();
        // Each base becomes an anchor through anchorOf(party), keeping the order of the list it
        // came from.
        bases.forEach((party, list) -> next.put(party, list.stream().map(b -> b.anchorOf(party)).toList()));

        // only mark dirty when the anchors actually changed.
        if (!next.equals(anchors)) {
            // The whole map is replaced, so a party missing from bases loses its anchors.
            anchors.clear();
            anchors.putAll(next);
            setDirty();
        }

        // This is cleared even when the anchors came out unchanged, because they now match the
        // current claims.
        moved = false;
    }

    private void changed() {
        moved = true;
        setDirty();
    }
}
