// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

/** An entity's synced values by key; each class defines its keys once and each entity its defaults. */
public class SynchedEntityData {
    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();

    private final Map<Integer, Object> values;
    /** The defaults and the serializer of each key. */
    private final Map<Integer, Object> defaults;
    private final Map<Integer, EntityDataSerializer<?>> serializers;
    /** The keys whose value was set to another since the last {@link #packDirty}. */
    private final java.util.Set<Integer> dirty = new java.util.TreeSet<>();

    private SynchedEntityData(Map<Integer, Object> values, Map<Integer, EntityDataSerializer<?>> serializers) {
        this.values = values;
        this.defaults = new HashMap<>(values);
        this.serializers = serializers;
    }

    /** A new key for {@code owner}; every key made is distinct. */
    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // The owner is ignored and ids come from one global counter; Minecraft numbers each
        // class's keys after its superclass's and throws past 254.
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synced data key " + key.id());
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown synced data key " + key.id());
        // No entity is told of the change, while Minecraft calls its owner's onSyncedDataUpdated.
        if (!java.util.Objects.equals(values.put(key.id(), value), value)) dirty.add(key.id());
    }

    /** Whether a value changed since it was last sent. */
    public boolean isDirty() {
        return !dirty.isEmpty();
    }

    /** The values changed since last sent, now taken as sent; null when none changed. */
    public java.util.@org.jspecify.annotations.Nullable List<DataValue<?>> packDirty() {
        if (dirty.isEmpty()) return null;
        java.util.List<DataValue<?>> packed = pack(dirty);
        dirty.clear();
        return packed;
    }

    /** The values that differ from their defaults, as a new watcher gets them; null when none does. */
    public java.util.@org.jspecify.annotations.Nullable List<DataValue<?>> getNonDefaultValues() {
        java.util.List<DataValue<?>> packed = pack(values.keySet().stream().filter(id -> !java.util.Objects.equals(values.get(id), defaults.get(id))).toList());
        return packed.isEmpty() ? null : packed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private java.util.List<DataValue<?>> pack(java.util.Collection<Integer> ids) {
        java.util.List<DataValue<?>> packed = new java.util.ArrayList<>();
        for (int id : ids) packed.add(new DataValue(id, serializers.get(id), values.get(id)));
        return packed;
    }

    /** Takes the values the server sent (on a client). */
    public void assignValues(java.util.List<DataValue<?>> packed) {
        // No serializer check or entity callback is made; Minecraft throws when a value's
        // serializer differs from the key's and notifies the entity of each change.
        for (DataValue<?> value : packed) values.put(value.id(), value.value());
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
