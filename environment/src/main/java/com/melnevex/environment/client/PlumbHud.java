package com.melnevex.environment.client;

import com.melnevex.core.client.ui.HudZones;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.units.UnitDisplay;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.environment.Units;
import com.melnevex.core.environment.WeatherInstruments;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.InstrumentForecast;
import com.melnevex.environment.body.BodyTraits;
import com.melnevex.environment.client.dev.PlumbPreviewScreen;
import com.melnevex.environment.dive.DiveReadout;
import com.melnevex.environment.dive.Diving;
import com.melnevex.environment.dive.GasMix;
import com.melnevex.environment.hazard.HazardReadouts;
import com.melnevex.environment.hazard.canary.Canary;
import com.melnevex.environment.hazard.canary.CanaryCageItem;
import com.melnevex.environment.hazard.lamp.Flame;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

import org.jspecify.annotations.Nullable;

/**
 * The plumb in the screen corner: a depth or altitude scale with the player's
 * bob on it, and instrument readouts stacked below. While shown it claims its
 * screen area through {@link HudZones#claim}, and it slides in and out with
 * eased motion.
 */
public final class PlumbHud {

	/** Distance of the plumb line from the right screen edge. */
	static final int EDGE = 14;

	/** Band colours, one per {@link Plumb.Kind}. */
	static final int SUNLIT = 0xFF3D8EB0;
	static final int TWILIGHT = 0xFF234A7E;
	static final int MIDNIGHT = 0xFF101830;
	static final int LOWLAND = 0xFF6E8F3E;
	static final int MONTANE = 0xFF41683F;
	static final int ALPINE = 0xFFC9D2DA;
	static final int BELOW_SEA = 0xFF5A4533;
	/** The ground mark and the waterline. */
	static final int EARTH = 0xFF6B4F36;
	static final int WAVE = 0xFF5FB8FF;
	static final int BOB = 0xFFFFB319;
	static final int COLD = 0xFF8FD3FF;      // low-temperature text
	static final int HOT = 0xFFFF6B2C;       // high-temperature text
	// Safety-lamp glyph: the flame, a cap above it, and a flare.
	static final int FLAME = 0xFFFFC54A;
	static final int CAP = 0xFFA9CCFF;
	static final int FLARE = 0xFF6FA8FF;
	/** The lamp glyph's gauze, also the dashed line below the bob. */
	static final int GAUZE = 0xFF5A5046;
	/** The canary glyph's body. */
	static final int BIRD = 0xFFF2D14A;
	/** The canary glyph's beak. */
	static final int BEAK = 0xFFE0892C;

	private float shown;
	/** The lead's smoothed position along the scale. */
	private float bob = Float.NaN;
	/** Time of the previous frame, for frame-rate-independent motion. */
	private long lastNanos;
	/** The forecast, refreshed on a coarse tick, not every frame. */
	private InstrumentForecast.@Nullable Report weather;
	private long weatherTick = Long.MIN_VALUE;
	private static final int WEATHER_EVERY = 10;

	/** The panel's {@link HudZones} id. */
	private static final Identifier ZONE =
			Identifier.fromNamespaceAndPath("melnevex_environment", "plumb");

	void render(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		float dt = frameSeconds();
		// Hidden HUD, no player or the preview screen open resets the slide and the bob, so the
		// next showing starts off screen and the bob lands on its target at once.
		if (player == null || mc.gui.hud.isHidden() || mc.gui.screen() instanceof PlumbPreviewScreen) {
			shown = 0f;
			bob = Float.NaN;
			return;
		}
		Reading r = player.getExistingData(EnvironmentContent.READING).orElse(null);
		if (r == null) return;
		Tolerance tolerance = Tolerance.of(player, Tolerance.HUMAN);
		Set<Instrument> held = Instrument.held(player);
		Plumb.Alert alert = Plumb.alert(ConditionData.get(player).stored());
		// A tank only shifts the tolerance while breathing from it underwater.
		DiveReadout dive = player.getExistingData(Diving.READOUT).orElse(null);
		// Flag 4 on the readout marks breathing from a tank; gas tolerance applies only
		// underwater.
		boolean onTank = dive != null && dive.has(4) && r.underwater();
		if (onTank) tolerance = Plumb.gasTolerance(tolerance, dive.gas());
		// Body traits reshape the tolerance band.
		BodyTraits traits = BodyTraits.of(player);
		// Gills count as breathless only underwater and off a tank; breathing tank gas overrides
		// them.
		tolerance = traits.band(tolerance, traits.breathless()
				|| traits.gills() && r.underwater() && !onTank);
		// Holding a tank keeps the panel up even when the reading alone would hide it.
		boolean visible = Plumb.visible(r, Plumb.fit(r, tolerance), held, alert)
				|| dive != null && dive.has(4);
		Canary.Mood canary = heldCanary(player);
		shown = Ui.approach(shown, visible ? 1f : 0f, 4f, dt);
		// Below one percent the panel counts as gone: nothing is drawn, no zone is claimed, and
		// the bob is reset so it will not slide from a stale spot.
		if (shown < 0.01f) {
			bob = Float.NaN;
			return;
		}
		Plumb.Layout layout = Plumb.layout(r, tolerance);
		float target = (float) layout.fraction(layout.you());
		// NaN means the bob has no position yet, so it takes the target directly instead of easing
		// in from an old place on a different scale.
		bob = Float.isNaN(bob) ? target : Ui.approach(bob, target, 1.5f, dt);
		// Fully shown gives 0 offset; at shown = 0.5 the ease-out cubic is 0.875, giving
		// round(0.125 * 48) = 6 pixels to the right.
		int slide = Math.round((1f - Ui.easeOutCubic(shown)) * 48f);
		// Reserve the panel's screen area.
		HudZones.claim(ZONE, g.guiWidth() + slide - 75, 66, g.guiWidth(), g.guiHeight());
		// The forecast is read every few ticks, and only while an instrument shows it.
		if (Plumb.showForecast(held) || Plumb.showWind(held)) {
			long now = player.level().getGameTime();
			// Re-reads when no forecast has been taken yet, when game time went backwards (a world
			// change or time reset), or after WEATHER_EVERY ticks; with 10, a read at tick 200
			// holds until tick 210.
			if (weatherTick == Long.MIN_VALUE || now < weatherTick || now - weatherTick >= WEATHER_EVERY) {
				weather = InstrumentForecast.read(player.level(), BlockPos.containing(player.getEyePosition()));
				weatherTick = now;
			}
		} else {
			// Clearing the tick as well forces a fresh read the moment a forecast or wind
			// instrument is held again.
			weather = null;
			weatherTick = Long.MIN_VALUE;
		}
		draw(g, mc.font, r, tolerance, held, layout, g.guiWidth() + slide, g.guiHeight(), bob, alert,
				weather, player.getYRot() + 180f, dive, player.level().getGameTime(), canary);
	}

	/**
	 * The mood of a canary cage in either hand, read from string 0 of its
	 * {@link CustomModelData}; a cage without it counts as singing. Null when no
	 * cage is held.
	 */
	static Canary.@Nullable Mood heldCanary(LocalPlayer player) {
		// The first hand holding a cage wins, so the main hand is checked before the off hand.
		for (InteractionHand hand : InteractionHand.values()) {
			ItemStack stack = player.getItemInHand(hand);
			if (stack.getItem() instanceof CanaryCageItem) {
				CustomModelData look = stack.get(DataComponents.CUSTOM_MODEL_DATA);
				String name = look == null ? null : look.getString(0);
				// A cage with no model string counts as singing.
				return name == null ? Canary.Mood.SINGING : Canary.Mood.of(name);
			}
		}
		return null;
	}

	/** Real seconds since the last frame, capped at a quarter second. */
	private float frameSeconds() {
		long now = System.nanoTime();
		// The first frame gets zero so nothing jumps; the cap stops a long pause from snapping
		// eased values straight to their targets. A 2 s stall counts as 0.25 s.
		float dt = lastNanos == 0L ? 0f : Math.min(0.25f, (now - lastNanos) / 1_000_000_000f);
		lastNanos = now;
		return dt;
	}

	/** Draws the plumb without an alert; shared by the HUD and the preview. */
	public static void draw(GuiGraphicsExtractor g, Font font, Reading r, Tolerance tolerance,
			Set<Instrument> held, Plumb.Layout layout, int right, int height, float bobFraction) {
		draw(g, font, r, tolerance, held, layout, right, height, bobFraction, null);
	}

	/** Draws the plumb with an optional alert plate below the scale. */
	public static void draw(GuiGraphicsExtractor g, Font font, Reading r, Tolerance tolerance,
			Set<Instrument> held, Plumb.Layout layout, int right, int height, float bobFraction,
			Plumb.@Nullable Alert alert) {
		draw(g, font, r, tolerance, held, layout, right, height, bobFraction, alert, null, 0d);
	}

	/**
	 * Draws the plumb with an optional forecast; {@code facing} is the camera
	 * bearing the wind arrow points against.
	 */
	public static void draw(GuiGraphicsExtractor g, Font font, Reading r, Tolerance tolerance,
			Set<Instrument> held, Plumb.Layout layout, int right, int height, float bobFraction,
			Plumb.@Nullable Alert alert, InstrumentForecast.@Nullable Report weather, double facing) {
		draw(g, font, r, tolerance, held, layout, right, height, bobFraction, alert, weather, facing,
				null, 0L);
	}

	/** Draws the plumb with an optional dive computer readout ({@link Diving#READOUT}). */
	public static void draw(GuiGraphicsExtractor g, Font font, Reading r, Tolerance tolerance,
			Set<Instrument> held, Plumb.Layout layout, int right, int height, float bobFraction,
			Plumb.@Nullable Alert alert, InstrumentForecast.@Nullable Report weather, double facing,
			@Nullable DiveReadout dive, long now) {
		draw(g, font, r, tolerance, held, layout, right, height, bobFraction, alert, weather,
				facing, dive, now, null);
	}

	/** Draws the plumb with an optional held canary's mood. */
	public static void draw(GuiGraphicsExtractor g, Font font, Reading r, Tolerance tolerance,
			Set<Instrument> held, Plumb.Layout layout, int right, int height, float bobFraction,
			Plumb.@Nullable Alert alert, InstrumentForecast.@Nullable Report weather, double facing,
			@Nullable DiveReadout dive, long now, Canary.@Nullable Mood canary) {
		// Line span is [top, bottom]; every scale fraction maps into it by top + fraction *
		// length.
		int[] span = Plumb.lineSpan(height);
		int top = span[0];
		int bottom = span[1];
		int length = bottom - top;
		int line = right - EDGE;
		Tolerance.Fit fit = Plumb.fit(r, tolerance);

		// The status eye on a plate above the scale.
		Ui.plate(g, line - 8, top - 16, 17, 11, 0xFF231F1B, true);
		UiEye.draw(g, line - 5, top - 16 + 2, 1, mood(fit, alert), 0xFF231F1B, 7);

		// The band column left of the line.
		g.fill(line - 7, top - 1, line - 1, bottom + 1, 0xFF0E0C0A);
		for (Plumb.Band band : layout.bands()) {
			int y0 = top + (int) Math.round(layout.fraction(band.from()) * length);
			int y1 = top + (int) Math.round(layout.fraction(band.to()) * length);
			// Min and max make the fill work whichever way a band's ends map on the scale.
			g.fill(line - 6, Math.min(y0, y1), line - 2, Math.max(y0, y1), color(band.kind()));
		}

		// The tolerance rail right of the line; ranges outside the tolerance are hatched.
		g.fill(line + 1, top - 1, line + 5, bottom + 1, 0xFF0E0C0A);
		for (Plumb.Guard guard : layout.guards()) {
			int y0 = top + (int) Math.round(layout.fraction(guard.from()) * length);
			int y1 = top + (int) Math.round(layout.fraction(guard.to()) * length);
			int a = Math.min(y0, y1);
			int b = Math.max(y0, y1);
			g.fill(line + 2, a, line + 4, b, guardColor(guard.fit()));
			if (guard.fit() == Tolerance.Fit.OUTSIDE) {
				// The hatching overlays the red fill, so ranges outside the tolerance stand out
				// from strained ones.
				Ui.hatch(g, line + 2, a, 2, b - a, 0xFF0E0C0A, 3);
			}
		}
		// The breathing gas's usable depth window, with end ticks where it stops on the scale.
		if (dive != null && dive.has(1) && Plumb.showDive(held)
				&& layout.mode() == Plumb.Mode.WATER) {
			GasMix.Window w = Plumb.gasWindow(r, dive.gas());
			// An empty or inverted window draws nothing.
			if (w.maxM() > w.minM()) {
				int y0 = top + (int) Math.round(layout.fraction(w.minM()) * length);
				int y1 = top + (int) Math.round(layout.fraction(w.maxM()) * length);
				g.fill(line + 6, y0, line + 8, y1 + 1, 0xFF0E0C0A);
				g.fill(line + 6, y0, line + 7, y1, 0xFF3FD8B0);
				// End ticks mark only limits that fall inside the scale; a window reaching the
				// surface or past the scale bottom has no tick at that end.
				if (w.maxM() < layout.bottom()) {
					g.fill(line + 5, y1, line + 9, y1 + 1, 0xFF3FD8B0);
				}
				if (w.minM() > 0.0) g.fill(line + 5, y0, line + 9, y0 + 1, 0xFF3FD8B0);
			}
		}
		// The depth below which only a hull keeps the diver safe.
		if (Double.isFinite(layout.hull())) {
			// Infinite hull depth means no hull-only limit, and no marker is drawn.
			int yh = top + (int) Math.round(layout.fraction(layout.hull()) * length);
			g.fill(line - 8, yh, line + 6, yh + 1, 0xFFFF4D4D);
		}

		// The line down to the bob, dashed below it. NaN means no smoothed position yet.
		float bobF = Float.isNaN(bobFraction) ? (float) layout.fraction(layout.you())
				: Math.clamp(bobFraction, 0f, 1f);
		int you = top + Math.round(bobF * length);
		g.fill(line, top - 5, line + 1, you, 0xFFCDBFA5);
		for (int y = you + 3; y < bottom; y += 2) {
			g.fill(line, y, line + 1, y + 1, GAUZE);
		}

		// Graduations; labels are skipped near the bob and near the previous label.
		int lastLabel = Integer.MIN_VALUE;
		for (double mark : layout.marks()) {
			int y = top + (int) Math.round(layout.fraction(mark) * length);
			g.fill(line - 10, y, line - 7, y + 1, 0xFFA0937D);
			// A label is skipped within 11 pixels of the bob, whose plate would cover it, and
			// within 9 pixels of the last drawn label so the text does not overlap.
			if (Math.abs(y - you) >= 11 && Math.abs(y - lastLabel) >= 9) {
				String text = UnitDisplay.bare(Units.mark(mark) + " m");
				g.text(font, text, line - 11 - font.width(text), y - 4, 0xFFA0937D, false);
				lastLabel = y;
			}
		}

		// Surface and ground markers.
		if (layout.mode() == Plumb.Mode.WATER) {
			wave(g, line, top - 1);
			// A floor that is not finite, with no ground in range, gets no marker.
			if (Double.isFinite(layout.floor())) {
				ground(g, line, top + (int) Math.round(layout.fraction(layout.floor()) * length));
			}
		} else {
			// Sea level is drawn only while it lies on the scale.
			if (0.0 <= layout.top() && 0.0 >= layout.bottom()) {
				wave(g, line, top + (int) Math.round(layout.fraction(0.0) * length));
			}
			if (Double.isFinite(layout.surface())) {
				ground(g, line, top + (int) Math.round(layout.fraction(layout.surface()) * length));
			}
		}

		lead(g, line, you);

		// The current depth or altitude on a plate beside the bob.
		String where = UnitDisplay.show(layout.mode() == Plumb.Mode.WATER
				? Units.metres(r.depthM()) : Units.altitude(r.altitudeM()));
		int w = font.width(where) + 6;
		int px = line - 11 - w;
		Ui.plate(g, px, you - 6, w, 12, 0xFF231F1B, true);
		g.fill(px + w, you, line - 3, you + 1, BOB);
		g.text(font, where, px + 3, you - 4, 0xFFF1E6D0, false);

		// The alert and the readouts stack below the scale until the screen bottom.
		int y = bottom + 6;
		if (alert != null) y = alert(g, font, alert, right, y);
		List<Readout> readouts = new ArrayList<>(gasReadouts(r, held, canary));
		readouts.addAll(diveReadouts(r, held, dive, now));
		readouts.addAll(readouts(r, held, weather, facing));
		for (Readout readout : readouts) {
			boolean glyph = readout.trend() != null || Float.isFinite(readout.wind())
					|| readout.glyph() != null;
			int plateH = readout.sub() != null ? 22 : 12;
			// Rows that would cross two pixels above the screen bottom are dropped, along with
			// every row after them.
			if (y + plateH > height - 2) break;
			// Width fits the text plus an 8-pixel motif slot, or the sub-line if that is wider.
			int tw = Math.max(font.width(readout.text()) + (glyph ? 8 : 0),
					readout.sub() != null ? font.width(readout.sub()) : 0);
			int x = right - 5 - tw - 6;
			Ui.plate(g, x, y, tw + 6, plateH, 0xFF231F1B, true);
			int tx = x + 3;
			// At most one motif before the text: trend arrow, wind arrow or drawn glyph.
			if (readout.trend() != null) {
				arrow(g, tx + 2, y + 6, readout.trend());
				tx += 8;
			} else if (Float.isFinite(readout.wind())) {
				windArrow(g, tx + 3, y + 5, readout.wind());
				tx += 8;
			} else if (readout.glyph() != null) {
				readout.glyph().draw(g, tx, y + 1);
				tx += 8;
			}
			g.text(font, readout.text(), tx, y + 2, readout.color(), false);
			if (readout.sub() != null) {
				g.text(font, readout.sub(), x + 3, y + 12, 0xFFCDBFA5, false);
			}
			y += plateH + 2;
		}
	}

	/**
	 * One line of the card. {@code sub} is an optional second line, {@code wind}
	 * the wind arrow's bearing in degrees (NaN for none), {@code glyph} a drawn
	 * motif in the same slot as the trend arrow.
	 */
	record Readout(Component text, int color, Reading.@Nullable Trend trend,
				   @Nullable Component sub, float wind, @Nullable Glyph glyph) {
		/**
		 * For rows with only text, colour and trend: no sub-line, wind arrow or glyph.
		 */
		Readout(Component text, int color, Reading.@Nullable Trend trend) {
			this(text, color, trend, null, Float.NaN, null);
		}
		Readout(Component text, int color, Reading.@Nullable Trend trend,
				@Nullable Component sub, float wind) {
			this(text, color, trend, sub, wind, null);
		}
	}

	/** A drawn motif with its top-left corner at x, y. */
	@FunctionalInterface
	interface Glyph {
		void draw(GuiGraphicsExtractor g, int x, int y);
	}

	/** Gas rows: the sulfide smell, the safety lamp, and a held canary. */
	static List<Readout> gasReadouts(Reading r, Set<Instrument> held,
			Canary.@Nullable Mood canary) {
		List<Readout> out = new ArrayList<>();
		String hud = "hud.melnevex_environment.";
		if (Plumb.smellsSulfide(r)) {
			out.add(new Readout(Component.translatable(hud + "smell.sulfide"),
					alarmColor(1), null, Component.translatable(hud + "smell.sulfide.what"),
					Float.NaN));
		}
		if (Plumb.showLamp(held)) {
			Plumb.Lamp lamp = Plumb.lamp(r);
			String flame = lamp.flame().getSerializedName();
			// A capped flame also names the cap's height.
			Component text = lamp.flame() == Flame.CAP
					? Component.translatable(hud + "lamp.cap", String.format(Locale.ROOT, "%.0f mm", lamp.capMm()))
					: Component.translatable(hud + "lamp." + flame);
			Component sub = switch (lamp.line()) {
				case METHANE -> Component.translatable(hud + "lamp.methane", HazardReadouts.percent(lamp.share()));
				case OXYGEN -> Component.translatable(hud + "lamp.oxygen", HazardReadouts.percent(lamp.share()));
				case NO_CAP -> Component.translatable(hud + "lamp.no_cap");
				case UNDER_WATER -> Component.translatable(hud + "lamp.under_water");
			};
			out.add(new Readout(text, alarmColor(lamp.alarm()), null,
					sub, Float.NaN, (gg, x, y) -> flameGlyph(gg, x, y, lamp)));
		}
		if (canary != null && Plumb.showCanary(held)) {
			out.add(new Readout(Component.translatable(hud + "canary." + canary.getSerializedName()),
					alarmColor(Plumb.canaryAlarm(canary)), null, null, Float.NaN,
					(gg, x, y) -> canaryGlyph(gg, x, y, canary)));
		}
		return out;
	}

	/** Text colour for an alarm level: red at 2 and above, amber at 1, plain otherwise. */
	static int alarmColor(int alarm) {
		return alarm >= 2 ? 0xFFFF4D4D : alarm == 1 ? BOB : 0xFFF1E6D0;
	}

	/**
	 * The safety lamp as a drawn motif: gauze sides, a base, and a flame whose
	 * shape follows its state; a cap's height grows with its size.
	 */
	static void flameGlyph(GuiGraphicsExtractor g, int x, int y, Plumb.Lamp lamp) {
		g.fill(x, y, x + 1, y + 9, GAUZE);
		g.fill(x + 6, y, x + 7, y + 9, GAUZE);
		g.fill(x + 3, y + 8, x + 4, y + 9, 0xFFA0937D);
		switch (lamp.flame()) {
			case DIM -> g.fill(x + 3, y + 6, x + 4, y + 8, FLAME);
			case STEADY, CAP -> {
				g.fill(x + 2, y + 6, x + 5, y + 8, FLAME);
				g.fill(x + 3, y + 5, x + 4, y + 6, FLAME);
				if (lamp.flame() == Flame.CAP) {
					double mm = lamp.capMm();
					// Cap height in pixels: 25 mm and up is 4, 10 to 25 is 3, over 5 up to 10 is
					// 2, otherwise 1.
					int h = mm >= 25 ? 4 : mm >= 10 ? 3 : mm > 5 ? 2 : 1;
					g.fill(x + 2, y + 5 - h, x + 5, y + 5, CAP);
				}
			}
			case FLARE -> {
				g.fill(x + 1, y, x + 6, y + 8, FLARE);
				g.fill(x + 2, y + 5, x + 5, y + 8, FLAME);
			}
			// Any other flame state draws only the gauze and the base.
			default -> { }
		}
	}

	// Canary pixel maps: 'Y' body, 'O' beak, 'f' feet, 'p' perch, 'n' notes, '.' empty.
	private static final String[] SINGING = {"......n", ".....n.", "..YY...", ".YYYO..", "YYYY...", ".f.f...",
			"ppppppp"};
	private static final String[] QUIET = {".......", ".......", "..YY...", ".YYYO..", "YYYY...", ".f.f...", "ppppppp"};
	private static final String[] SWAYING = {".......", ".......", ".......", "YYYY...", "YYYYO..", ".YYY...",
			"pfpfppp"};
	private static final String[] FAINTED = {".......", ".......", ".......", "..f.f..", ".YYYYO.", "YYYY...",
			"ppppppp"};
	/** Width budget of the alert plate's cue line. */
	static final int ALERT_WIDTH = 92;

	/** The canary on its perch, posed by its mood; 7 by 7 pixels. */
	static void canaryGlyph(GuiGraphicsExtractor g, int x, int y, Canary.Mood mood) {
		String[] rows = switch (mood) {
			case SINGING -> SINGING;
			case QUIET -> QUIET;
			case SWAYING -> SWAYING;
			case FAINTED -> FAINTED;
		};
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; col < rows[row].length(); col++) {
				int c = switch (rows[row].charAt(col)) {
					case 'Y' -> BIRD;
					case 'O' -> BEAK;
					case 'f', 'p' -> 0xFFA0937D;
					case 'n' -> 0xFFCDBFA5;
					default -> 0x0;
				};
				// Zero marks an empty pixel; every real colour has full alpha, so it is never
				// zero.
				if (c != 0x0) g.fill(x + col, y + 1 + row, x + col + 1, y + 2 + row, c);
			}
		}
	}

	/** The instrument rows without a forecast. */
	static List<Readout> readouts(Reading r, Set<Instrument> held) {
		return readouts(r, held, null, 0d);
	}

	/**
	 * Pressure, temperature, forecast and wind rows, each shown only when its
	 * instrument is held. The wind arrow points relative to {@code facing}, so it
	 * turns as the camera turns.
	 */
	static List<Readout> readouts(Reading r, Set<Instrument> held,
								  InstrumentForecast.@Nullable Report weather, double facing) {
		List<Readout> out = new ArrayList<>();
		// Pressure reads in atmospheres underwater, in kilopascals above.
		if (Plumb.showPressure(r, held)) {
			// Underwater reads in atmospheres, above in kilopascals.
			String p = r.underwater() ? Units.atmospheres(r.pressureAtm()) : Units.pressure(r.pressureKpa());
			out.add(new Readout(UnitDisplay.literal(p), 0xFFF1E6D0, null));
		}
		if (Plumb.showTemperature(r, held)) {
			double c = r.temperatureC();
			out.add(new Readout(UnitDisplay.literal(Units.celsius(c)),
					c < 0 ? COLD : c > 32 ? HOT : 0xFFF1E6D0, null));
		}
		// With a forecast the tendency leads and the outlook is its sub-line;
		// without one the reading's own trend is shown.
		String hud = "hud.melnevex_environment";
		if (Plumb.showForecast(held)) {
			if (weather != null) {
				int way = weather.words().direction();
				// Forecast direction only counts by its sign.
				Reading.Trend arrow = way < 0 ? Reading.Trend.FALLING
						: way > 0 ? Reading.Trend.RISING : Reading.Trend.STEADY;
				out.add(new Readout(Component.translatable(hud + ".tendency." + weather.words().id()),
						0xFFF1E6D0, arrow,
						Component.translatable(hud + ".forecast." + weather.outlook().key(weather.falls())),
						Float.NaN));
			} else {
				out.add(new Readout(Component.translatable(hud + ".trend." + r.trend().name().toLowerCase(Locale.ROOT)),
						0xFFCDBFA5, r.trend()));
			}
		}
		// No reading and calm air are shown as different rows.
		if (Plumb.showWind(held)) {
			// No report and calm air are different rows.
			var wind = weather == null ? null : weather.wind();
			if (wind == null) {
				out.add(new Readout(Component.translatable(hud + ".wind.none"), 0xFFCDBFA5, null));
			} else if (wind.calm()) {
				out.add(new Readout(Component.translatable(hud + ".wind.calm"), 0xFFF1E6D0, null));
			} else {
				out.add(new Readout(Component.translatable(hud + ".wind",
						Component.translatable("wind.melnevex_environment.beaufort." + wind.id()),
						WeatherInstruments.compass(wind.from())),
						0xFFF1E6D0, null,
						Component.translatable(hud + ".wind.low", WeatherInstruments.compass(wind.low())),
						Math.floorMod(Math.round(wind.from() - facing), 360L)));
			}
		}
		return out;
	}

	/** Dive computer and tank rows; empty without a dive readout. */
	static List<Readout> diveReadouts(Reading r, Set<Instrument> held,
			@Nullable DiveReadout d, long now) {
		List<Readout> out = new ArrayList<>();
		if (d == null) return out;
		String hud = "hud.melnevex_environment.dive.";
		boolean computer = Plumb.showDive(held) && d.has(1);
		if (computer) {
			// Flag 8 means above the ceiling; it outranks the stop and no-stop rows.
			if (d.has(8)) {
				// Above the ceiling: the only advice is to go down to the stop.
				out.add(new Readout(Component.translatable(hud + "above_ceiling"),
						0xFFFF4D4D, null,
						Component.translatable(hud + "go_down", Units.metres(d.stopM())), Float.NaN));
			} else if (d.stopM() > 0) {
				out.add(new Readout(Component.translatable(hud + "stop", Units.metres(d.stopM())),
						BOB, null,
						Component.translatable(hud + "ceiling",
								Units.metres(Math.ceil(d.ceilingM())), clock(d.toSurfaceS())),
						Float.NaN));
			} else if (r.underwater() || d.diving()) {
				// No-stop minutes, capped at 99+, with dive time and max depth below.
				String noStop = d.noStopS() >= 99 * 60 ? "99+"
						: Integer.toString(d.noStopS() / 60);
				out.add(new Readout(Component.translatable(hud + "no_stop", noStop),
						0xFF9BE34A, null,
						Component.translatable(hud + "dive", clock(d.diveSeconds(now)),
								Units.metres(d.maxDepthM())), Float.NaN));
			} else if (Float.isFinite(d.safeAltM())) {
				// Out of the water: the altitude that is safe to climb to.
				out.add(new Readout(Component.translatable(hud + "safe_altitude", Units.altitude(d.safeAltM())),
						0xFFF1E6D0, null));
			}
			// Vertical speed while diving, coloured by the ascent alarm.
			if (d.diving() && Math.abs(d.ascentMps()) >= 0.3) {
				int alarm = Plumb.ascentAlarm(d.ascentMps());
				out.add(new Readout(UnitDisplay.literal(String.format(Locale.ROOT, "%.1f m/s", Math.abs(d.ascentMps()))),
						alarm >= 2 ? 0xFFFF4D4D : alarm == 1 ? BOB : 0xFFF1E6D0,
						d.ascentMps() > 0 ? Reading.Trend.RISING : Reading.Trend.FALLING));
			}
		}
		// A tank row needs tank data, plus either breathing from the tank or the dive computer;
		// off the tank it is named as off.
		if (d.has(2) && (d.has(4) || computer)) {
			int color = d.warning() >= 2 ? 0xFFFF4D4D : d.warning() == 1 ? BOB : 0xFFF1E6D0;
			Component name = d.has(4)
					? d.gas().name() : Component.translatable(hud + "tank_off");
			// Tank pressure, with the remaining gas time when the computer reads it.
			out.add(new Readout(Component.translatable(hud + "tank", name, Units.atmospheres(d.tankAtm())),
					color, null,
					computer && d.has(4)
							? Component.translatable(hud + "gas_left", clock(d.gasS())) : null,
					Float.NaN));
		}
		if (computer && r.underwater()) {
			GasMix.Window w = Plumb.gasWindow(r, d.gas());
			// The usable depth range of the gas; the sub-line names the limit that bounds it.
			String range = w.maxM() > w.minM()
					? Units.mark(Math.floor(w.minM())) + "-" + Units.metres(Math.floor(w.maxM())) : "-";
			boolean inside = w.contains(r.depthM());
			out.add(new Readout(Component.translatable(hud + "window", d.gas().name(), range),
					inside ? 0xFF3FD8B0 : BOB, null, GasMix.limitName(w.limit()), Float.NaN));
		}
		if (computer && (d.has(64) || d.has(128))) {
			// Nearing or past the depth where only a hull keeps the diver safe.
			boolean past = d.has(128);
			int color = past ? 0xFFFF4D4D : BOB;
			// Rounded down so the shown depth never exceeds the limit.
			String hull = Units.metres(Math.floor(Plumb.hullOnlyDepthM(r)));
			out.add(new Readout(Component.translatable(hud + (past ? "hull_only" : "hull_below"), hull),
					color, null,
					Component.translatable(hud + "hull_why"), Float.NaN));
		}
		return out;
	}

	/** Seconds as m:ss; negative values read as zero. */
	static String clock(long seconds) {
		// Negative seconds read as 0:00; 125 gives 2:05.
		long s = Math.max(0, seconds);
		return String.format(Locale.ROOT, "%d:%02d", s / 60L, s % 60L);
	}

	/** The plumb's status in UiEye terms: at ease is awake, outside is blocked. */
	static UiEye.Mood mood(Tolerance.Fit fit) {
		return switch (fit) {
			case AT_EASE -> UiEye.Mood.AWAKE;
			case STRAINED -> UiEye.Mood.WAITING;
			case OUTSIDE -> UiEye.Mood.BLOCKED;
		};
	}

	/**
	 * The eye's mood with an alert: an alert makes the eye wait, or block at
	 * alarm level 2 and above; an already blocked eye stays blocked.
	 */
	static UiEye.Mood mood(Tolerance.Fit fit, Plumb.@Nullable Alert alert) {
		UiEye.Mood place = mood(fit);
		// An alert cannot soften an eye that is already blocked.
		if (alert == null || place == UiEye.Mood.BLOCKED) return place; // no alert, or already blocked
		return alert.alarm() >= 2 ? UiEye.Mood.BLOCKED : UiEye.Mood.WAITING;
	}

	/**
	 * Draws the alert plate: stage pips and the name on the first line, the cue
	 * below. Returns the y below the plate.
	 */
	private static int alert(GuiGraphicsExtractor g, Font font, Plumb.Alert alert, int right, int y) {
		int color = alert.alarm() >= 2 ? 0xFFFF4D4D : BOB;
		String name = Component.translatable(alert.nameKey()).getString();
		String cue = Component.translatable(alert.cueKey()).getString();
		// Both lines are clipped to the plate's width budget.
		name = Ui.clip(font, name, ALERT_WIDTH - 10);
		cue = Ui.clip(font, cue, ALERT_WIDTH);
		int w = Math.max(font.width(name) + 10, font.width(cue)) + 6;
		int x = right - 5 - w;
		Ui.plate(g, x, y, w, 22, 0xFF231F1B, true);
		// Up to four stage pips in a 2x2 grid; stage 0 shows two bars instead.
		int pips = Math.max(0, Math.min(4, alert.stage()));
		int px = x + 3;
		if (pips == 0) {
			g.fill(px, y + 4, px + 3, y + 5, color);
			g.fill(px, y + 8, px + 3, y + 9, color);
		} else {
			for (int i = 0; i < pips; i++) {
				g.fill(px + (i % 2) * 3, y + 3 + (i / 2) * 3,
						px + (i % 2) * 3 + 2, y + 5 + (i / 2) * 3, color);
			}
		}
		g.text(font, name, x + 3 + 8, y + 2, color, false);
		g.text(font, cue, x + 3, y + 12, 0xFFCDBFA5, false);
		// 22 for the plate plus a 2-pixel gap, the same gap the readout rows use.
		return y + 24;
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

	/** The rail colour by fit: green at ease, amber strained, red outside. */
	static int guardColor(Tolerance.Fit fit) {
		return switch (fit) {
			case AT_EASE -> 0xFF9BE34A;
			case STRAINED -> BOB;
			case OUTSIDE -> 0xFFFF4D4D;
		};
	}

	private static void wave(GuiGraphicsExtractor g, int line, int y) {
		// A zigzag surface line, stepping every two pixels.
		for (int i = 0; i < 14; i++) {
			int x = line - 8 + i;
			// Pixels rise or fall every two steps: i = 0,1 low, 2,3 one pixel higher, and so on.
			int up = (i / 2) % 2;
			g.fill(x, y - 1 + up, x + 1, y + up, WAVE);
		}
	}

	private static void ground(GuiGraphicsExtractor g, int line, int y) {
		// A dark frame around a hatched strip of earth.
		int halo = 0xFF0E0C0A;
		g.fill(line - 9, y, line + 7, y + 4, halo);
		g.fill(line - 8, y + 1, line + 6, y + 3, EARTH);
		Ui.hatch(g, line - 8, y + 1, 14, 2, halo, 3);
	}

	private static void lead(GuiGraphicsExtractor g, int line, int y) {
		// The bob: a dark diamond outline, filled light above and amber below.
		int[] half = {0, 1, 2, 3, 2, 1, 0};
		for (int i = 0; i < half.length; i++) {
			int yy = y - 3 + i;
			g.fill(line - half[i] - 1, yy, line + half[i] + 2, yy + 1, 0xFF0E0C0A);
		}
		for (int i = 1; i < half.length - 1; i++) {
			int yy = y - 3 + i;
			int h = half[i] - 1;
			// The inner fill is one pixel narrower than the outline; the top two inner rows are
			// light, the rest amber.
			if (h >= 0) g.fill(line - h, yy, line + h + 1, yy + 1, i < 3 ? 0xFFFFE0A0 : BOB);
		}
	}

	private static void arrow(GuiGraphicsExtractor g, int cx, int cy, Reading.Trend trend) {
		int c = BOB;
		switch (trend) {
			case FALLING -> {
				// Downward triangle.
				g.fill(cx - 2, cy - 2, cx + 3, cy - 1, c);
				g.fill(cx - 1, cy - 1, cx + 2, cy, c);
				g.fill(cx, cy, cx + 1, cy + 1, c);
			}
			case RISING -> {
				// Upward triangle.
				g.fill(cx, cy - 2, cx + 1, cy - 1, c);
				g.fill(cx - 1, cy - 1, cx + 2, cy, c);
				g.fill(cx - 2, cy, cx + 3, cy + 1, c);
			}
			case STEADY -> g.fill(cx - 2, cy - 1, cx + 3, cy, c);
		}
	}

	/**
	 * The wind arrow in one of eight directions: a seven-pixel shaft and a
	 * two-pixel head. {@code degrees} is the screen bearing, 0 pointing up,
	 * increasing clockwise.
	 */
	static void windArrow(GuiGraphicsExtractor g, int cx, int cy, float degrees) {
		// Rounding to the nearest 45 degrees picks one of the eight directions; floorMod keeps
		// negatives in range, so -30 rounds to -1 and picks index 7, up-left.
		int[] d = WIND_DIRS[Math.floorMod(Math.round(degrees / 45f), 8)];
		int dx = d[0];
		int dy = d[1];
		// The perpendicular to (dx, dy); the head pixels sit either side of the shaft, two steps
		// from the centre toward the tip.
		int px = -dy;          // the normal to the shaft
		int py = dx;
		int c = BOB;
		for (int i = -3; i <= 3; i++) {
			g.fill(cx + dx * i, cy + dy * i, cx + dx * i + 1, cy + dy * i + 1, c);
		}
		int hx = cx + dx * 2;
		int hy = cy + dy * 2;
		g.fill(hx + px, hy + py, hx + px + 1, hy + py + 1, c);
		g.fill(hx - px, hy - py, hx - px + 1, hy - py + 1, c);
	}

	/** Unit steps for the eight directions, clockwise from up the screen. */
	private static final int[][] WIND_DIRS = {
			{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
	};
}
