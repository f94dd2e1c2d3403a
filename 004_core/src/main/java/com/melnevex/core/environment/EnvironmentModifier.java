package com.melnevex.core.environment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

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
