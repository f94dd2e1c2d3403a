/*
 * Keeps the last given number of values in a ring buffer, with negatives clamped to zero, and
 * reports the largest; unfilled slots count as zero.
 */
package com.melnevex.portals.space.free.fly;

public final class MaxHold {

	private final double[] values;
	private int at;

	public MaxHold(final int ticks) {
		this.values = new double[Math.max(1, ticks)];
	}

	public void push(final double value) {
		values[at] = Math.max(0, value);
		at = (at + 1) % values.length;
	}

	public double max() {
		double max = 0;
		for (final double v : values) max = Math.max(max, v);
		return max;
	}
}
