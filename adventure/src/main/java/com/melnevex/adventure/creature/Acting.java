package com.melnevex.adventure.creature;

import java.util.Set;

/**
 * Creatures whose state is one of a fixed set of named actions.
 */
public interface Acting {

    /** The current action. */
    CreatureAction action();

    /**
     * Every action the creature can be in. Defaults to none.
     */
    default Set<CreatureAction> actions() {
        // An empty set means the creature names no actions.
        return Set.of();
    }
}
