/*
 * Stores one validated checkpoint for each celestial system as server saved data, keyed by
 * catalogue index. Loading goes through read, which parses a schema-tagged map of SystemRecord
 * values, and each record's constructor checks it against its own catalogue. If parsing fails or a
 * check throws, the raw input is kept as a quarantined Dynamic and the map stays empty. In that
 * state encode writes the raw input back and put refuses all writes. Otherwise encode wraps the
 * live map in Stored, which re-runs the home and index rules before writing.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.celestial.BodyDefinition;
import com.melnevex.core.space.celestial.CelestialCodecs;
import com.melnevex.core.space.celestial.ManyBodySimulation;
import com.melnevex.core.space.celestial.SystemSnapshot;
import com.melnevex.core.space.system.Body;
import com.melnevex.core.space.system.BodyKind;
import com.melnevex.core.space.system.Star;
import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemCodecs;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** The authoritative, versioned celestial checkpoint for this server. */
public final class CelestialEngineData extends SavedData {
    /**
     * Only this schema value is accepted on load. STORED rejects any other value both in its field
     * validation and in the Stored constructor.
     */
    public static final int SCHEMA = 1;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Keeps the two body ids in the order the contact holds them. The epoch is checked against the
     * snapshot in SystemRecord, not here.
     */
    static final Codec<ManyBodySimulation.Contact> CONTACT = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.STRING.fieldOf("first").forGetter(ManyBodySimulation.Contact::firstId),
                    Codec.STRING.fieldOf("second").forGetter(ManyBodySimulation.Contact::secondId),
                    Codec.DOUBLE.fieldOf("epoch_seconds").forGetter(ManyBodySimulation.Contact::epochSeconds))
            .apply(instance, ManyBodySimulation.Contact::new));

    /** Every identifier, the immutable catalogue and physical props are preserved. */
    static final Codec<SystemRecord> RECORD = RecordCodecBuilder.create(instance -> instance
            .group(
                    SystemCodecs.SYSTEM.fieldOf("catalogue").forGetter(SystemRecord::catalogue),
                    CelestialCodecs.DEFINITION.listOf().fieldOf("definitions").forGetter(SystemRecord::definitions),
                    CelestialCodecs.SNAPSHOT.fieldOf("snapshot").forGetter(SystemRecord::snapshot),
                    Codec.DOUBLE.fieldOf("target_seconds").forGetter(SystemRecord::targetSeconds),
                    CONTACT.optionalFieldOf("contact").forGetter(r -> Optional.ofNullable(r.contact())))
            .apply(instance, (catalogue, definitions, snapshot, target, contact) -> new SystemRecord(
                    catalogue, definitions, snapshot, target, contact.orElse(null))));

    /**
     * Map keys are written as strings, so an index is kept as its decimal text and only the
     * canonical non-negative form is accepted. "7" decodes to 7, but "07" and "+7" fail because
     * Integer.toString(7) is "7", and "-1" fails the sign test.
     */
    private static final Codec<Integer> INDEX = Codec.STRING.comapFlatMap(value -> {
        try {
            int index = Integer.parseInt(value);
            return index >= 0 && value.equals(Integer.toString(index))
                    ? DataResult.success(index)
                    : DataResult.error(() -> "invalid celestial system index " + value);
        } catch (final NumberFormatException e) {
            return DataResult.error(() -> "invalid celestial system index " + value);
        }
    }, Object::toString);
    /**
     * The saved shape is a schema number plus a map from index text to record. The Stored
     * constructor also runs when this codec builds a value on load.
     */
    private static final Codec<Stored> STORED = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.INT.validate(schema -> schema == SCHEMA
                            ? DataResult.success(schema)
                            : DataResult.error(() -> "unsupported celestial schema " + schema))
                            .fieldOf("schema").forGetter(Stored::schema),
                    Codec.unboundedMap(INDEX, RECORD).fieldOf("systems").forGetter(Stored::systems))
            .apply(instance, Stored::new));

    /**
     * Decoding never reports failure. Unreadable input still yields a quarantined instance through
     * read, and the whole input is returned as the unconsumed remainder.
     */
    public static final Codec<CelestialEngineData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<CelestialEngineData, T>> decode(final DynamicOps<T> ops, final T input) {
            return DataResult.success(Pair.of(read(ops, input), input));
        }

        @Override
        public <T> DataResult<T> encode(final CelestialEngineData data, final DynamicOps<T> ops, final T prefix) {
            // A quarantined save is converted back to the target ops as it was read, and the
            // prefix is ignored, so bad data is not replaced by an empty map.
            if (data.quarantined != null) return DataResult.success(data.quarantined.convert(ops).getValue());
            return STORED.encode(new Stored(SCHEMA, new TreeMap<>(data.systems)), ops, prefix);
        }
    };

    /**
     * The no-argument constructor is the factory for new empty data, and CODEC handles both
     * loading and saving.
     */
    public static final SavedDataType<CelestialEngineData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "celestial_engine"),
            CelestialEngineData::new,
            CODEC);

    /** A verified checkpoint for one permanent system. */
    public record SystemRecord(
            StarSystem catalogue, List<BodyDefinition> definitions,
            SystemSnapshot snapshot, double targetSeconds, ManyBodySimulation.@Nullable Contact contact) {
        /**
         * Every check below throws IllegalArgumentException. When this happens during loading,
         * read catches it and quarantines the whole save.
         */
        public SystemRecord {
            Objects.requireNonNull(catalogue);
            Objects.requireNonNull(snapshot);
            // List.copyOf makes the list immutable and throws on a null element.
            definitions = List.copyOf(definitions);
            // The target time must be finite and no earlier than the snapshot. With a snapshot at
            // 100 s, a target of 100 is accepted and a target of 99.5 is rejected.
            if (catalogue.index() < 0 || !Double.isFinite(targetSeconds) || targetSeconds < snapshot.epochSeconds()) {
                throw new IllegalArgumentException("invalid celestial checkpoint clock");
            }
            // Definitions must have distinct ids. The count check and the containment loop then
            // require every snapshot body to have a definition, with equal numbers of each.
            final HashSet<String> ids = new HashSet<>();
            for (final BodyDefinition definition : definitions) {
                if (!ids.add(definition.id())) throw new IllegalArgumentException("duplicate celestial definition");
            }
            if (ids.size() != snapshot.bodies().size()) {
                throw new IllegalArgumentException("incomplete celestial checkpoint");
            }
            for (final com.melnevex.core.space.celestial.SystemSnapshot.BodyState body : snapshot.bodies()) {
                if (!ids.contains(body.id())) throw new IllegalArgumentException("missing celestial definition " + body.id());
            }
            // The checkpoint’s immutable catalogue, not a later profile edit, is its permanent physical truth.
            final HashSet<String> expected = new HashSet<>();
            // Each catalogue star must have a STAR definition whose mass, radius and inertia
            // match.
            for (final Star star : catalogue.stars()) {
                expected.add(star.id());
                final BodyDefinition definition = requireCatalogueSphere(definitions, star.id(),
                        star.massKg(), star.radiusBlocks(), BodyDefinition.Role.STAR);
                // Each star's photosphere policy must match its catalogue entry.
                if (!Objects.equals(star.stellarLanding(), definition.stellarLanding())) {
                    throw new IllegalArgumentException("checkpoint photosphere policy does not match its catalogue "
                            + star.id());
                }
            }
            for (final Body body : catalogue.bodies()) {
                // Belts have no definition. Because they are never added to expected, a definition
                // carrying a belt id fails the check below.
                if (body.kind() == BodyKind.BELT) continue;
                expected.add(body.id());
                // Black holes are chosen first. Any other body is a PLANET if its parent id names
                // a star and a MOON otherwise, so a body orbiting a planet becomes a MOON.
                final BodyDefinition.Role role = body.kind() == BodyKind.BLACK_HOLE
                        ? BodyDefinition.Role.BLACK_HOLE
                        : catalogue.star(body.parentId()).isPresent()
                                ? BodyDefinition.Role.PLANET : BodyDefinition.Role.MOON;
                requireCatalogueSphere(definitions, body.id(), body.massKg(), body.radiusBlocks(), role);
            }
            // The definitions must cover exactly the stars and non-belt bodies, with nothing
            // extra.
            if (!expected.equals(ids)) {
                throw new IllegalArgumentException("checkpoint has unsupported bodies outside its catalogue");
            }
            // Both contact ids must be known and distinct, and the epoch must be finite and inside
            // 0 to the snapshot epoch. With a snapshot at 50 s, a contact at 60 s is rejected.
            if (contact != null && (!ids.contains(contact.firstId()) || !ids.contains(contact.secondId())
                    || contact.firstId().equals(contact.secondId())
                    || !Double.isFinite(contact.epochSeconds()) || contact.epochSeconds() < 0
                    || contact.epochSeconds() > snapshot.epochSeconds())) {
                throw new IllegalArgumentException("invalid saved celestial contact");
            }
        }

        /** Finds the definition of a catalogue body and checks that it matches the catalogue's sphere. */
        private static BodyDefinition requireCatalogueSphere(
                final List<BodyDefinition> definitions, final String id, final double mass, final double radius,
                final BodyDefinition.Role role) {
            // This is a linear search for the first match. The caller has already ruled out
            // duplicate ids.
            final BodyDefinition definition = definitions.stream().filter(d -> d.id().equals(id))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(
                            "checkpoint is missing catalogue body " + id));
            // The comparisons use exact double equality. Inertia must equal 0.4·m·r² computed left
            // to right in this order; for mass 10 and radius 2 that gives 16. The catalogue radius
            // is compared directly with the definition's radius in metres.
            if (definition.role() != role || definition.massKg() != mass
                    || definition.radiusMetres() != radius
                    || definition.momentOfInertiaKgM2() != 0.4 * mass * radius * radius) {
                throw new IllegalArgumentException("checkpoint physical definition does not match its catalogue " + id);
            }
            // A black hole's definition must keep a vacuum environment and have neither a landing
            // nor a layout.
            if (role == BodyDefinition.Role.BLACK_HOLE && (!definition.environment().vacuum()
                    || definition.landing() != null || definition.layout() != null)) {
                throw new IllegalArgumentException("a compact horizon must retain vacuum without a landing world " + id);
            }
            return definition;
        }
    }

    /**
     * Stored is the saved wrapper, and its checks run on every load and on every save.
     */
    private record Stored(int schema, Map<Integer, SystemRecord> systems) {
        private Stored {
            if (schema != SCHEMA) throw new IllegalArgumentException("unsupported celestial schema " + schema);
            systems = Map.copyOf(systems);
            // A non-empty map must contain index 0, the home system.
            if (!systems.isEmpty() && !systems.containsKey(0)) {
                throw new IllegalArgumentException("celestial checkpoint has discovered systems but no home");
            }
            for (final Map.Entry<Integer, SystemRecord> entry : systems.entrySet()) {
                // Each key must equal its record's catalogue index, so a checkpoint cannot be
                // filed under another system.
                if (entry.getKey() != entry.getValue().catalogue().index()) {
                    throw new IllegalArgumentException("celestial system index does not match its catalogue");
                }
            }
        }
    }

    /**
     * This live map is ordered by index, and only put changes it.
     */
    private final Map<Integer, SystemRecord> systems = new TreeMap<>();
    /**
     * A non-null value holds the raw unreadable save. In that case systems is always empty.
     */
    private final @Nullable Dynamic<?> quarantined;

    /** A fresh empty data set. */
    public CelestialEngineData() {
        // This creates an empty map that is not quarantined.
        this(Map.of(), null);
    }

    private CelestialEngineData(
            final Map<Integer, SystemRecord> systems, final @Nullable Dynamic<?> quarantined) {
        this.systems.putAll(systems);
        this.quarantined = quarantined;
    }

    /**
     * A DataResult error is logged with its message. Exceptions thrown by record constructors
     * during parsing are caught as well, and both paths fall through to quarantine.
     */
    static <T> CelestialEngineData read(final DynamicOps<T> ops, final T input) {
        try {
            final DataResult<Stored> decoded = STORED.parse(ops, input);
            if (decoded.result().isPresent()) return new CelestialEngineData(decoded.result().get().systems(), null);
            LOGGER.error("Hard Hoof: celestial engine data is unreadable and is preserved unchanged: {}",
                    decoded.error().map(DataResult.Error::message).orElse("unknown error"));
        } catch (final RuntimeException e) {
            LOGGER.error("Hard Hoof: celestial engine data is invalid and is preserved unchanged", e);
        }
        // The input is kept together with its own ops so that encode can later convert it to
        // whatever ops it is given.
        return new CelestialEngineData(Map.of(), new Dynamic<>(ops, input));
    }

    public boolean quarantined() {
        return quarantined != null;
    }

    /** A copy of all checkpoints keyed by their catalogue index. */
    public Map<Integer, SystemRecord> systems() {
        // Callers get an immutable copy, so changes must go through put.
        return Map.copyOf(systems);
    }

    /**
     * Returns null when no checkpoint exists for that index.
     */
    public @Nullable SystemRecord system(final int index) {
        return systems.get(index);
    }

    /** Stores a real checkpoint. A quarantined save is never overwritten. */
    public boolean put(final SystemRecord record) {
        Objects.requireNonNull(record);
        // Returns false and leaves a quarantined save untouched. It returns true otherwise, even
        // when nothing changed.
        if (quarantined()) return false;
        final int index = record.catalogue().index();
        // Map.put returns the previous record, or null for a new index. The save is marked dirty
        // only when the stored record actually differs.
        if (!record.equals(systems.put(index, record))) setDirty();
        return true;
    }
}
