package com.melnevex.core.environment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A hook that can change an environment reading, not just add facts to it.
 *
 * <p>Modifiers are kept in registration order.
 */
@FunctionalInterface
public interface EnvironmentModifier {

    /**
     * Returns the reading to use, given the one built so far. Return it unchanged to stay out of
     * the way.
     */
    Reading modify(Level level, BlockPos pos, Reading base);

    /** Who posts a modifier: a machine, a spell, or the world itself. */
    enum Source {
        TECH,
        MAGIC,
        WORLD
    }

    /**
     * Where a modifier may change readings: a box in one dimension (any dimension when it names none),
     * cut down to a sphere when it has a centre.
     */
    record Reach(@Nullable ResourceKey<Level> dimension, AABB box, @Nullable Vec3 centre, double radius) {
        /** Reaches every position; the reach of a modifier that does not say. */
        public static final Reach EVERYWHERE = new Reach(null, new AABB(Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY), null, 0.0);

        /** Reaches no position. */
        public static final Reach NOWHERE = new Reach(null, new AABB(0, 0, 0, 0, 0, 0), null, 0.0);

        public static Reach box(ResourceKey<Level> dimension, AABB box) {
            return new Reach(dimension, box, null, 0.0);
        }

        /** The blocks from {@code from} to {@code to}, both included. */
        public static Reach blocks(ResourceKey<Level> dimension, BlockPos from, BlockPos to) {
            return box(dimension, AABB.encapsulatingFullBlocks(from, to));
        }

        /** A ball of {@code radius} blocks around {@code centre}. */
        public static Reach sphere(ResourceKey<Level> dimension, Vec3 centre, double radius) {
            return new Reach(dimension, new AABB(centre.x - radius, centre.y - radius, centre.z - radius,
                    centre.x + radius, centre.y + radius, centre.z + radius), centre, radius);
        }

        /** Whether the block's centre lies inside, in the right dimension. */
        public boolean covers(Level level, BlockPos pos) {
            if (dimension != null && !dimension.equals(level.dimension())) return false;
            Vec3 at = Vec3.atCenterOf(pos);
            return box.contains(at) && (centre == null || at.distanceToSqr(centre) <= radius * radius);
        }
    }

    /** Who posted this modifier; the world unless it says. */
    default Source source() {
        return Source.WORLD;
    }

    /** Where this modifier may change readings; everywhere unless it says. */
    default Reach reach() {
        return Reach.EVERYWHERE;
    }

    /** A modifier with a source and a reach around a plain modifier; it leaves readings outside its reach alone. */
    static EnvironmentModifier of(Source source, Reach reach, EnvironmentModifier modifier) {
        return new EnvironmentModifier() {
            @Override
            public Reading modify(Level level, BlockPos pos, Reading base) {
                return reach.covers(level, pos) ? modifier.modify(level, pos, base) : base;
            }

            @Override
            public Source source() {
                return source;
            }

            @Override
            public Reach reach() {
                return reach;
            }
        };
    }

    /** Whether any registered modifier reaches the position. */
    static boolean reaches(Level level, BlockPos pos) {
        for (EnvironmentModifier modifier : Holder.ALL) {
            if (modifier.reach().covers(level, pos)) return true;
        }
        return false;
    }

    /** Registers a modifier. */
    static void register(EnvironmentModifier modifier) {
        // Duplicates are kept, so registering the same modifier twice makes it run twice; each
        // remove call drops only the first match.
        Holder.ALL.add(modifier);
    }

    /** Removes a modifier previously handed to {@link #register}. */
    static void unregister(EnvironmentModifier modifier) {
        Holder.ALL.remove(modifier);
    }

    /** All registered modifiers, in registration order, as a read-only view. */
    static List<EnvironmentModifier> all() {
        // The view tracks later registrations, and iterating it sees a snapshot of the list at
        // that moment.
        return Collections.unmodifiableList(Holder.ALL);
    }

    /** Holds the registration list. */
    final class Holder {
        /**
         * Copy-on-write lets callers iterate while others register or unregister, with no lock and
         * no ConcurrentModificationException; each add copies the array.
         */
        private static final List<EnvironmentModifier> ALL = new CopyOnWriteArrayList<>();

        private Holder() {}
    }
}
