// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message with perhaps a partial value. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) { return new Success<>(value); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.ofNullable(partial)); }

    Optional<R> result();
    Optional<Error<R>> error();
    <T> DataResult<T> map(Function<? super R, ? extends T> f);
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f);

    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialValue();
        }
        return result();
    }


    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) throw exception.apply(e.message());
        return result().orElseThrow();
    }


    default DataResult<R> ifSuccess(Consumer<? super R> c) {
        result().ifPresent(c);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> c) {
        error().ifPresent(c);
        return this;
    }




    /**
     * Success and Error hold no Lifecycle in this stub, unlike DataFixerUpper, whose records carry
     * one that map and flatMap pass along.
     */
    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.of(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return new Success<>(f.apply(value)); }
        @Override public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) { return f.apply(value); }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
            return new Error<>(messageSupplier, partialValue.map(f));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = f.apply(partialValue.get());
            Optional<T> partial = next instanceof Error<T> e ? e.partialValue() : next.result();
            return new Error<>(next instanceof Error<T> e ? () -> message() + "; " + e.message() : messageSupplier, partial);
        }

        @Override public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
