/*
 * Defines what a site asks of its power source. A windowed net pushes deliveries and learns of
 * changes through changed, changedAt and onEvent. A constant net answers supplyMilliwatts and
 * nextChange directly. type names the kind of net in a save, and write and read must mirror each
 * other.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How a site's machines get their power: either a wire net that delivers in windows on its own
 * schedule ({@link WireNet}), or a constant supply per node ({@link ConstantPowerNet}).
 */
public interface PowerNet {
    /** What node {@code key} is supplied at {@code tick}, milliwatts (constant nets). */
    long supplyMilliwatts(long key, long tick);

    /** The first tick after {@code tick} at which a supply changes; MAX_VALUE for never. */
    long nextChange(long tick);

    /** Sets the supply of one node (constant nets). */
    void setSupply(long key, long milliwatts);

    /** Whether supplies arrive as windowed deliveries. */
    boolean windowed();

    /** The type byte a saved site names this net by. */
    byte type();

    /** The site's make-up changed at {@code tick}. */
    void changed(Site site, long tick);

    /** Node {@code key} changed at {@code tick}. */
    void changedAt(Site site, long tick, long key);

    /** A power event of this net fell due at {@code tick}. */
    void onEvent(Site site, long tick);

    void write(DataOutput out) throws IOException;

    /**
     * read must consume exactly what write produced for the same net type.
     */
    void read(DataInput in) throws IOException;
}
