package com.melnevex.tech.travel.lift;

import java.util.Locale;

/**
 * The kinds of car a lift head can hang.
 */
public enum LiftKind {
    /**
     * Arguments: hand-driven, car weight in kg, radius, riders, slots.
     */
    PLATFORM(true, 40, 0, 1, 0),
    CAGE(false, 400, 1, 9, 0),
    /**
     * The skip carries no floor and is lower than the rider cars.
     */
    SKIP(false, 150, 0, 0, 18),
    /** A water-ballasted car of a balance head; it hangs only there. */
    BALANCE(false, 60, 0, 1, 0),
    /** A diving bell, let down on a hand-driven head. */
    BELL(true, 150, 0, 1, 0);

    public static final double FLOOR = 0.1875;
    public static final double RIDER_HEIGHT = 2.1875;
    public static final double SKIP_HEIGHT = 1.25;

    public final boolean hands;
    /** The car's own weight in kilograms. */
    public final double kg;
    public final int radius;
    public final int riders;
    public final int slots;

    LiftKind(boolean hands, double kg, int radius, int riders, int slots) {
        this.hands = hands;
        this.kg = kg;
        this.radius = radius;
        this.riders = riders;
        this.slots = slots;
    }

    /**
     * Whether this kind of car hangs from a head: a balance head takes only balance cars; other
     * heads take the kinds their drive suits, hand-driven or powered.
     */
    public boolean hangsFrom(boolean handsHead, boolean balanceHead) {
        if (balanceHead || this == BALANCE) {
            return balanceHead && this == BALANCE;
        }
        return hands == handsHead;
    }

    public int width() {
        return 2 * radius + 1;
    }

    /** The clear height a hung car needs. */
    public double height() {
        // Rider cars need a player's height plus the floor: 2 + 0.1875.
        return this == SKIP ? SKIP_HEIGHT : RIDER_HEIGHT;
    }

    public double floor() {
        return this == SKIP ? 0 : FLOOR;
    }

    /** The height of the car's collision box. */
    public double collisionHeight() {
        return this == SKIP ? 1 : FLOOR;
    }

    public String id() {
        return "lift_" + name().toLowerCase(Locale.ROOT);
    }

    public static LiftKind of(int ordinal) {
        // Clamps bad ordinals to the first or last kind, so stored values that are out of range
        // still load.
        return values()[Math.clamp(ordinal, 0, values().length - 1)];
    }
}
