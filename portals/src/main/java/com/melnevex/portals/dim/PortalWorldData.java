package com.melnevex.portals.dim;

import com.melnevex.portals.portal.PortalRegistry;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * The server-wide saved state of the portals mod: the catalog of dimensions it knows (made or
 * adopted) and every doorway.
 *
 * <p>Decoding never fails: a catalog entry this build cannot read is kept as it was, written back
 * unchanged, and its id is quarantined so nothing new is created under it.</p>
 */
public final class PortalWorldData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final Codec<PortalWorldData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<PortalWorldData, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(read(ops, input), input));
        }

        @Override
        public <T> DataResult<T> encode(PortalWorldData data, DynamicOps<T> ops, T prefix) {
            return DataResult.success(data.write(ops));
        }

        @Override
        public String toString() {
            return "PortalWorldData";
        }
    };

    public static final SavedDataType<PortalWorldData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "portal_worlds"),
            PortalWorldData::new,
            CODEC);

    private final DimensionCatalog catalog;
    private final PortalRegistry portals;
    /** Catalog entries that could not be read, kept as they were. */
    private final List<Dynamic<?>> unreadable;
    private final Set<Identifier> quarantined;

    public PortalWorldData() {
        this(new ArrayList<>(), 0, new PortalRegistry(), List.of(), Set.of());
    }

    private PortalWorldData(List<DimensionDefinition> definitions, int nextOrdinal, PortalRegistry portals,
            List<Dynamic<?>> unreadable, Set<Identifier> quarantined) {
        this.catalog = new DimensionCatalog(definitions, nextOrdinal, this::setDirty);
        this.portals = portals;
        this.unreadable = new ArrayList<>(unreadable);
        this.quarantined = new HashSet<>(quarantined);
    }

    /** The dimensions this mod knows. */
    public DimensionCatalog catalog() {
        return catalog;
    }

    /** Every doorway of the server. */
    public PortalRegistry portals() {
        return portals;
    }

    /** Marks the data changed, so it is saved with the world. */
    public void touch() {
        setDirty();
    }

    /** Whether {@code id} names a saved catalog entry this build could not read. */
    public boolean isQuarantined(Identifier id) {
        return quarantined.contains(id);
    }

    private static <T> PortalWorldData read(DynamicOps<T> ops, T input) {
        List<DimensionDefinition> definitions = new ArrayList<>();
        List<Dynamic<?>> unreadable = new ArrayList<>();
        Set<Identifier> quarantined = new HashSet<>();
        int nextOrdinal = 0;
        PortalRegistry portals = new PortalRegistry();
        if (ops.getMapValues(input).result().isEmpty()) {
            return new PortalWorldData();
        }
        T dimensions = ops.get(input, "dimensions").result().orElse(null);
        if (dimensions != null) {
            List<T> entries = ops.getStream(dimensions).result().map(Stream::toList).orElse(List.of());
            for (T entry : entries) {
                DataResult<DimensionDefinition> parsed = DimensionDefinition.CODEC.parse(ops, entry);
                if (parsed.result().isPresent()) {
                    definitions.add(parsed.result().get());
                    continue;
                }
                String why = parsed.error().map(DataResult.Error::message).orElse("unknown");
                unreadable.add(new Dynamic<>(ops, entry));
                Optional<Identifier> id = ops.get(entry, "id").result()
                        .flatMap(value -> Identifier.CODEC.parse(ops, value).result());
                id.ifPresent(quarantined::add);
                LOGGER.error("MelneVex portals: a saved dimension {} could not be read ({}); it is kept as it was",
                        id.map(Identifier::toString).orElse("(no id)"), why);
            }
        }
        T ordinal = ops.get(input, "next_ordinal").result().orElse(null);
        if (ordinal != null) {
            nextOrdinal = ops.getNumberValue(ordinal).result().map(Number::intValue).orElse(0);
        }
        T saved = ops.get(input, "portals").result().orElse(null);
        if (saved != null) {
            DataResult<PortalRegistry> parsed = PortalRegistry.CODEC.parse(ops, saved);
            if (parsed.result().isPresent()) {
                portals = parsed.result().get();
            } else {
                LOGGER.error("MelneVex portals: the saved doorways could not be read ({})",
                        parsed.error().map(DataResult.Error::message).orElse("unknown"));
            }
        }
        return new PortalWorldData(definitions, nextOrdinal, portals, unreadable, quarantined);
    }

    private <T> T write(DynamicOps<T> ops) {
        List<T> entries = new ArrayList<>();
        for (DimensionDefinition definition : catalog.byCreationOrder()) {
            DimensionDefinition.CODEC.encodeStart(ops, definition).result().ifPresent(entries::add);
        }
        for (Dynamic<?> raw : unreadable) {
            entries.add(raw.convert(ops).getValue());
        }
        Map<T, T> fields = new LinkedHashMap<>();
        fields.put(ops.createString("dimensions"), ops.createList(entries.stream()));
        fields.put(ops.createString("next_ordinal"), ops.createInt(catalog.nextOrdinal));
        PortalRegistry.CODEC.encodeStart(ops, portals).result()
                .ifPresent(value -> fields.put(ops.createString("portals"), value));
        return ops.createMap(fields);
    }

    /** The known dimensions by id, with the serial numbers handed out to new ones. */
    public static final class DimensionCatalog {
        private final Map<Identifier, DimensionDefinition> definitions = new LinkedHashMap<>();
        private final Runnable changed;
        private int nextOrdinal;

        DimensionCatalog(List<DimensionDefinition> saved, int nextOrdinal, Runnable changed) {
            for (DimensionDefinition definition : saved) {
                definitions.put(definition.id(), definition);
            }
            // Never below an ordinal already in use, so a hand-edited save cannot repeat one.
            int used = saved.stream().mapToInt(DimensionDefinition::ordinal).max().orElse(-1) + 1;
            this.nextOrdinal = Math.max(nextOrdinal, used);
            this.changed = changed;
        }

        public synchronized Optional<DimensionDefinition> get(Identifier id) {
            return Optional.ofNullable(definitions.get(id));
        }

        public synchronized boolean contains(Identifier id) {
            return definitions.containsKey(id);
        }

        public synchronized void put(DimensionDefinition definition) {
            definitions.put(definition.id(), definition);
        }

        public synchronized Optional<DimensionDefinition> remove(Identifier id) {
            return Optional.ofNullable(definitions.remove(id));
        }

        /** Every definition, oldest first. */
        public synchronized List<DimensionDefinition> byCreationOrder() {
            List<DimensionDefinition> out = new ArrayList<>(definitions.values());
            out.sort(Comparator.comparingInt(DimensionDefinition::ordinal));
            return out;
        }

        /** A serial number no dimension has had; it is used up even if the caller never records it. */
        public synchronized int allocateOrdinal() {
            int ordinal = nextOrdinal++;
            changed.run();
            return ordinal;
        }
    }
}
