package com.melnevex.environment.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.client.dev.PlumbPreviewScreen;
import com.melnevex.environment.plumb.Plumb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The plumb: the player's depth or altitude drawn as a vertical line along the right edge,
 * with bands, tick marks and notches for their guards. Hidden along with the HUD.
 *
 * <p>It fades in while {@link Plumb#visible} says it should be shown and fades out
 * otherwise, sliding in from the right edge as it appears.
 */
public final class PlumbHud {

	static final int EDGE = 14;

	static final int SUNLIT     = 0xFF3D8EB0;
	static final int TWILIGHT   = 0xFF234A7E;
	static final int MIDNIGHT   = 0xFF101830;
	static final int LOWLAND    = 0xFF6E8F3E;
	static final int MONTANE    = 0xFF41683F;
	static final int ALPINE     = 0xFFC9D2DA;
	static final int BELOW_SEA  = 0xFF5A4533;
	static final int EARTH      = 0xFF6B4F36;
	static final int WAVE       = 0xFF5FB8FF;
	static final int BOB        = 0xFFFFB319;
	static final int COLD       = 0xFF8FD3FF;
	static final int HOT        = 0xFFFF6B2C;

	/** Ramp speed (1/s) for the appear/fade. */
	private static final float RAMP = 4.0F;

	/** Speed (1/s) at which the bob follows its target depth. */
	private static final float BOB_SPEED = 1.5F;

	private float shown;
	/** The bob's eased depth fraction; {@link Float#NaN} until it is first placed, so it
	 * appears at the current depth instead of gliding in. */
	private float bob = Float.NaN;
	private long lastNanos;

	void render(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Taken on every frame, even when nothing is drawn, so the next visible frame gets a real
		// frame gap rather than the whole time spent hidden.
		float dt = frameSeconds();
		// Checked before the reading is fetched, so the plumb is reset whenever the HUD is hidden
		// or the preview screen is up, and it reappears from nothing instead of resuming mid-fade.
		if (player == null || mc.gui.hud.isHidden() || mc.gui.screen() instanceof PlumbPreviewScreen) {
			shown = 0f;
			bob = Float.NaN;
			return;
		}

		Reading r = player.getExistingData(EnvironmentContent.READING).orElse(null);
		// Without a reading, the fade and bob keep their current values, so the plumb picks up
		// where it left off once data arrives.
		if (r == null) return;
		Tolerance tolerance = Tolerance.of(player, Tolerance.HUMAN);
		Set<Instrument> held = Instrument.held(player);

		boolean visible = Plumb.visible(r, Plumb.fit(r, tolerance), held);
		shown = Ui.approach(shown, visible ? 1f : 0f, RAMP, dt);
		// Below one percent the plumb is treated as gone; clearing the bob makes it snap to the
		// current depth when it next appears.
		if (shown < 0.01f) {
			bob = Float.NaN;
			return;
		}

		Plumb.Layout layout = Plumb.layout(r, tolerance);
		// Ease the bob toward its depth.
		float target = (float) layout.fraction(layout.you());
		// Only the first placement snaps; after that, the bob follows its target at BOB_SPEED so
		// depth changes glide.
		bob = Float.isNaN(bob) ? target : Ui.approach(bob, target, BOB_SPEED, dt);
		// Slide in from the right edge while appearing.
		int slide = Math.round((1f - Ui.easeOutCubic(shown)) * 48f);
		draw(g, mc.font, r, tolerance, held, layout, g.guiWidth() + slide, g.guiHeight(), bob);
	}

	/**
	 * Paint one plumb with its right edge at `width`, fitted to `height`. Public so preview
	 * screens draw through the same renderer. A {@link Float#NaN} `bobFraction` places the
	 * bob at the layout's computed `you` depth instead of an eased value.
	 */
	public static void draw(GuiGraphicsExtractor g, Font font, Reading r, Tolerance tolerance,
			Set<Instrument> held, Plumb.Layout layout, int width, int height, float bobFraction) {
		// lineSpan returns the top and bottom of the line for this height; every fraction below
		// maps 0 to top and 1 to bottom.
		int[] bounds = Plumb.lineSpan(height);
		int top = bounds[0];
		int bottom = bounds[1];
		int span = bottom - top;
		int line = width - EDGE;

		// The eye above the line shows how well the reading fits the tolerance.
		Tolerance.Fit fit = Plumb.fit(r, tolerance);
		Ui.plate(g, line - 8, top - 16, 17, 11, 0xFF231F1B, true);
		UiEye.draw(g, line - 5, top - 16 + 2, 1, mood(fit), 0xFF231F1B, 7);

		// The band column, left of the line.
		g.fill(line - 7, top - 1, line - 1, bottom + 1, 0xFF0E0C0A);
		for (Plumb.Band band : layout.bands()) {
			int y0 = top + (int) Math.round(layout.fraction(band.from()) * span);
			int y1 = top + (int) Math.round(layout.fraction(band.to()) * span);
			// min and max allow a band's from and to to come in either order, so the fill always
			// has a non-negative height.
			g.fill(line - 6, Math.min(y0, y1), line - 2, Math.max(y0, y1), color(band.kind()));
		}

		// The guard column, right of the line.
		g.fill(line + 1, top - 1, line + 5, bottom + 1, 0xFF0E0C0A);
		for (Plumb.Guard guard : layout.guards()) {
			int y0 = top + (int) Math.round(layout.fraction(guard.from()) * span);
			int y1 = top + (int) Math.round(layout.fraction(guard.to()) * span);
			int a = Math.min(y0, y1);
			int b = Math.max(y0, y1);
			g.fill(line + 2, a, line + 4, b, guardColor(guard.fit()));
			// Guards outside the tolerance are hatched.
			if (guard.fit() == Tolerance.Fit.OUTSIDE) {
				Ui.hatch(g, line + 2, a, 2, b - a, 0xFF0E0C0A, 3);
			}
		}

		// The bob's position: the eased fraction, or the computed depth when none is given.
		float bobF = Float.isNaN(bobFraction) ? (float) layout.fraction(layout.you())
				: Math.clamp(bobFraction, 0f, 1f);
		int you = top + Math.round(bobF * span);
		// The thread: solid down to the bob, dotted below it.
		g.fill(line, top - 5, line + 1, you, 0xFFCDBFA5);
		// The dotted part starts 3 pixels below the bob so it does not touch the lead weight drawn
		// there.
		for (int y = you + 3; y < bottom; y += 2) g.fill(line, y, line + 1, y + 1, 0xFF5A5046);
		// Tick marks, labelled unless the label would crowd the bob or the previous label.
		int lastLabel = Integer.MIN_VALUE;
		for (double mark : layout.marks()) {
			int y = top + (int) Math.round(layout.fraction(mark) * span);
			g.fill(line - 10, y, line - 7, y + 1, 0xFFA0937D);
			// Eleven pixels keep a label clear of the depth plate around the bob, and nine keep it
			// clear of the last label. lastLabel starts at Integer.MIN_VALUE, so the first label
			// far from the bob is always drawn.
			if (Math.abs(y - you) >= 2 * 5 + 1 && Math.abs(y - lastLabel) >= 9) {
				String label = Units.mark(mark);
				g.text(font, label, line - 11 - font.width(label), y - 4, 0xFFA0937D, false);
				lastLabel = y;
			}
		}

		if (layout.mode() == Plumb.Mode.WATER) {
			wave(g, line, top - 1);
			// A floor that is not finite means there is none to show, so no ground is drawn.
			if (Double.isFinite(layout.floor())) {
				ground(g, line, top + (int) Math.round(layout.fraction(layout.floor()) * span));
			}
		} else {
			// In air, sea level is marked when it lies within the shown range.
			if (0D <= layout.top() && 0D >= layout.bottom()) {
				wave(g, line, top + (int) Math.round(layout.fraction(0D) * span));
			}
			if (Double.isFinite(layout.surface())) {
				ground(g, line, top + (int) Math.round(layout.fraction(layout.surface()) * span));
			}
		}

		// The lead weight at the bob, with the depth or altitude beside it.
		lead(g, line, you);
		String where = layout.mode() == Plumb.Mode.WATER
				? Units.metres(r.depthM())
				: Units.altitude(r.altitudeM());
		int w = font.width(where) + 6;
		int px = line - 11 - w;
		Ui.plate(g, px, you - 6, w, 12, 0xFF231F1B, true);
		g.fill(px + w, you, line - 3, you + 1, BOB);
		g.text(font, where, px + 3, you - 4, 0xFFF1E6D0, false);

		// Instrument readouts stacked below the line, anchored to the right.
		List<Readout> readouts = readouts(r, held);
		int y = bottom + 6;
		for (Readout readout : readouts) {
			// Eight extra pixels hold the trend arrow; readouts without a trend get no room for
			// one.
			int tw = font.width(readout.text()) + (readout.trend() != null ? 8 : 0);
			// Each plate's right edge sits 5 pixels inside width, so readouts line up on the right
			// however wide their text is.
			int x = width - 5 - tw - 6;
			Ui.plate(g, x, y, tw + 6, 12, 0xFF231F1B, true);
			int tx = x + 3;
			if (readout.trend() != null) {
				arrow(g, tx + 2, y + 6, readout.trend());
				tx += 8;
			}
			g.text(font, readout.text(), tx, y + 2, readout.color(), false);
			y += 14;
		}
	}

	/** One readout tile below the plumb. */
	record Readout(Component text, int color, Reading.Trend trend) {
	}

	/** The readouts the held instruments allow. */
	static List<Readout> readouts(Reading r, Set<Instrument> held) {
		List<Readout> out = new ArrayList<>();
		if (Plumb.showPressure(r, held)) {
			String p = r.underwater() ? Units.atmospheres(r.pressureAtm()) : Units.pressure(r.pressureKpa());
			out.add(new Readout(Component.literal(p), 0xFFF1E6D0, null));
		}
		if (Plumb.showTemperature(r, held)) {
			double c = r.temperatureC();
			out.add(new Readout(Component.literal(Units.celsius(c)),
					c < 0D ? COLD : c > 32D ? HOT : 0xFFF1E6D0, null));
		}
		if (Plumb.showForecast(held)) {
			out.add(new Readout(Component.translatable(
					"hud.melnevex_environment.trend." + r.trend().name().toLowerCase(Locale.ROOT)),
					0xFFCDBFA5, r.trend()));
		}
		return out;
	}

	static UiEye.Mood mood(Tolerance.Fit fit) {
		return switch (fit) {
			case AT_EASE -> UiEye.Mood.AWAKE;
			case STRAINED -> UiEye.Mood.WAITING;
			case OUTSIDE -> UiEye.Mood.BLOCKED;
		};
	}

	static int color(Plumb.Kind kind) {
		return switch (kind) {
			case SUNLIT -> SUNLIT;
			case TWILIGHT -> TWILIGHT;
			case MIDNIGHT -> MIDNIGHT;
			case LOWLAND -> LOWLAND;
			case MONTANE -> MONTANE;
			case ALPINE -> ALPINE;
			case BELOW_SEA -> BELOW_SEA;
		};
	}

	static int guardColor(Tolerance.Fit fit) {
		return switch (fit) {
			case AT_EASE -> 0xFF9BE34A;
			case STRAINED -> BOB;
			case OUTSIDE -> 0xFFFF4D4D;
		};
	}

	/** A zigzag line marking the water surface. */
	private static void wave(GuiGraphicsExtractor g, int line, int y) {
		for (int i = 0; i < 14; i++) {
			int x = line - 8 + i;
			// The wave goes up for two pixels and down for two: i / 2 pairs the columns, and % 2
			// switches between the pairs.
			int up = (i / 2) % 2;
			g.fill(x, y - 1 + up, x + 1, y + up, WAVE);
		}
	}

	/** The ground: earth with a dark edge and hatching. */
	private static void ground(GuiGraphicsExtractor g, int line, int y) {
		g.fill(line - 9, y, line + 7, y + 4, 0xFF0E0C0A);
		g.fill(line - 8, y + 1, line + 6, y + 3, EARTH);
		Ui.hatch(g, line - 8, y + 1, 14, 2, 0xFF0E0C0A, 3);
	}

	/** The lead weight: a dark diamond with a lighter fill, brighter in its upper half. */
	private static void lead(GuiGraphicsExtractor g, int line, int y) {
		// The half-widths by row, from the top tip through the widest middle to the bottom tip:
		// seven rows centred on y.
		int[] half = {0, 1, 2, 3, 2, 1, 0};
		for (int i = 0; i < half.length; i++) {
			int yy = y - 3 + i;
			g.fill(line - half[i] - 1, yy, line + half[i] + 2, yy + 1, 0xFF0E0C0A);
		}
		for (int i = 1; i < half.length - 1; i++) {
			int yy = y - 3 + i;
			int h = half[i] - 1;
			// The fill is one pixel narrower than the outline on each side; rows above the middle
			// take the lighter tint.
			if (h >= 0) g.fill(line - h, yy, line + h + 1, yy + 1, i < 3 ? 0xFFFFE0A0 : BOB);
		}
	}

	private static void arrow(GuiGraphicsExtractor g, int cx, int cy, Reading.Trend trend) {
		int c = BOB;
		switch (trend) {
			case FALLING -> {
				g.fill(cx - 2, cy - 2, cx + 3, cy - 1, c);
				g.fill(cx - 1, cy - 1, cx + 2, cy, c);
				g.fill(cx, cy, cx + 1, cy + 1, c);
			}
			case RISING -> {
				g.fill(cx, cy - 2, cx + 1, cy - 1, c);
				g.fill(cx - 1, cy - 1, cx + 2, cy, c);
				g.fill(cx - 2, cy, cx + 3, cy + 1, c);
			}
			case STEADY -> g.fill(cx - 2, cy - 1, cx + 3, cy, c);
		}
	}

	private float frameSeconds() {
		long now = System.nanoTime();
		// Seconds since the last frame: zero on the first frame, capped at a quarter second.
		float dt = lastNanos == 0 ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
		lastNanos = now;
		return dt;
	}

}
