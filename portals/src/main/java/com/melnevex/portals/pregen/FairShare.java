package com.melnevex.portals.pregen;

/**
 * Divides a chunk budget between independent consumers so that none can take all of it.
 *
 * <p>Pure and allocation-light: no server, no tickets, no state. Each consumer receives at most
 * what it asked for, and budget one consumer cannot use flows to the others.
 */
public final class FairShare {
    private FairShare() {}

    /**
     * Splits {@code slots} across the consumers.
     *
     * @param wants outstanding demand for each consumer.
     * @return an allocation parallel to {@code wants}: {@code out[i] <= wants[i]}, and the total
     *         assigned is {@code min(slots, sum of positive wants)}. When the budget cannot be
     *         divided evenly, the leftover single slots go to the lowest indices first.
     */
    public static int[] split(int slots, int[] wants) {
        final int n = wants.length;
        final int[] got = new int[n];
        // A negative budget is treated as zero, so every allocation is zero.
        int left = Math.max(0, slots);

        boolean[] full = new boolean[n];
        int open = 0;
        // Consumers with zero or negative demand start full and never get a slot.
        for (int i = 0; i < n; i++) if (wants[i] <= 0) { full[i] = true; } else { open++; }
        while (left > 0 && open > 0) {
            // Give every open consumer an equal share, capped at its remaining demand; what a
            // capped consumer leaves goes round again.
            int share = left / open;
            // Once left is smaller than open, even division gives zero each, so one slot per
            // consumer is handed out by index order; e.g. 2 slots over 3 open consumers give
            // 1,1,0.
            if (share == 0) {
                // Not enough left to divide further — hand it out one slot at a time, then stop.
                for (int i = 0; i < n && left > 0; i++) {
                    if (full[i]) continue;
                    got[i]++;
                    left--;
                    if (got[i] >= wants[i]) { full[i] = true; open--; }
                }
                break;
            }
            for (int i = 0; i < n; i++) {
                if (full[i]) continue;
                // Capped at the remaining demand; whatever is unused stays in left for the next
                // round. E.g. 10 slots, wants {2,9}: the first round gives 5 and 2, leaving 3,
                // which all go to the second consumer.
                int take = Math.min(share, wants[i] - got[i]);
                got[i] += take;
                left -= take;
                if (got[i] >= wants[i]) { full[i] = true; open--; }
            }
        }
        return got;
    }
}
