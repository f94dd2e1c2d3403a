// Stand-in for NeoForge's net.neoforged.neoforge.common.util.MemoizedFunction
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** A function whose results are kept per argument until cleared. */
public final class MemoizedFunction<T, R> implements Function<T, R> {
    private final Function<T, R> function;
    private final Map<T, R> cache = new ConcurrentHashMap<>();

    private MemoizedFunction(Function<T, R> function) {
        this.function = function;
    }

    public static <T, R> MemoizedFunction<T, R> of(Function<T, R> function) {
        return new MemoizedFunction<>(function);
    }

    @Override
    public R apply(T t) {
        R known = cache.get(t);
        if (known == null) {
            known = function.apply(t);
            cache.put(t, known);
        }
        return known;
    }

    public void clear() {
        cache.clear();
    }
}
