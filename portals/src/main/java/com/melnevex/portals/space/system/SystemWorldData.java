package com.melnevex.portals.space.system;

import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemCodecs;
import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The world's saved home system, and the worlds its bodies have become.
 *
 * <p>While empty it writes an empty map. Once stored, the home is never replaced; a datum that
 * cannot be read is kept as it was and written back untouched.
 */
public final class SystemWorldData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** A home system with the anchor it was made from. */
    public record Stored(HomeAnchor.Anchor anchor, StarSystem system) {
        public Stored {
            Objects.requireNonNull(anchor);
            Objects.requireNonNull(system);
        }
    }

    /** The home datum: the anchor and the system. */
    static final Codec<Stored> STORED = RecordCodecBuilder.create(i -> i.group(
        HomeAnchor.CODEC.fieldOf("home").forGetter(Stored::anchor),
        SystemCodecs.SYSTEM.fieldOf("system").forGetter(Stored::system)
    ).apply(i, Stored::new));

    /** The datum a stored world carries: the home system and the worlds its bodies have become, by body id. */
    private static final Codec<Saved> SAVED = RecordCodecBuilder.create(i -> i.group(
        HomeAnchor.CODEC.fieldOf("home").forGetter(s -> s.stored().anchor()),
        SystemCodecs.SYSTEM.fieldOf("system").forGetter(s -> s.stored().system()),
        Codec.unboundedMap(Codec.STRING, BodyLevel.CODEC).optionalFieldOf("worlds", Map.of())
            .forGetter(Saved::worlds)
    ).apply(i, (anchor, system, worlds) -> new Saved(new Stored(anchor, system), worlds)));

    /**
     * Decoding never fails: unreadable data becomes a quarantined instance instead of an error.
     */
    public static final Codec<SystemWorldData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<SystemWorldData, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(read(ops, input), input));
        }

        @Override
        public <T> DataResult<T> encode(SystemWorldData data, DynamicOps<T> ops, T prefix) {
            // A quarantined datum is written back exactly as it was read, converted to the current
            // ops.
            if (data.quarantined != null) return DataResult.success(data.quarantined.convert(ops).getValue());
            if (data.stored == null) return DataResult.success(ops.emptyMap());
            // A TreeMap sorts the worlds by id so the saved file is the same on every save.
            return SAVED.encode(new Saved(data.stored, new TreeMap<>(data.worlds)), ops, prefix);
        }

        @Override
        public String toString() {
            return "SystemWorldData";
        }
    };

    /** The type id names the world's datum on disk. */
    public static final SavedDataType<SystemWorldData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("melnevex_portals", "star_system"),
        SystemWorldData::new,
        CODEC
    );

    private @Nullable Stored stored;
    /** The datum this build could not read, written back untouched. */
    private final @Nullable Dynamic<?> quarantined;
    /** The worlds bodies of this home have become, by body id. */
    private final Map<String, BodyLevel> worlds = new ConcurrentHashMap<>();

    public SystemWorldData() {
        this(null, null);
    }

    SystemWorldData(@Nullable Stored stored, @Nullable Dynamic<?> quarantined) {
        this(stored, quarantined, Map.of());
    }

    SystemWorldData(@Nullable Stored stored, @Nullable Dynamic<?> quarantined, Map<String, BodyLevel> worlds) {
        this.stored = stored;
        this.quarantined = quarantined;
        this.worlds.putAll(worlds);
    }

    /**
     * A datum without a system is an empty home; one that cannot be read is logged and kept as
     * it was.
     */
    static <T> SystemWorldData read(DynamicOps<T> ops, T input) {
        // Input that is not a map, or has no "system" field, counts as empty and not as
        // unreadable.
        boolean empty = ops.getMap(input).result()
            .map(map -> map.get("system") == null).orElse(true);
        if (empty) return new SystemWorldData();
        var result = SAVED.parse(ops, input);
        if (result.result().isPresent()) return new SystemWorldData(
            result.result().get().stored(), null, result.result().get().worlds());
        String why = result.error().map(DataResult.Error::message).orElse("unknown");
        LOGGER.error("Hard Hoof: the saved star system could not be read ({});"
                + " it is kept as it was, and this session shows a home made afresh", why);
        // Keeping the raw input preserves the save; the null stored makes callers build a home in
        // memory.
        return new SystemWorldData(null, new Dynamic<>(ops, input));
    }

    public @Nullable Stored stored() {
        return stored;
    }

    /** Whether this world's datum holds a home this build could not read. */
    public boolean quarantined() {
        return quarantined != null;
    }

    /**
     * Store the home. One-shot: an anchor, once chosen, is the world's.
     *
     * @return whether it was stored.
     */
    public boolean store(Stored home) {
        // Both checks keep an existing or unreadable home from ever being overwritten.
        if (stored != null || quarantined != null) return false;
        stored = Objects.requireNonNull(home);
        setDirty();
        return true;
    }

    /** Where this system's body has become a physical world, if it has. */
    public @Nullable BodyLevel bodyLevel(String bodyId) {
        return worlds.get(bodyId);
    }

    /** A copy of every body world recorded so far. */
    public Map<String, BodyLevel> bodyLevels() {
        return Map.copyOf(worlds);
    }

    /**
     * Record the world a body has become, if a readable home is stored.
     *
     * @return whether it was recorded.
     */
    public boolean putBodyLevel(String bodyId, BodyLevel level) {
        if (stored == null || quarantined != null) return false;
        // The data is marked dirty only when the recorded world actually changed.
        if (!level.equals(worlds.put(bodyId, Objects.requireNonNull(level)))) setDirty();
        return true;
    }

    /** The world a body became: its dimension and its reference x. */
    public record BodyLevel(Identifier dimension, int referenceX) {
        static final Codec<BodyLevel> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("dimension").forGetter(BodyLevel::dimension),
            Codec.INT.fieldOf("reference_x").forGetter(BodyLevel::referenceX)
        ).apply(i, BodyLevel::new));

        public BodyLevel {
            Objects.requireNonNull(dimension);
        }
    }

    private record Saved(Stored stored, Map<String, BodyLevel> worlds) {}
}
