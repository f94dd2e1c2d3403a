// Stand-in for DataFixerUpper's com.mojang.serialization.Codec
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

/** Turns values into a data format and back. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Integer> INT = number("Int", Number::intValue);
    Codec<Long> LONG = number("Long", Number::longValue);
    Codec<Float> FLOAT = number("Float", Number::floatValue);
    Codec<Double> DOUBLE = number("Double", Number::doubleValue);
    Codec<Byte> BYTE = number("Byte", Number::byteValue);

    Codec<Boolean> BOOL = new Codec<>() {
        @Override public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(v -> Pair.of(v, ops.empty()));
        }

        @Override public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(v -> Pair.of(v, ops.empty()));
        }

        @Override public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input));
        }
    };

    Codec<IntStream> INT_STREAM = INT.listOf().xmap(l -> l.stream().mapToInt(Integer::intValue), s -> s.boxed().toList());
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(l -> l.stream().mapToLong(Long::longValue), s -> s.boxed().toList());
    Codec<ByteBuffer> BYTE_BUFFER = BYTE.listOf().xmap(l -> {
        ByteBuffer buffer = ByteBuffer.allocate(l.size());
        l.forEach(buffer::put);
        return buffer.flip();
    }, b -> {
        List<Byte> out = new ArrayList<>();
        ByteBuffer copy = b.duplicate();
        while (copy.hasRemaining()) out.add(copy.get());
        return out;
    });

    private static <N extends Number> Codec<N> number(String name, Function<Number, N> read) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<N, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(read.apply(n), ops.empty()));
            }

            // The prefix is ignored here and the number stands alone, unlike DataFixerUpper's
            // primitive codecs, which merge the value into the prefix and fail when the prefix is
            // not empty.
            @Override public <T> DataResult<T> encode(N input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(ops.createNumeric(input));
            }

            @Override public String toString() { return name; }
        };
    }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
        };
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }


    static <L, R> Codec<Either<L, R>> either(Codec<L> left, Codec<R> right) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<Either<L, R>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<L, R>, T>> l = left.decode(ops, input).map(p -> p.mapFirst(Either::left));
                // When both sides fail, this stub gives only the right codec's error, unlike
                // DataFixerUpper, which reports both messages, the first and the second.
                return l.isSuccess() ? l : right.decode(ops, input).map(p -> p.mapFirst(Either::right));
            }

            @Override public <T> DataResult<T> encode(Either<L, R> input, DynamicOps<T> ops, T prefix) {
                return input.map(l -> left.encode(l, ops, prefix), r -> right.encode(r, ops, prefix));
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
        return new Codec<>() {
            @Override public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries::iterator) {
                        DataResult<K> k = keys.parse(ops, entry.getFirst());
                        DataResult<V> v = values.parse(ops, entry.getSecond());
                        // The first bad key or value ends the decode with no partial map here,
                        // unlike DataFixerUpper, which keeps going and returns the entries that
                        // parsed as a partial result.
                        if (k.isError()) return DataResult.error(() -> k.error().orElseThrow().message());
                        if (v.isError()) return DataResult.error(() -> v.error().orElseThrow().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }

            @Override public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> k = keys.encodeStart(ops, entry.getKey());
                    DataResult<T> v = values.encodeStart(ops, entry.getValue());
                    if (k.isError()) return k;
                    if (v.isError()) return v;
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> one = element.parse(ops, item);
                        // The first bad element stops the decode here, and the partial list holds
                        // only the elements before it, unlike DataFixerUpper, which skips bad
                        // elements and keeps all that parse.
                        if (one.isError()) return DataResult.error(() -> one.error().orElseThrow().message(), Pair.of(out, ops.empty()));
                        out.add(one.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }

            @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A item : input) {
                    DataResult<T> one = element.encodeStart(ops, item);
                    if (one.isError()) return one;
                    out.add(one.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> base.encode(a, ops, prefix));
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    /**
     * A value written as its type under {@code type} (by this codec) beside the fields of the codec that
     * type gives.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> types = this;
        return new MapCodec<E>() {
            @Override public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> fields) {
                if (!fields.containsKey("type")) return DataResult.error(() -> "No key type in MapLike" + fields.keySet());
                return types.parse(ops, fields.get("type")).flatMap(a -> a == null
                        ? DataResult.error(() -> "Unknown type " + fields.get("type"))
                        : ((MapCodec<E>) codec.apply(a)).decode(ops, fields));
            }

            @Override public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> fields) {
                A a = type.apply(input);
                return types.encodeStart(ops, a).flatMap(t -> {
                    fields.put("type", t);
                    return ((MapCodec<E>) codec.apply(a)).encode(input, ops, fields);
                });
            }
        }.codec();
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, false);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) {
        return MapCodec.optionalField(name, this, true);
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return lenientOptionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> java.util.Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A codec from an encoder and a decoder, named for error messages. */
    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder, String name) {
        // The name is ignored in this stub, so toString gives the default, unlike DataFixerUpper,
        // whose codec from this overload returns the name.
        return of(encoder, decoder);
    }
}
