/*
 * Gives access to each level's LevelTime state through one accessor.
 */
package com.melnevex.core.time;

/** Implemented by every {@code Level} (through a mixin): the level's {@link LevelTime} state. */
public interface LocalTimeLevel {
    LevelTime melnevex$time();
}
