// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

/** Reads and writes one data format (JSON, NBT, ...) in terms of numbers, strings, lists and maps. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    T createMap(Map<T, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T createInt(int value) { return createNumeric(value); }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(stream -> {
            List<T> items = stream.toList();
            return consumer -> items.forEach(consumer);
        });
    }

    /** The value under a key of a map. */
    default DataResult<T> get(T input, String key) {
        return getMapValues(input).flatMap(entries -> entries
                .filter(p -> getStringValue(p.getFirst()).result().map(key::equals).orElse(false))
                .findFirst()
                .map(p -> DataResult.success(p.getSecond()))
                .orElseGet(() -> DataResult.error(() -> "No key " + key + " in " + input)));
    }

    /**
     * convertTo is a default here, not abstract as in DataFixerUpper, and it has no case for
     * booleans, so under JsonOps a JSON true comes out as the number 1, unlike DataFixerUpper's
     * JsonOps, whose convertTo writes a boolean.
     */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (getMapValues(input).result().isPresent()) {
            Map<U, U> map = new java.util.LinkedHashMap<>();
            getMapValues(input).getOrThrow().forEach(p -> map.put(convertTo(out, p.getFirst()), convertTo(out, p.getSecond())));
            return out.createMap(map);
        }
        if (getStream(input).result().isPresent()) return out.createList(getStream(input).getOrThrow().map(v -> convertTo(out, v)));
        if (getStringValue(input).result().isPresent()) return out.createString(getStringValue(input).getOrThrow());
        if (getNumberValue(input).result().isPresent()) return out.createNumeric(getNumberValue(input).getOrThrow());
        return out.empty();
    }

    /** An empty map in this format. */
    default T emptyMap() {
        return createMap(java.util.Map.of());
    }

    /** The input as a map, or an error when it is not one. */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(stream -> {
            List<Pair<T, T>> entries = stream.toList();
            return new MapLike<T>() {
                @Override
                public T get(String key) {
                    for (Pair<T, T> entry : entries) {
                        if (getStringValue(entry.getFirst()).result().map(key::equals).orElse(false)) return entry.getSecond();
                    }
                    return null;
                }
            };
        });
    }
}
