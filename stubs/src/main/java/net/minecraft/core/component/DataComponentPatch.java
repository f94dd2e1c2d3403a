// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A stack's changes over its item's default components: values set, and components removed (held as null). */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /**
     * A map from component id to its saved value; a removed component is saved as {@code "!<id>"}
     * with an empty map. Components that are not saved (no codec) are left out.
     */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<DataComponentType<?>, Object> changes = new HashMap<>();
                for (Pair<T, T> entry : entries.toList()) {
                    String name = ops.getStringValue(entry.getFirst()).result().orElse("");
                    boolean removed = name.startsWith("!");
                    Identifier id = Identifier.tryParse(removed ? name.substring(1) : name);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) return DataResult.error(() -> "Unknown component " + name);
                    if (removed) {
                        changes.put(type, null);
                        continue;
                    }
                    if (type.codec() == null) return DataResult.error(() -> "Component " + name + " is not saved");
                    DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                    if (value.result().isEmpty()) return DataResult.error(() -> "Bad value of component " + name);
                    changes.put(type, value.result().get());
                }
                return DataResult.success(Pair.of(of(changes), ops.empty()));
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : input.changes.entrySet()) {
                DataComponentType<Object> type = (DataComponentType<Object>) entry.getKey();
                if (type.isTransient()) continue;
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component " + type);
                if (entry.getValue() == null) {
                    out.put(ops.createString("!" + id), ops.emptyMap());
                    continue;
                }
                DataResult<T> value = type.codec().encodeStart(ops, entry.getValue());
                if (value.result().isEmpty()) return DataResult.error(() -> "Cannot save component " + id);
                out.put(ops.createString(id.toString()), value.result().get());
            }
            return DataResult.success(ops.createMap(out));
        }
    };

    private final Map<DataComponentType<?>, Object> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Object> changes) {
        this.changes = changes;
    }

    /** A patch of these changes (a null value: the component is removed). */
    public static DataComponentPatch of(Map<DataComponentType<?>, Object> changes) {
        return changes.isEmpty() ? EMPTY : new DataComponentPatch(Collections.unmodifiableMap(new HashMap<>(changes)));
    }

    /** The changes, by component; a null value means the component is removed. */
    public Map<DataComponentType<?>, Object> changes() {
        return changes;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && changes.equals(other.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }
}
