package com.melnevex.core.client.condition;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the strip's chips go: how many fit in a row between the right edge and the centred boss
 * bar's half-width, and where each row's slots sit. Pure functions of their inputs, so the layout
 * is testable without a runtime.
 */
public final class ConditionStripLayout {

	/** Rows whose chips would reach this y are left to other HUD elements. */
	public static final int RESERVED_FROM_Y = 66;
	/** visual cap; the rule is the budget below, this only reads well. */
	public static final int MAX_PER_ROW = 8;
	/** Half-width kept clear around the screen centre for the boss bar. */
	public static final int BOSS_HALF = 95;
	/** Margin from the right edge of the screen. */
	public static final int RIGHT = 2;

	private ConditionStripLayout() {
	}

	/** Chip geometry for the current timer mode. */
	public record Metrics(int chipW, int plate, int textH, float scale, int step, int chipH,
			int row1Y, int row2Y) {

		public static Metrics of(boolean timers, boolean large) {
			// With timers off the chip is only its plate, so rows sit closer with no text line.
			if (!timers) {
				return new Metrics(22, 22, 0, 1f, 24, 22, 2, 27);
			}
			if (large) {
				// Large timers widen the chip to fit 1.5x text while shrinking the plate to 18.
				return new Metrics(36, 18, 12, 1.5f, 38, 31, 2, 34);
			}
			return new Metrics(22, 22, 8, 1f, 24, 31, 2, 34);
		}

		/** The icon is sized off the plate, not the chip. */
		public int iconSize() {
			return plate - 4;
		}
	}

	/** A chip draws at {@code (x, y)}; a negative index is the overflow "+N" mark. */
	public record Slot(int x, int y, int index, int hidden) {
		public boolean overflow() {
			return index < 0;
		}
	}

	/** How many chips fit on one row on this GUI width: at least 1, at most {@link #MAX_PER_ROW}. */
	public static int perRow(int guiWidth, Metrics m) {
		// Room runs from the boss bar's right edge to the margin: at width 480, 480 - 2 - (240 +
		// 95) = 143, so 5 chips at a 24 step.
		int room = guiWidth - RIGHT - (guiWidth / 2 + BOSS_HALF);
		// The clamp keeps at least one chip even when the screen leaves no room past the boss bar.
		return Math.clamp(room / m.step(), 1, MAX_PER_ROW);
	}

	/**
	 * The slots for one row, filled to its fit and ending in a "+N" mark when it overflows. Index 0
	 * is the rightmost chip, so the overflow always lands where the strip ran out of room.
	 */
	public static List<Slot> row(int guiWidth, int count, int y, Metrics m) {
		List<Slot> out = new ArrayList<>();
		if (count <= 0) {
			return out;
		}
		int fit = perRow(guiWidth, m);
		boolean overflow = count > fit;
		// On overflow the last fitting slot goes to the "+N" mark, so 10 chips in a fit of 5 show
		// 4 and "+6".
		int shown = overflow ? fit - 1 : count;
		for (int i = 0; i < shown; i++) {
			out.add(new Slot(x(guiWidth, i, m), y, i, 0));
		}
		if (overflow) {
			out.add(new Slot(x(guiWidth, shown, m), y, -1, count - shown));
		}
		return out;
	}

	private static int x(int guiWidth, int i, Metrics m) {
		return guiWidth - RIGHT - m.chipW() - i * m.step();
	}
}
