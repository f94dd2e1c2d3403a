/*
 * Resolves the wrap tile for whatever it is given. The object's own stored tile is tried first;
 * for a level or a chunk cache that does not implement this interface, the tile comes from its
 * generator through PlanetWrap.tileOf. The setter lets the stored tile be replaced or cleared with
 * null.
 */
package com.melnevex.portals.wrap;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Something that knows the wrap tile of its level: the level itself, its tick lists and its
 * entity manager carry it (given by mixins), so their position lookups alias into the tile.
 */
public interface Wrapped {
    /** The tile this holder wraps into, or null on a plane that does not wrap. */
    @Nullable WrapTile melnevex$wrap();

    /**
     * Null marks the holder's plane as not wrapping.
     */
    void melnevex$setWrap(@Nullable WrapTile tile);

    /**
     * The tile of a level, a chunk source or any {@link Wrapped} holder; a level or chunk source
     * that carries none is asked through its generator. Null when the plane does not wrap.
     */
    static @Nullable WrapTile of(@Nullable Object holder) {
        // An implementing holder returns its stored value directly, even null, and its generator
        // is not consulted.
        if (holder instanceof Wrapped wrapped) {
            return wrapped.melnevex$wrap();
        }
        if (holder instanceof ServerLevel level) {
            return PlanetWrap.tileOf(level.getChunkSource().getGenerator());
        }
        if (holder instanceof ServerChunkCache chunks) {
            return PlanetWrap.tileOf(chunks.getGenerator());
        }
        // Any other object, and null itself, gives null.
        return null;
    }
}
