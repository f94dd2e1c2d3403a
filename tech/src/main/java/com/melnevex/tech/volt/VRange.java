/*
 * Describes a numeric range by three doubles and computes its length and items on demand, without
 * storing the items.
 */
package com.melnevex.tech.volt;

/**
 * A lazy numeric range: start, start + step, ... up to but not including end. Equal when start,
 * end and step are equal.
 */
public record VRange(double start, double end, double step) {

    public int size() {
        if (step == 0 || Double.isNaN(start) || Double.isNaN(end) || Double.isNaN(step)) {
            return 0;
        }
        // Counts the steps, rounded up. Start 0, end 10, step 3 gives ceil(3.33) = 4 items: 0, 3,
        // 6, 9. A step pointing away from end gives a negative count.
        double n = Math.ceil((end - start) / step);
        // The test is negated so a NaN count, such as from infinite bounds, also yields 0.
        if (!(n > 0)) {
            return 0;
        }
        return n >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
    }

    public double get(int i) {
        return start + i * step;
    }

    @Override
    public String toString() {
        return "range(" + Values.number(start) + ", " + Values.number(end)
                + (step == 1 ? "" : ", " + Values.number(step)) + ")";
    }
}
