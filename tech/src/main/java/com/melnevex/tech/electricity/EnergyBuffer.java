/*
 * Tracks a bounded energy store whose input and output arrive in milliwatt-ticks. Input goes
 * through receivePower, output goes through consumePower, and settlePower nets the two for one
 * step. Both remainders stay within 0..19, and the capacity cap also covers the incoming
 * remainder. Callers that save and load the buffer restore it through setStoredMillijoules and
 * setRemainders.
 */
package com.melnevex.tech.electricity;

/**
 * A machine's local energy store. Whole millijoules are kept in {@link #storedMillijoules()};
 * power arrives and leaves in milliwatt-ticks (20 of them make a millijoule), so the parts of a
 * millijoule are carried in two remainders: energy received but not yet a whole millijoule, and
 * energy already taken from the store as a whole millijoule but not yet spent.
 */
public final class EnergyBuffer {
    /** Milliwatt-ticks in one millijoule. */
    public static final long TICKS_PER_MJ = 20L;

    private final long capacityMillijoules;
    private long storedMillijoules;
    /**
     * Milliwatt-ticks received but not yet rounded up into a whole millijoule; the value is always
     * 0..19.
     */
    private int incomingRemainder;
    /**
     * Milliwatt-ticks left over from a millijoule already subtracted from the store; the value is
     * always 0..19.
     */
    private int outgoingRemainder;

    public EnergyBuffer(long capacityMillijoules) {
        // A negative capacity becomes zero. A zero-capacity buffer is always full and never
        // receives anything.
        this.capacityMillijoules = Math.max(0L, capacityMillijoules);
    }

    public long storedMillijoules() {
        return storedMillijoules;
    }

    public long capacityMillijoules() {
        return capacityMillijoules;
    }

    public boolean isEmpty() {
        // Stray remainders also count as stored energy, so a buffer with zero whole millijoules
        // but some change is not empty.
        return storedMillijoules <= 0 && incomingRemainder <= 0 && outgoingRemainder <= 0;
    }

    public boolean isFull() {
        return storedMillijoules >= capacityMillijoules;
    }

    public void setStoredMillijoules(long millijoules) {
        storedMillijoules = Math.clamp(millijoules, 0L, capacityMillijoules);
        // A full store drops any received fraction, so stored energy plus remainder never goes
        // past capacity. The outgoing change is left untouched.
        if (storedMillijoules >= capacityMillijoules) {
            incomingRemainder = 0;
        }
    }

    public int incomingRemainder() {
        return incomingRemainder;
    }

    public int outgoingRemainder() {
        return outgoingRemainder;
    }

    public void setRemainders(int incoming, int outgoing) {
        // Each remainder is clamped to 0..19, below one millijoule.
        incomingRemainder = (int) Math.clamp(incoming, 0L, TICKS_PER_MJ - 1);
        outgoingRemainder = (int) Math.clamp(outgoing, 0L, TICKS_PER_MJ - 1);
    }

    /** Stores {@code milliwatts} for {@code ticks}; what does not fit is lost. Returns the milliwatt-ticks kept. */
    public long receivePower(long milliwatts, int ticks) {
        if (milliwatts <= 0 || ticks <= 0 || isFull()) {
            return 0L;
        }
        // Room is counted in milliwatt-ticks, less the fraction already waiting, so the fraction
        // can never push the store past capacity.
        long room = (capacityMillijoules - storedMillijoules) * TICKS_PER_MJ - incomingRemainder;
        long kept = Math.min(room, milliwatts * ticks);
        // Carries the old fraction into the new input. For example, remainder 15 plus 30 kept
        // gives 45, which stores 2 mJ and leaves 5.
        long total = incomingRemainder + kept;
        storedMillijoules += total / TICKS_PER_MJ;
        incomingRemainder = (int) (total % TICKS_PER_MJ);
        if (storedMillijoules >= capacityMillijoules) {
            storedMillijoules = capacityMillijoules;
            incomingRemainder = 0;
        }
        return kept;
    }

    /**
     * Takes {@code milliwatts} for {@code ticks} from the store, all or nothing. Returns whether it
     * was paid.
     */
    public boolean consumePower(long milliwatts, int ticks) {
        if (milliwatts <= 0 || ticks <= 0) {
            // Drawing nothing, or for no time, always succeeds and changes nothing.
            return true;
        }
        long need = milliwatts * ticks;
        // Counts everything spendable, including both fractions. The check runs before any change,
        // so a refusal leaves the buffer untouched.
        long available = storedMillijoules * TICKS_PER_MJ + incomingRemainder + outgoingRemainder;
        if (available < need) {
            return false;
        }
        // Spend the change already taken out first, then the part-millijoule received, then
        // whole millijoules; the unspent part of the last one is kept as change.
        long fromChange = Math.min(need, outgoingRemainder);
        outgoingRemainder -= (int) fromChange;
        need -= fromChange;
        long fromIncoming = Math.min(need, incomingRemainder);
        incomingRemainder -= (int) fromIncoming;
        need -= fromIncoming;
        if (need > 0) {
            // Rounds up to whole millijoules and keeps the unspent part as change. For example,
            // with change 3, incoming 5 and need 50, the need left is 42, which takes 3 mJ and
            // leaves change 18.
            long whole = (need + TICKS_PER_MJ - 1) / TICKS_PER_MJ;
            storedMillijoules -= whole;
            outgoingRemainder = (int) (whole * TICKS_PER_MJ - need);
        }
        return true;
    }

    /**
     * Runs {@code ticks} of {@code inMilliwatts} arriving while {@code outMilliwatts} is drawn: a
     * surplus is stored, a shortfall is paid from the store. Returns false, changing nothing, when
     * the store cannot cover the shortfall.
     */
    public boolean settlePower(long inMilliwatts, long outMilliwatts, int ticks) {
        // Negative inputs count as zero, so only the net flow matters.
        long net = Math.max(0L, inMilliwatts) - Math.max(0L, outMilliwatts);
        if (net >= 0) {
            // Any surplus that does not fit is dropped, and a surplus step still reports success.
            receivePower(net, ticks);
            return true;
        }
        // A shortfall is paid whole or not at all, through consumePower's all-or-nothing check.
        return consumePower(-net, ticks);
    }
}
