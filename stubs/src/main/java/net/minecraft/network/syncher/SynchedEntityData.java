// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An entity's synced values by key; each class defines its keys once and each entity its defaults. A value set
 * to something new is dirty until packed to be sent to the watchers.
 */
public class SynchedEntityData {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();

    private final Map<Integer, Object> values;
    private final Map<Integer, Object> defaults;
    private final Map<Integer, EntityDataSerializer<?>> serializers;
    private final Set<Integer> dirty = new LinkedHashSet<>();

    private SynchedEntityData(Map<Integer, Object> values, Map<Integer, EntityDataSerializer<?>> serializers) {
        this.values = values;
        this.defaults = new HashMap<>(values);
        this.serializers = serializers;
    }

    /** A new key for {@code owner}; every key made is distinct. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synced data key " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synced data key " + key.id());
        if (!Objects.equals(values.put(key.id(), value), value)) dirty.add(key.id());
    }

    public boolean isDirty() {
        return !dirty.isEmpty();
    }

    /** The values changed since they were last packed, now taken as sent; null when none changed. */
    public java.util.@org.jspecify.annotations.Nullable List<DataValue<?>> packDirty() {
        if (dirty.isEmpty()) return null;
        List<DataValue<?>> out = pack(dirty);
        dirty.clear();
        return out;
    }

    /** The values that differ from the entity's defaults, as a new watcher is sent them; null when none do. */
    public java.util.@org.jspecify.annotations.Nullable List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = pack(values.keySet().stream().filter(id -> !Objects.equals(values.get(id), defaults.get(id))).toList());
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    private List<DataValue<?>> pack(java.util.Collection<Integer> ids) {
        List<DataValue<?>> out = new ArrayList<>();
        for (int id : ids) out.add(new DataValue<>(id, (EntityDataSerializer<Object>) serializers.get(id), values.get(id)));
        return out;
    }

    /** Takes the values the server sent. */
    public void assignValues(List<DataValue<?>> sent) {
        for (DataValue<?> value : sent) values.put(value.id(), value.value());
    }

    /** One synced value as sent: its key's id, how it is written, and the value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    /** Collects the defaults while the entity is being made. */
    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();
        private final Map<Integer, EntityDataSerializer<?>> serializers = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.putIfAbsent(key.id(), value) != null) throw new IllegalArgumentException("Duplicate id value for " + key.id());
            serializers.put(key.id(), key.serializer());
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values, serializers);
        }
    }
}
