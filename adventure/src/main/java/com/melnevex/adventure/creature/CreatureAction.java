package com.melnevex.adventure.creature;

/**
 * An action a creature can be in. Looked up by ordinal, so append, never
 * insert or reorder.
 */
public enum CreatureAction {
    /**
     * The ordinal is the lookup key, so NONE must stay first as the fallback and new actions go at
     * the end.
     */
    NONE,
    REST,
    UPRIGHT,
    DIG,
    HIDE,
    GRAZE;

    /**
     * Cached once because values() makes a new array on every call.
     */
    private static final CreatureAction[] VALUES = values();

    /** Unknown ordinals fall back to {@link #NONE}. */
    public static CreatureAction of(int ordinal) {
        // Negative or out-of-range ordinals, such as one saved by a newer build, map to NONE
        // instead of throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
    }
}
