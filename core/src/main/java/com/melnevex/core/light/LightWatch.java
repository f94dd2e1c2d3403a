/*
 * Keeps a global list of box watches on levels. The light engine asks active() first, then reports
 * each changed position through blockChanged, which calls every watch whose level and box match.
 * Closing the handle that watch returns takes that watch out of the list.
 */
package com.melnevex.core.light;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Watches on boxes of a level: when a block whose light may change lies in a watched box, the watch's
 * callback hears of it.
 */
public final class LightWatch {
    /**
     * A copy-on-write list, so blockChanged iterates a snapshot. A callback may open or close
     * watches in the middle of the loop without a ConcurrentModificationException, and those
     * changes show from the next call on.
     */
    private static final List<Watch> WATCHES = new CopyOnWriteArrayList<>();

    private LightWatch() {
    }

    /** Which level a watch listens to. */
    public record Scope(Level level) {
        public static Scope of(Level level) {
            return new Scope(level);
        }
    }

    /** A box of blocks, both corners included. */
    public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public static Box of(BlockPos a, BlockPos b) {
            // The corners may come in any order: (5,0,2) and (1,3,9) give min (1,0,2) and max
            // (5,3,9).
            return new Box(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        }

        public boolean contains(BlockPos pos) {
            return pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }
    }

    /** Hears of a block in the box whose light may have changed. */
    @FunctionalInterface
    public interface Callback {
        void changed(BlockPos pos);
    }

    /** A live watch; closing it stops the callbacks. */
    public interface Handle extends AutoCloseable {
        @Override
        void close();
    }

    private record Watch(Scope scope, Box box, Callback callback) implements Handle {
        @Override
        public void close() {
            // Records compare by their components, so this removes the first watch equal to this
            // one, and two watches made with the same scope, box and callback stand in for each
            // other.
            WATCHES.remove(this);
        }
    }

    public static Handle watch(Scope scope, Box box, Callback callback) {
        Watch watch = new Watch(scope, box, callback);
        WATCHES.add(watch);
        return watch;
    }

    /** Whether anything is watched at all, so the engine can skip the lookups otherwise. */
    public static boolean active() {
        return !WATCHES.isEmpty();
    }

    /** Tells every watch over the position that the block there changed. */
    public static void blockChanged(Level level, BlockPos pos) {
        for (Watch watch : WATCHES) {
            // The level is matched by identity, not by equals.
            if (watch.scope().level() == level && watch.box().contains(pos)) watch.callback().changed(pos);
        }
    }
}
