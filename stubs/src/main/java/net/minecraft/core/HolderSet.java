// Stand-in for Minecraft's net.minecraft.core.HolderSet
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

/** A set of registry entries. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    boolean contains(Holder<T> holder);

    Stream<Holder<T>> stream();

    @Override
    default java.util.Iterator<Holder<T>> iterator() {
        return stream().iterator();
    }

    default int size() {
        return (int) stream().count();
    }

    static <T> HolderSet<T> empty() {
        return direct(List.of());
    }

    /** The given holders; a holder belongs when it is one of them, or has the same key as one. */
    static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return new HolderSet<>() {
            @Override
            public boolean contains(Holder<T> holder) {
                return copy.stream().anyMatch(h -> h == holder
                        || h.unwrapKey().isPresent() && h.unwrapKey().equals(holder.unwrapKey()));
            }

            @Override
            public Stream<Holder<T>> stream() {
                return copy.stream();
            }
        };
    }
}
