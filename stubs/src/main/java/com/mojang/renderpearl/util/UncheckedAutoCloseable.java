// Stand-in for Mojang's com.mojang.renderpearl.util.UncheckedAutoCloseable
package com.mojang.renderpearl.util;

/** A resource whose close throws no checked exception. */
@FunctionalInterface
public interface UncheckedAutoCloseable extends AutoCloseable {
    @Override
    void close();
}
