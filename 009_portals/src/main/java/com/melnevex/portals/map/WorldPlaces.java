/*
 * Keeps world-wide saved data: a list of places, each tagged with its dimension, owner and
 * visibility, and a list of waypoint offers waiting for their recipients. Both lists draw ids from
 * the single counter next, which the loading constructor pushes past every stored id. Query
 * methods filter by dimension, owner, team or recipient and turn the saved records into the
 * WorldMapPayloads records sent to clients. Each mutating method calls setDirty when it changes
 * something, so the change is written out with the save.
 */
package com.melnevex.portals.map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Saved places and pending offers for the whole world, addressed by dimension.
 */
public final class WorldPlaces extends SavedData {
    /**
     * Saved as its lowercase name through CODEC, but sent over the network as its ordinal through
     * STREAM_CODEC.
     */
    public enum Kind implements StringRepresentable {
        /** Shared with whoever asks. */
        PUBLIC("public"),
        /** Seen only by its owner. */
        PRIVATE("private"),
        /** Seen by one team. */
        TEAM("team");

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);
        /**
         * An ordinal outside the range decodes as PRIVATE, the kind that only the owner sees.
         */
        public static final StreamCodec<ByteBuf, Kind> STREAM_CODEC = ByteBufCodecs.idMapper(
                index -> index >= 0 && index < values().length ? values()[index] : PRIVATE, Enum::ordinal);

        /**
         * The string written to saved data for this kind; saves store this, not the ordinal.
         */
        private final String name;

        Kind(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** One saved place. */
    record Entry(int id, Identifier dimension, String name, int x, int z,
                 UUID owner, String ownerName, Kind kind, int team, String from) {
        /**
         * Owner name, kind, team and origin are optional, so an entry missing them loads as a
         * PUBLIC place with team 0 and empty strings.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("id").forGetter(Entry::id),
                Identifier.CODEC.fieldOf("dimension").forGetter(Entry::dimension),
                Codec.STRING.fieldOf("name").forGetter(Entry::name),
                Codec.INT.fieldOf("x").forGetter(Entry::x),
                Codec.INT.fieldOf("z").forGetter(Entry::z),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                Codec.STRING.optionalFieldOf("owner_name", "").forGetter(Entry::ownerName),
                Kind.CODEC.optionalFieldOf("kind", Kind.PUBLIC).forGetter(Entry::kind),
                // Only a team's place ever reads this; leaving it off keeps the file free of zeroes.
                Codec.INT.optionalFieldOf("team", 0).forGetter(Entry::team),
                Codec.STRING.optionalFieldOf("from", "").forGetter(Entry::from)
        ).apply(instance, Entry::new));

        /**
         * Copies every field except the dimension, which the enclosing Places payload carries once
         * for the whole list.
         */
        WorldMapPayloads.Place place() {
            return new WorldMapPayloads.Place(id, name, x, z, owner, ownerName, kind, team, from);
        }

        /** Whether {@code player} is allowed to see this place. Public things are never hidden. */
        boolean seenBy(UUID player, IntPredicate team) {
            // TEAM places defer to the caller's predicate with this entry's team number; with a
            // predicate true only for 5, a team place of team 5 is shown and one of team 3 is not.
            return switch (kind) {
                case PUBLIC -> true;
                case PRIVATE -> owner.equals(player);
                case TEAM -> team.test(this.team);
            };
        }

        /**
         * The team is cleared to 0 for any kind but TEAM, the same rule add applies. Switching
         * TEAM (team 5) to PUBLIC gives team 0, and switching back to TEAM keeps 0.
         */
        Entry withKind(Kind kind) {
            return new Entry(id, dimension, name, x, z, owner, ownerName, kind, kind == Kind.TEAM ? team : 0, from);
        }

        /**
         * Returns a new record; the change is stored only once the caller hands it to replace.
         */
        Entry withName(String name) {
            return new Entry(id, dimension, name, x, z, owner, ownerName, kind, team, from);
        }
    }

    /** A waypoint in somebody's mailbox. Nothing happens until they take it. */
    record Offer(int id, UUID to, Identifier dimension, String name, int x, int z,
            UUID from, String fromName, long sent) {
        /**
         * The sender's name and the sent time are optional and load as "" and 0.
         */
        static final Codec<Offer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("id").forGetter(Offer::id),
                UUIDUtil.CODEC.fieldOf("to").forGetter(Offer::to),
                Identifier.CODEC.fieldOf("dimension").forGetter(Offer::dimension),
                Codec.STRING.fieldOf("name").forGetter(Offer::name),
                Codec.INT.fieldOf("x").forGetter(Offer::x),
                Codec.INT.fieldOf("z").forGetter(Offer::z),
                UUIDUtil.CODEC.fieldOf("from").forGetter(Offer::from),
                Codec.STRING.optionalFieldOf("from_name", "").forGetter(Offer::fromName),
                Codec.LONG.optionalFieldOf("sent", 0L).forGetter(Offer::sent)
        ).apply(instance, Offer::new));

        /**
         * Keeps what the recipient is shown and drops the recipient, the sender's UUID and the
         * sent time.
         */
        WorldMapPayloads.Offer payload() {
            return new WorldMapPayloads.Offer(id, dimension, name, x, z, fromName);
        }
    }

    /**
     * A save without next starts it at 1; missing lists load empty, and the constructor then
     * raises next above every stored id.
     */
    static final Codec<WorldPlaces> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("next", 1).forGetter(data -> data.next),
            Entry.CODEC.listOf().optionalFieldOf("places", List.of()).forGetter(data -> data.entries),
            Offer.CODEC.listOf().optionalFieldOf("offers", List.of()).forGetter(data -> data.offers)
    ).apply(instance, WorldPlaces::new));

    /**
     * The identifier names the saved data, WorldPlaces::new supplies a fresh empty instance, and
     * CODEC reads and writes it.
     */
    public static final SavedDataType<WorldPlaces> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "world_places"),
            WorldPlaces::new,
            CODEC
    );

    /**
     * Next id to hand out; add and offer both take from it, so within this object places and
     * offers draw from one sequence.
     */
    private int next;
    private final List<Entry> entries;
    /** Waiting waypoints, kept until the recipient answers. */
    private final List<Offer> offers;

    public WorldPlaces() {
        this(1, List.of(), List.of());
    }

    private WorldPlaces(int next, List<Entry> entries, List<Offer> offers) {
        // Copied into ArrayLists because the lists from List.of or a decoded save may not be
        // modifiable, and add, remove and offer change them in place.
        this.entries = new ArrayList<>(entries);
        this.offers = new ArrayList<>(offers);
        int highest = 0;
        for (Entry entry : entries) {
            highest = Math.max(highest, entry.id());
        }
        for (Offer offer : offers) {
            highest = Math.max(highest, offer.id());
        }
        // Protects against a stored counter lower than existing ids: with next 1 and ids 3 and 7,
        // next becomes 8.
        this.next = Math.max(next, highest + 1);
    }

    /** The places {@code player} may see in {@code dimension}. */
    List<WorldMapPayloads.Place> seenBy(Identifier dimension, UUID player, IntPredicate team) {
        // Entries stay in the order they were added, so when more than MAX_SEEN match, only the
        // earliest added ones are returned.
        return entries.stream()
                .filter(entry -> entry.dimension().equals(dimension) && entry.seenBy(player, team))
                .limit(WorldMapPayloads.MAX_SEEN)
                .map(Entry::place)
                .toList();
    }

    /**
     * A null player counts places of every owner; the team is compared only when counting TEAM
     * places, so for PUBLIC or PRIVATE the team argument is ignored.
     */
    long count(Identifier dimension, Kind kind, @Nullable UUID player, int team) {
        return entries.stream().filter(entry -> entry.dimension().equals(dimension)
                && entry.kind() == kind
                && (player == null || entry.owner().equals(player))
                && (kind != Kind.TEAM || entry.team() == team)).count();
    }

    Entry add(Identifier dimension, String name, int x, int z, UUID owner, String ownerName, Kind kind,
            int team, String from) {
        // Takes the current next and then increments it; the team is kept only for TEAM places.
        Entry entry = new Entry(next++, dimension, name, x, z, owner, ownerName, kind,
                kind == Kind.TEAM ? team : 0, from);
        this.entries.add(entry);
        this.setDirty();
        return entry;
    }

    Optional<Entry> find(int id) {
        return this.entries.stream().filter(entry -> entry.id() == id).findFirst();
    }

    /**
     * Finds the stored entry with the same id and swaps it in; if no entry has that id nothing is
     * added and nothing is marked dirty.
     */
    void replace(Entry entry) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).id() == entry.id()) {
                this.entries.set(i, entry);
                this.setDirty();
                return;
            }
        }
    }

    /**
     * Marks the data dirty only when an entry was actually removed.
     */
    void remove(int id) {
        if (this.entries.removeIf(entry -> entry.id() == id)) {
            this.setDirty();
        }
    }

    /** Removes every team place of {@code team} and returns how many were removed. */
    int removeTeam(int team) {
        // The count is the size difference across removeIf, so it is 0 when the team had no
        // places.
        int before = this.entries.size();
        if (this.entries.removeIf(entry -> entry.kind() == Kind.TEAM && entry.team() == team)) {
            this.setDirty();
        }
        return before - this.entries.size();
    }

    /**
     * Offers are appended as they are made, so this list runs from oldest to newest.
     */
    List<Offer> offersTo(UUID player) {
        return this.offers.stream().filter(offer -> offer.to().equals(player)).toList();
    }

    Offer offer(UUID to, Identifier dimension, String name, int x, int z, UUID from, String fromName, long sent) {
        // Drop the oldest waiting offers so the recipient holds at most MAX_OFFERS after this one.
        List<Offer> waiting = offersTo(to);
        // Removes the first size - MAX_OFFERS + 1 waiting offers, which are the oldest: with 16
        // waiting, one is dropped, leaving 15 plus the new one; with 20, five are dropped; with
        // fewer than 16, none are.
        for (int i = 0; i <= waiting.size() - WorldMapPayloads.MAX_OFFERS; i++) {
            this.offers.remove(waiting.get(i));
        }
        // Draws from the same counter as place ids.
        Offer offer = new Offer(next++, to, dimension, name, x, z, from, fromName, sent);
        this.offers.add(offer);
        this.setDirty();
        return offer;
    }

    Optional<Offer> findOffer(int id) {
        return this.offers.stream().filter(offer -> offer.id() == id).findFirst();
    }

    /**
     * Marks the data dirty only when an offer with that id existed.
     */
    void removeOffer(int id) {
        if (this.offers.removeIf(offer -> offer.id() == id)) {
            this.setDirty();
        }
    }
}
