package com.melnevex.tech.machine;

/**
 * Pure arithmetic of the forming cycle: batch limits, output room and one tick's progress.
 */
public final class FormingCycle {
    private FormingCycle() {
    }

    /**
     * The most batches a single completed cycle may produce.
     */
    public static final int BATCH = 8;

    public static int batches(int inputBatches, int roomBatches) {
        return Math.max(0, Math.min(BATCH, Math.min(inputBatches, roomBatches)));
    }

    /**
     * How many batches still fit in the output slot; none if it holds a different item.
     */
    public static int roomBatches(int present, int produced, int capacity, boolean sameItem) {
        if (present > 0 && !sameItem || produced <= 0) return 0;
        return Math.max(0, (capacity - present) / produced);
    }

    /**
     * State after one production tick.
     */
    public record Step(int progress, int fuelRemaining, boolean completed, boolean running) {
    }

    /**
     * Progress that reaches the duration wraps to 0 and reports completed in the same step; fuel
     * drops by one on every running step.
     */
    public static Step advance(int progress, int duration, int fuelRemaining, boolean canProcess) {
        if (!canProcess || fuelRemaining <= 0) {
            return new Step(progress, fuelRemaining, false, false);
        }

        int next = progress + 1;
        boolean complete = next >= duration;
        return new Step(complete ? 0 : next, fuelRemaining - 1, complete, true);
    }

    /**
     * Whether at least one more batch fits in the output slot.
     */
    public static boolean hasOutputRoom(int present, int produced, int capacity, boolean sameItem) {
        // Written as present <= capacity - produced so that present + produced is never formed.
        return (present == 0 || sameItem) && produced > 0 && present <= capacity - produced;
    }
}
