package com.melnevex.magic;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

/** Codec helpers for saved data. */
public final class LenientCodecs {
    private LenientCodecs() {
    }

    /**
     * A list codec that keeps every entry it can read and drops only the ones it cannot. A bad entry
     * must not cost the rest of the save; an unreadable list decodes as empty. Encoding
     * is identical to {@link Codec#listOf()}, so newly written data is indistinguishable from the
     * strict codec's output.
     */
    public static <T> Codec<List<T>> list(Codec<T> element, String what) {
        Codec<List<T>> strict = element.listOf();
        return new Codec<List<T>>() {
            @Override
            public <O> DataResult<Pair<List<T>, O>> decode(DynamicOps<O> ops, O input) {
                // Each entry is parsed on its own; a failing entry is logged and skipped while the
                // rest are kept, so one corrupt element does not drop the whole list.
                DataResult<List<T>> read = ops.getStream(input).map(stream -> {
                    List<T> out = new ArrayList<>();
                    stream.forEach(entry -> element.parse(ops, entry)
                            .ifSuccess(out::add)
                            .ifError(e -> MelneVexMagic.LOGGER.warn("Dropped one unreadable {} from saved data: {}",
                                    what, e.message())));
                    return out;
                });
                // If the input is not a list at all, the result is an empty list rather than a
                // failure, so the enclosing record still decodes.
                List<T> kept = read.resultOrPartial(e -> MelneVexMagic.LOGGER.warn("Saved {} list was unreadable, starting empty: {}", what, e))
                        .orElseGet(List::of);
                // The decode always succeeds and reports no remaining input, so callers never see
                // an error from this codec.
                return DataResult.success(Pair.of(kept, ops.empty()));
            }

            @Override
            public <O> DataResult<O> encode(List<T> input, DynamicOps<O> ops, O prefix) {
                // Encoding uses the strict list codec, so written data is plain listOf output that
                // either codec can read back.
                return strict.encode(input, ops, prefix);
            }

            @Override
            public String toString() {
                return "LenientList[" + element + "]";
            }
        };
    }
}
