package com.melnevex.tech.logistics;

/**
 * A block on a tank grid: it is fed power, holds a slice of the group's buffer and shows
 * the group's online state.
 */
public interface TankMember {
    /** Milliwatts supplied to this member this tick. */
    long takeSupply();

    /** Shows the group's online state on this member. */
    void showOnline(boolean online);

    /**
     * Space this member adds to the group total.
     */
    int capacity();

    int used();

    /** The power held in this member's slice of the grid buffer. */
    long charge();

    /**
     * Sets this member's slice; the group caps it at CHARGE_MJ_PER_BLOCK.
     */
    void charge(long millijoules);
}
