package com.melnevex.core.client.condition;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.ConditionTime;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The HUD readout of active conditions: chips with icons and optional timers in the top-right
 * corner, boons above banes, placed by {@link ConditionStripLayout}.
 *
 * <p>When enabled it takes the place of vanilla's effect list; otherwise vanilla's list draws as
 * usual and only the conditions it cannot show are added after it.
 */
public final class ConditionStrip {

	/** Enter slide, in nanoseconds: how a fresh chip settles into its slot. */
	private static final long SLIDE_NANOS = 200_000_000L;
	/** How long a fresh bane carrying a cure keeps its outline. */
	private static final long CURE_EDGE_NANOS = 3_000_000_000L;
	/** Ending window, in ticks: full lip at this, gone at zero. */
	private static final int ENDING_TICKS = 200;

	/** client-only: when our chip schedule first saw each condition, used for the enter slide. */
	private static final Map<String, Long> FIRST_SEEN = new HashMap<>();

	private ConditionStrip() {
	}

	/** Wraps vanilla's effects layer with the strip. */
	static void register(RegisterGuiLayersEvent event) {
		event.wrapLayer(VanillaGuiLayers.EFFECTS, vanilla -> (g, delta) -> draw(g, delta, vanilla));
	}

	/** Draw the strip, or the vanilla list plus the conditions it can't show when the strip is off. */
	private static void draw(GuiGraphicsExtractor g, DeltaTracker delta, GuiLayer vanilla) {
		// With the strip off, vanilla's list draws first and the extra chips count its icons to
		// find free slots after it.
		if (!ConditionConfig.strip()) {
			vanilla.render(g, delta);
			drawAfterVanilla(g, delta);
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Nothing draws without a player or while the HUD is hidden.
		if (mc.player == null || mc.gui.hud.isHidden()) {
			return;
		}
		Screen screen = mc.gui.screen();
		// A screen that shows active effects itself already lists them, so the strip would only
		// duplicate it.
		if (screen != null && screen.showsActiveEffects()) {
			return;
		}
		ConditionViews.Snapshot snap = ConditionViews.of(mc.player);
		// Clearing here means every condition slides in again after a stretch with none active.
		if (snap.active().isEmpty()) {
			FIRST_SEEN.clear();
			return;
		}
		// Demo mode shifts the rows down 15 pixels.
		draw(g, snap, delta.getGameTimeDeltaPartialTick(false), g.guiWidth(), mc.isDemo() ? 15 : 0);
	}

	/**
	 * Boons above banes, each row right-aligned off the boss-bar half.
	 */
	static void draw(GuiGraphicsExtractor g, ConditionViews.Snapshot snap, float partial, int width, int yOffset) {
		List<ConditionView> banes = new ArrayList<>();
		List<ConditionView> boons = new ArrayList<>();
		for (ConditionView v : snap.active()) {
			// Only conditions flagged for the HUD get a chip; anything not a boon goes in the bane
			// row.
			if (v.onHud()) {
				(v.polarity() == Polarity.BOON ? boons : banes).add(v);
			}
		}
		ConditionStripLayout.Metrics m = ConditionStripLayout.Metrics.of(
				ConditionConfig.timers(), ConditionConfig.largeTimers());
		// One clock reading per frame, so every chip's slide and outline age is measured from the
		// same instant.
		long nowNanos = System.nanoTime();
		List<String> live = new ArrayList<>();
		drawRow(g, boons, ConditionStripLayout.row(
				width, boons.size(), m.row1Y() + yOffset, m), m, snap, partial, nowNanos, live);
		drawRow(g, banes, ConditionStripLayout.row(
				width, banes.size(), m.row2Y() + yOffset, m), m, snap, partial, nowNanos, live);
		// slides run once: forget what the strip no longer shows so a returning one slides again
		FIRST_SEEN.keySet().retainAll(live);
	}

	/** One row's chips plus the "+N" overflow mark; fresh banes slide into place on first sight. */
	private static void drawRow(GuiGraphicsExtractor g, List<ConditionView> rowViews,
			List<ConditionStripLayout.Slot> slots, ConditionStripLayout.Metrics m,
			ConditionViews.Snapshot snap, float partial, long nowNanos, List<String> live) {
		Font font = Minecraft.getInstance().font;
		boolean calm = ConditionConfig.reducedMotion();
		for (ConditionStripLayout.Slot slot : slots) {
			if (slot.overflow()) {
				overflowChip(g, font, slot, m);
				continue;
			}
			ConditionView v = rowViews.get(slot.index());
			live.add(v.key());
			// The first frame a key is drawn stamps its time; later frames keep that stamp until
			// the key leaves live.
			long seen = FIRST_SEEN.computeIfAbsent(v.key(), k -> nowNanos);
			float age = (nowNanos - seen) / 1e9f;
			int slide = calm || v.polarity() != Polarity.BANE ? 0
					: Math.round((1f - Ui.easeOutCubic(age / (SLIDE_NANOS / 1e9f))) * 16f);
			// The plate is centred in the chip, which matters in large-timer mode: (36 - 18) / 2 =
			// 9 pixels in.
			int x = slot.x() + slide + (m.chipW() - m.plate()) / 2;
			int y = slot.y();
			chip(g, font, v, x, y, m, snap, partial, calm,
					v.polarity() == Polarity.BANE
							&& nowNanos - seen < CURE_EDGE_NANOS && v.carriesCure());
			if (m.textH() > 0) {
				timer(g, font, v, slot.x() + slide, y + m.plate() + 1, m, snap, partial);
			}
		}
	}

	/**
	 * One chip: the plate, whose lip drains over the last {@link #ENDING_TICKS} ticks, and the icon.
	 * A fresh cure-carrying bane gets an outline for its first three seconds.
	 */
	private static void chip(GuiGraphicsExtractor g, Font font, ConditionView v, int x, int y,
			ConditionStripLayout.Metrics m, ConditionViews.Snapshot snap, float partial,
			boolean calm, boolean cureEdge) {
		float lip = 1f;
		// Ambient conditions and those with no definite end keep a full lip.
		long left = v.ambient() ? -1L : v.remaining(snap.now());
		if (left >= 0 && left <= ENDING_TICKS) {
			// smooth drain; reduced motion holds it on whole seconds
			float exact = calm ? (float) Math.ceil(left / 20.0) * 20f : Math.max(0f, left - partial);
			lip = exact / (float) ENDING_TICKS;
		}
		ConditionIcons.plate(g, x, y, m.plate(), m.plate(), v.polarity(), v.accent(), lip, 1f);
		if (cureEdge) {
			Ui.roundOutline(g, x - 1, y - 1, m.plate() + 2, m.plate() + 2, 2, -19687);
		}
		ConditionIcons.icon(g, v, x + 2, y + 2, m.iconSize(), 1f);
	}

	/**
	 * A stage run as filled notches, never a number: at most six, a reached stage in the accent
	 * colour, the rest dim.
	 */
	private static void pips(GuiGraphicsExtractor g, int x, int y, int w, int h, int stage, int stages, int accent) {
		int n = Math.min(stages, 6);
		int gap = 1;
		// Each notch is at least 2 pixels wide; with many stages in a narrow chip the run can
		// exceed w and the centring offset goes negative.
		int pw = Math.max(2, (w - (n - 1) * gap) / n);
		int left = x + (w - (n * pw + (n - 1) * gap)) / 2;
		for (int i = 0; i < n; i++) {
			int px = left + i * (pw + gap);
			g.fill(px, y, px + pw, y + h, 0xFF0E0C0A);
			// Reached notches fill the whole cell; the rest are inset a pixel so the dark frame
			// shows round them.
			g.fill(px + (i < stage ? 0 : 1), y + (i < stage ? 0 : 1), px + pw - (i < stage ? 0 : 1), y + h - (i < stage ? 0 : 1),
					i < stage ? accent : 0xFF3A342C);
		}
	}

	/**
	 * The line under a chip: stage notches for a staged condition with no definite end, otherwise
	 * the timer text centred under the chip.
	 */
	private static void timer(GuiGraphicsExtractor g, Font font, ConditionView v, int x, int y,
			ConditionStripLayout.Metrics m, ConditionViews.Snapshot snap, float partial) {
		// Notches are used only when there is no end tick, the condition is not ambient and it has
		// more than one stage.
		if (v.endsAt() < 0 && !v.ambient() && v.stages() > 1) {
			pips(g, x + 1, y + 2, m.chipW() - 2, Math.max(3, m.textH() / 2),
					v.stage(), v.stages(), v.accent());
			return;
		}
		String text = timerText(v, snap);
		int color = v.polarity() == Polarity.BANE ? 0xFFF1E6D0 : 0xFFCDBFA5;
		float tw = font.width(text) * m.scale();
		float tx = x + (m.chipW() - tw) / 2f;
		// 1px shadow first so the text reads on any backdrop
		Ui.textScaled(g, font, Component.literal(text), tx + m.scale(), y + m.scale(), m.scale(), 0xFF0E0C0A, false);
		Ui.textScaled(g, font, Component.literal(text), tx, y, m.scale(), color, false);
	}

	/** The timer's words: compact time, or the disclosed threshold, or the ambient clause. */
	static String timerText(ConditionView v, ConditionViews.Snapshot snap) {
		if (v.ambient()) {
			Origin o = v.origin();
			if (o.type() == Origin.Type.WORN) {
				return Component.translatable("melnevex_core.condition.hud.worn").getString();
			}
			// The beacon check must come before the general block check, which would otherwise
			// claim it.
			if (o.type() == Origin.Type.BLOCK && o.what().equals(Optional.of(Identifier.withDefaultNamespace("beacon")))) {
				return Component.translatable("melnevex_core.condition.hud.beacon").getString();
			}
			if (o.type() == Origin.Type.BLOCK) {
				return Component.translatable("melnevex_core.condition.hud.near").getString();
			}
		}
		// A threshold-ended condition with no end tick shows its meter, or the generic until text
		// when severity is negative.
		if (v.until().isPresent() && v.endsAt() < 0) {
			// a meter shows its severity as a percentage
			return v.hasMeter() ? Math.round(v.severity() * 100f) + "%"
					: Component.translatable("melnevex_core.condition.hud.until").getString();
		}
		// A condition with no definite end reaching here passes -1 as the remaining ticks.
		return ConditionTime.compact(v.remaining(snap.now()), snap.tickRate());
	}

	/** The "+N" mark for chips that didn't fit, drawn in a chip's slot. */
	private static void overflowChip(GuiGraphicsExtractor g, Font font, ConditionStripLayout.Slot slot,
			ConditionStripLayout.Metrics m) {
		int x = slot.x() + (m.chipW() - m.plate()) / 2;
		Ui.plate(g, x, slot.y(), m.plate(), m.plate(), 0xFF2A2621, true);
		String text = "+" + slot.hidden();
		// The 8 subtracted is the font's line height, so the mark sits vertically centred on the
		// plate.
		g.text(font, text, x + (m.plate() - font.width(text)) / 2, slot.y() + (m.plate() - 8) / 2, 0xFFFFB319, false);
	}

	/**
	 * Conditions without a MobEffect instance, which vanilla's list cannot show, drawn in the free
	 * slots after vanilla's own icons.
	 */
	private static void drawAfterVanilla(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.gui.hud.isHidden()) {
			return;
		}
		Screen screen = mc.gui.screen();
		if (screen != null && screen.showsActiveEffects()) {
			return;
		}
		ConditionViews.Snapshot snap = ConditionViews.of(mc.player);
		// count what vanilla draws, so our extra chips stack in the free slots
		int boons = 0;
		int banes = 0;
		// Only effects vanilla shows an icon for take up a slot.
		for (MobEffectInstance e : mc.player.getActiveEffects()) {
			if (!e.showIcon()) {
				continue;
			}
			if (e.getEffect().value().isBeneficial()) {
				boons++;
			} else {
				banes++;
			}
		}
		Font font = mc.font;
		int y0 = mc.isDemo() ? 15 : 0;
		for (ConditionView v : snap.active()) {
			// Conditions backed by a live effect instance already appear in vanilla's list.
			if (!v.onHud() || v.instance().isPresent()) {
				continue; // instances are vanilla's to draw
			}
			boolean boon = v.polarity() == Polarity.BOON;
			// Slots count from the right edge in 25-pixel steps; the first extra bane after two
			// vanilla banes lands at width - 75.
			int n = boon ? ++boons : ++banes;
			int x = g.guiWidth() - 25 * n;
			int y = y0 + (boon ? 1 : 27);
			// A chip whose bottom would reach the reserved band is skipped, not wrapped to another
			// row.
			if (y + 24 >= ConditionStripLayout.RESERVED_FROM_Y) {
				continue; // no free slot in this row
			}
			ConditionIcons.plate(g, x + 1, y + 1, 22, 22, v.polarity(), v.accent(), 1f, 1f);
			ConditionIcons.icon(g, v, x + 3, y + 3, 18, 1f);
			if (ConditionConfig.timers()) {
				String text = timerText(v, snap);
				g.text(font, text, x + 12 - font.width(text) / 2, y + 16, 0xFFF1E6D0, true);
			}
		}
	}
}
