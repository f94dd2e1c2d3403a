// Stand-in for DataFixerUpper's com.mojang.serialization.MapLike
package com.mojang.serialization;

import org.jspecify.annotations.Nullable;

/** A read-only view of a map value in some format. */
public interface MapLike<T> {
    /** The value under a string key, or null. */
    @Nullable T get(String key);
}
