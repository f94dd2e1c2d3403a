/*
 * Models a machine's internal energy buffer and works out which ticks it can pay for. tick is the
 * reference step. run and ticksForPaid cover many ticks at once by splitting into cases by how
 * supply compares to demand and to capacity, and they fall back to single ticks where the cap
 * could clip partway through. Every change is reported to the ledger as three amounts: the energy
 * that went into the store, the energy paid out, and the supply offered.
 */
package com.melnevex.tech.sim;

/**
 * A machine's energy store in milliwatt-ticks (20 to the millijoule). Each tick the cable supply
 * goes in first, capped at the capacity, and then the tick's demand is paid from the store if it
 * holds enough; an unpaid tick takes nothing. {@link #run} does many ticks at once with the same
 * result as ticking them one by one.
 */
final class PoweredStore {
    private final long capacityWt;
    private long storedWt;

    PoweredStore(long capacityMillijoules) {
        // A negative capacity counts as 0; 5 mJ gives a capacity of 100 milliwatt-ticks.
        this.capacityWt = Math.max(0L, capacityMillijoules) * 20L;
    }

    long storedWt() {
        return storedWt;
    }

    void setStoredWt(long wt) {
        storedWt = Math.clamp(wt, 0L, capacityWt);
    }

    long storedMillijoules() {
        // Rounds down: 39 milliwatt-ticks reads as 1 millijoule.
        return storedWt / 20L;
    }

    long capacityWt() {
        return capacityWt;
    }

    boolean isFull() {
        return storedWt >= capacityWt;
    }

    /** One tick: take in {@code supply}, then pay {@code demand}; returns whether it was paid. */
    boolean tick(long supply, long demand, Ledger ledger) {
        long in = Math.max(0L, supply);
        long before = storedWt;
        storedWt = Math.min(capacityWt, storedWt + in);
        // Supply that the cap cuts off is still booked as offered, but not as stored.
        ledger.energy(storedWt - before, 0, in);
        if (demand <= 0) {
            return true;
        }
        if (storedWt < demand) {
            // An unpaid tick keeps the supply it has just taken in.
            return false;
        }
        storedWt -= demand;
        ledger.energy(0, demand, 0);
        return true;
    }

    /** {@code n} ticks of {@link #tick}; returns how many were paid. */
    long run(long n, long supply, long demand, Ledger ledger) {
        if (n <= 0) {
            return 0;
        }
        long in = Math.max(0L, supply);
        long s0 = storedWt;
        if (demand <= 0) {
            // Saturating arithmetic keeps a huge n from wrapping the store negative before the cap
            // applies.
            storedWt = in == 0 ? storedWt : Math.min(capacityWt, saturatedAdd(storedWt, saturatedMul(in, n)));
            ledger.energy(storedWt - s0, 0, in * n);
            return n;
        }
        if (demand > capacityWt) {
            // The store can never hold a tick's demand: it only fills.
            storedWt = Math.min(capacityWt, saturatedAdd(storedWt, saturatedMul(in, n)));
            ledger.energy(storedWt - s0, 0, in * n);
            return 0;
        }
        if (in >= demand) {
            long g = in - demand;
            // uncapped counts the ticks before the cap first clips the add. Example: capacity 100,
            // stored 50, supply 10, demand 4. The store grows by 6 a tick, ceilDiv(40, 6) = 7
            // ticks stay under the cap and end at 92, and from the eighth tick on it sits at 96,
            // which is capacity minus demand.
            long uncapped = storedWt + in >= capacityWt ? 0 : g == 0 ? Long.MAX_VALUE
                    : Math.ceilDiv(capacityWt - in - storedWt, g);
            storedWt = n <= uncapped ? storedWt + n * g : capacityWt - demand;
            // What went into the store is the net change plus everything paid out.
            ledger.energy(storedWt - s0 + n * demand, n * demand, in * n);
            return n;
        }
        long paid = 0;
        // A first tick that the cap clips is run singly; after it the store only falls or stays
        // below the demand, where the cap cannot clip.
        if (storedWt + in > capacityWt) {
            if (tick(in, demand, ledger)) {
                paid++;
            }
            if (--n <= 0) {
                return paid;
            }
        }
        if (capacityWt < 2 * demand) {
            // A store this small can be clipped while it refills; tick it through.
            for (long i = 0; i < n; i++) {
                if (tick(in, demand, ledger)) {
                    paid++;
                }
            }
            return paid;
        }
        s0 = storedWt;
        long deficit = demand - in;
        // Each paid tick lowers the store by the deficit. From 10, with supply 2 and demand 5, the
        // ticks leave 7, 4 and 1, so three are paid straight from the store.
        long first = Math.min(n, storedWt / deficit);
        long s1 = storedWt - first * deficit;
        long m = n - first;
        long total = s1 + m * in;
        long later = total / demand;
        storedWt = total - later * demand;
        paid += first + later;
        long drawn = (first + later) * demand;
        ledger.energy(storedWt - s0 + drawn, drawn, in * n);
        return paid;
    }

    /**
     * How many ticks it takes, from now, for {@code want} ticks to be paid at this supply and
     * demand; {@link Long#MAX_VALUE} when that never happens.
     */
    long ticksForPaid(long want, long supply, long demand) {
        if (want <= 0) {
            return 0;
        }
        long in = Math.max(0L, supply);
        if (demand <= 0 || in >= demand) {
            return want;
        }
        if (demand > capacityWt) {
            return Long.MAX_VALUE;
        }
        long s = storedWt;
        long start = 0;
        if (s + in > capacityWt) {
            // The clipped first tick is always paid: the full store holds a tick's demand.
            want--;
            start = 1;
            s = capacityWt - demand;
            if (want == 0) {
                return 1;
            }
        }
        if (capacityWt < 2 * demand) {
            // A store this small can be clipped while it refills; tick it through as run does.
            long t = start;
            while (want > 0) {
                // With no supply and too little stored, no further tick can ever be paid.
                if (in == 0 && s < demand) {
                    return Long.MAX_VALUE;
                }
                s = Math.min(capacityWt, s + in);
                t++;
                if (s >= demand) {
                    s -= demand;
                    want--;
                }
            }
            return t;
        }
        long deficit = demand - in;
        long first = s / deficit;
        if (want <= first) {
            return start + want;
        }
        if (in == 0) {
            return Long.MAX_VALUE;
        }
        long rest = want - first;
        long s1 = s - first * deficit;
        long need = saturatedMul(rest, demand);
        if (need == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        // Example: stored 10, supply 2, demand 5, want 5. Three ticks are paid from the store,
        // leaving 1. The other two need 10, and ceilDiv(9, 2) = 5 more ticks gives 8 in all;
        // ticking it through shows payments at ticks 5 and 8.
        long m = Math.ceilDiv(need - s1, in);
        return saturatedAdd(start + first, m);
    }

    private static long saturatedMul(long a, long b) {
        long high = Math.multiplyHigh(a, b);
        long low = a * b;
        // Callers pass non-negative factors. The product fits only when the high word is 0 and the
        // low word is not negative; otherwise it saturates at MAX_VALUE.
        return (high == 0 && low >= 0) ? low : Long.MAX_VALUE;
    }

    private static long saturatedAdd(long a, long b) {
        long r = a + b;
        // An overflow shows as a result whose sign differs from both operands, and in that case
        // the sum saturates at MAX_VALUE.
        return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
    }
}
