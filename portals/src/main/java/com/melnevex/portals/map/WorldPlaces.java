package com.melnevex.portals.map;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.slf4j.Logger;

/**
 * A world's named map marks, the marks players offer each other
 * ({@link Offer}), and the automatic marks kept by key ({@link #auto}).
 */
public final class WorldPlaces extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Stands in for a missing owner or sender. */
    static final UUID NOBODY = new UUID(0, 0);

    /** A list codec whose decoder leaves out, and logs, each element that
     * cannot be read instead of failing the whole list. */
    static <A> Codec<List<A>> eachOnItsOwn(Codec<A> element, String what) {
        return Codec.of(element.listOf(), new Decoder<>() {
            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                // Input that is not a list still fails the decode as a whole.
                var stream = ops.getStream(input);

                return stream.map(items -> {
                    List<A> succeeded = new ArrayList<>();

                    items.forEach(item -> {
                        DataResult<A> result;
                        
                        try {
                            // A codec may throw instead of returning an error; catching here keeps
                            // one bad element from failing the whole list.
                            result = element.parse(ops, item);
                        } catch (RuntimeException e) {
                            result = DataResult.error(e::toString);
                        }
                        
                        if (result.isSuccess())
                            succeeded.add(result.getOrThrow());
                        else
                            LOGGER.error("Hard Hoof: left out a saved {} that could not be read ({}): {}",
                                what, result.error().map(DataResult.Error::message).orElse("?"), item);
                    });

                    // The whole input counts as consumed; elements left out are only logged.
                    return Pair.of(succeeded, input);
                });
            }
        }, "each " + what + " on its own");
    }

    static final Codec<WorldPlaces> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.lenientOptionalFieldOf("next", 1).forGetter(places -> places.next),
        eachOnItsOwn(Entry.CODEC, "waypoint").optionalFieldOf("places", List.of()).forGetter(places -> places.entries),
        eachOnItsOwn(Offer.CODEC, "sent waypoint").optionalFieldOf("offers", List.of()).forGetter(places -> places.offers),
        Codec.unboundedMap(Codec.STRING, Codec.INT).lenientOptionalFieldOf("auto", Map.of()).forGetter(places -> places.auto)
    ).apply(instance, (next, places, offers, auto) -> new WorldPlaces(next, places, offers, auto)));

    /** The saved data type: its id, factory and codec. */
    public static final SavedDataType<WorldPlaces> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("melnevex_portals", "world_places"),
        WorldPlaces::new,
        CODEC
    );

    // ---- entries ----

    /** Who may see a mark. */
    public enum Kind implements StringRepresentable {
        PUBLIC("public"),
        PRIVATE("private"),
        TEAM("team");

        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        /** Reads saved kinds leniently: a name that is not known reads as
         * private. */
        static final Codec<Kind> SAVED_CODEC = Codec.STRING.xmap(
            name -> {
                // Matches the saved name, not the enum constant's name, so "public" reads but
                // "PUBLIC" falls back to private.
                for (Kind kind : values()) if (kind.name.equals(name)) return kind;
                return PRIVATE;
            },
            Kind::getSerializedName
        );

        public static final StreamCodec<ByteBuf, Kind> STREAM_CODEC = ByteBufCodecs.idMapper(
            n -> n >= 0 && n < values().length ? values()[n] : PRIVATE, Enum::ordinal
        );

        private final String name;

        Kind(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /** A mark a player gave a name to. */
    record Entry(int id, Identifier dimension, String name, int x, int z, UUID owner, String ownerName, Kind kind, int team, String from) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.lenientOptionalFieldOf("id", 0).forGetter(Entry::id),
            Identifier.CODEC.fieldOf("dimension").forGetter(Entry::dimension),
            Codec.STRING.lenientOptionalFieldOf("name", "").forGetter(Entry::name),
            Codec.INT.lenientOptionalFieldOf("x", 0).forGetter(Entry::x),
            Codec.INT.lenientOptionalFieldOf("z", 0).forGetter(Entry::z),
            UUIDUtil.CODEC.lenientOptionalFieldOf("owner", NOBODY).forGetter(Entry::owner),
            Codec.STRING.lenientOptionalFieldOf("owner_name", "").forGetter(Entry::ownerName),
            // marks saved without a kind read as public
            Kind.SAVED_CODEC.lenientOptionalFieldOf("kind", Kind.PUBLIC).forGetter(Entry::kind),
            Codec.INT.lenientOptionalFieldOf("team", 0).forGetter(Entry::team),
            Codec.STRING.lenientOptionalFieldOf("from", "").forGetter(Entry::from)
        ).apply(instance, Entry::new));

        Entry withId(int newId) {
            return new Entry(newId, dimension, name, x, z, owner, ownerName, kind, team, from);
        }

        /** What the map draws for this mark. */
        WorldMapPayloads.Place place() {
            return new WorldMapPayloads.Place(id, name, x, z, owner, ownerName, kind, team, from);
        }

        /** Whether a mark shows itself to this player: to everyone when
         * public, only to its owner when private, to the players of its team
         * when team. */
        boolean seenBy(UUID player, IntPredicate team) {
            // The team predicate decides membership; this class never checks it itself.
            return switch (kind) {
                case PUBLIC -> true;
                case PRIVATE -> owner.equals(player);
                case TEAM -> team.test(this.team);
            };
        }

        /** Changes who may see this mark. A mark that is not a team mark
         * forgets which team it was. */
        Entry withKind(Kind kind) {
            // Team 0 stands for no team on every kind but TEAM.
            return new Entry(id, dimension, name, x, z, owner, ownerName, kind, kind == Kind.TEAM ? team : 0, from);
        }

        /** The same mark under a new name. */
        Entry withName(String name) {
            return new Entry(id, dimension, name, x, z, owner, ownerName, kind, team, from);
        }
    }

    /** A mark sent to a player, waiting for them. */
    record Offer(int id, UUID to, Identifier dimension, String name, int x, int z, UUID from, String fromName, long sent) {
        static final Codec<Offer> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.lenientOptionalFieldOf("id", 0).forGetter(Offer::id),
            UUIDUtil.CODEC.fieldOf("to").forGetter(Offer::to),
            Identifier.CODEC.fieldOf("dimension").forGetter(Offer::dimension),
            Codec.STRING.lenientOptionalFieldOf("name", "").forGetter(Offer::name),
            Codec.INT.lenientOptionalFieldOf("x", 0).forGetter(Offer::x),
            Codec.INT.lenientOptionalFieldOf("z", 0).forGetter(Offer::z),
            UUIDUtil.CODEC.lenientOptionalFieldOf("from", NOBODY).forGetter(Offer::from),
            Codec.STRING.lenientOptionalFieldOf("from_name", "").forGetter(Offer::fromName),
            Codec.LONG.lenientOptionalFieldOf("sent", 0L).forGetter(Offer::sent)
        ).apply(instance, Offer::new));

        Offer withId(int newId) {
            return new Offer(newId, to, dimension, name, x, z, from, fromName, sent);
        }

        WorldMapPayloads.Offer payload() {
            return new WorldMapPayloads.Offer(id, dimension, name, x, z, fromName);
        }
    }

    private int next;
    private final List<Entry> entries;
    private final List<Offer> offers;

    /** The automatic marks: the id of each mark under its key. */
    private final Map<String, Integer> auto;

    public WorldPlaces() {
        this(1, List.of(), List.of(), Map.of());
    }

    private WorldPlaces(int next, List<Entry> entries, List<Offer> offers, Map<String, Integer> auto) {
        // Copies into mutable lists and a map, since the decoded and default ones may be
        // immutable.
        this.entries = new ArrayList<>(entries);
        this.offers = new ArrayList<>(offers);
        this.auto = new HashMap<>(auto);

        // The next id stays above every id already in use.
        int highest = 0;
        for (Entry entry : entries) highest = Math.max(highest, entry.id);
        for (Offer offer : offers) highest = Math.max(highest, offer.id);
        // Taking the larger of the saved counter and highest+1 keeps a stale or missing "next"
        // from handing out an id already held. Entries and offers share one id counter.
        this.next = Math.max(next, highest + 1);

        // Marks and offers saved without an id get a fresh one.
        this.entries.replaceAll(place -> place.id > 0 ? place : place.withId(this.next++));
        this.offers.replaceAll(offer -> offer.id > 0 ? offer : offer.withId(this.next++));
    }

    /** The marks in {@code dimension} that the player may see, at most 1356
     * of them. */
    java.util.List<WorldMapPayloads.Place> seenBy(Identifier dimension, UUID player, IntPredicate team) {
        return entries.stream()
            .filter(place -> place.dimension().equals(dimension) && place.seenBy(player, team))
            .limit(1356L)
            .map(Entry::place)
            .toList();
    }

    /** {@code owner} non-null narrows the count to one owner's marks. A team
     * mark counts against the {@code team} that keeps it. */
    long count(Identifier dimension, Kind kind, @Nullable UUID owner, int team) {
        return entries.stream().filter(place ->
            place.dimension().equals(dimension) && place.kind() == kind
                && (owner == null || place.owner().equals(owner))
                && (kind != Kind.TEAM || place.team() == team)
        ).count();
    }

    /** Adds a new mark under a fresh id; only a team mark keeps its team. */
    Entry add(Identifier dimension, String name, int x, int z, UUID owner, String ownerName, Kind kind, int team, String from) {
        // Ids come from the counter shared with offers, so a mark and an offer never share an id.
        var place = new Entry(next++, dimension, name, x, z, owner, ownerName, kind, kind == Kind.TEAM ? team : 0, from);
        entries.add(place);
        setDirty();
        return place;
    }

    Optional<Entry> find(int id) {
        return entries.stream().filter(place -> place.id() == id).findFirst();
    }

    /** Puts an edited entry in place of the one with the same id. */
    void replace(Entry place) {
        for (int i = 0; i < entries.size(); i++) {
            // Only the first entry with the same id is replaced; an id not present changes nothing
            // and leaves the data clean.
            if (entries.get(i).id() == place.id()) {
                entries.set(i, place);
                setDirty();
                return;
            }
        }
    }

    void remove(int id) {
        if (entries.removeIf(place -> place.id() == id)) setDirty();
    }

    /** Removes every team mark of the given team.
     * @return
     * the number of marks taken away
     */
    int removeTeam(int team) {
        int before = entries.size();

        // The count is taken before and after so the caller learns how many went even though
        // removeIf reports only whether any did.
        if (entries.removeIf(place -> place.kind() == Kind.TEAM && place.team() == team))
            setDirty();

        return before - entries.size();
    }

    /** The id of the automatic mark under the given key. */
    Optional<Integer> autoId(String destination) {
        return Optional.ofNullable(auto.get(destination));
    }

    void setAuto(String destination, int id) {
        // Map.put returns the old boxed id, or null when the key was new; comparing with equals
        // marks the data dirty only when the stored id actually changes.
        if (!Integer.valueOf(id).equals(auto.put(destination, id))) setDirty();
    }

    /** Forgets the automatic mark under the key, together with the mark
     * itself. Returns whether a mark was removed. */
    boolean dropAuto(String destination) {
        Integer id = auto.remove(destination);
        if (id == null) return false;

        setDirty();
        // The key is forgotten and the data marked dirty even when no mark with that id is left,
        // so the result can be false after a change.
        return entries.removeIf(place -> place.id() == id);
    }

    /** The keys that begin with the given prefix, sorted. */
    List<String> autoKeys(String prefix) {
        return auto.keySet().stream().filter(key -> key.startsWith(prefix)).sorted().toList();
    }

    /** Moves a mark, if its position changes. */
    void move(int id, int x, int z) {
        // An unchanged position skips the replace, so the data is not marked dirty.
        find(id).filter(place -> place.x() != x || place.z() != z)
            .ifPresent(place -> replace(new Entry(place.id(), place.dimension(), place.name(), x, z, place.owner(), place.ownerName(), place.kind(), place.team(), place.from())));
    }

    // ---- the offers ----

    /** The offers waiting for a player, in order of arrival. */
    java.util.List<Offer> offersTo(UUID player) {
        // Arrival order is list order, which offer relies on to drop the oldest first.
        return offers.stream().filter(offer -> offer.to().equals(player)).toList();
    }

    /**
     * Sends a mark to {@code to}. At most 16 offers wait for a player; the
     * oldest ones make room for the new one.
     */
    Offer offer(UUID to, Identifier dimension, String name, int x, int z, UUID from, String fromName, long sent) {
        java.util.List<Offer> waiting = offersTo(to);
        // With 16 or more waiting, this removes the oldest size-15 of them so the new offer makes
        // 16; e.g. 18 waiting removes the three oldest. Fewer than 16 waiting removes none.
        for (int older = 0; older <= waiting.size() - 16; older++) {
            // Removes by record equality from the full list; the first equal offer goes, and ids
            // keep offers distinct.
            offers.remove(waiting.get(older));
        }

        var offer = new Offer(next++, to, dimension, name, x, z, from, fromName, sent);
        offers.add(offer);
        setDirty();
        return offer;
    }

    Optional<Offer> findOffer(int id) {
        return offers.stream().filter(offer -> offer.id() == id).findFirst();
    }

    void removeOffer(int id) {
        if (offers.removeIf(offer -> offer.id() == id)) setDirty();
    }
}
