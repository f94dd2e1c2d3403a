/*
 * Shows the battery bank's state, read entirely from the menu, on a fixed-size panel. drawBody
 * refreshes the three UiValue readouts from the menu and draws the five-cell gauge, a moving line
 * while charging or supplying, and the two rate bars. drawForeground then writes the charge, the
 * watts, a time estimate and a wrapped link hint from the readouts' shown values, and marks the
 * tooltip areas. status() and blueprint() supply the headline and the spec sheet; both read the
 * menu directly.
 */
package com.melnevex.tech.electricity.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.electricity.BatteryBankBlockEntity;
import com.melnevex.tech.electricity.BatteryBankMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

/**
 * The battery bank's panel: the stored charge as a stack of cells, the input and
 * output rates against their maximums, a time estimate and a hint about the link.
 */
public final class BatteryBankScreen extends UiContainerScreen<BatteryBankMenu> {
    /**
     * Passed to the base screen as the panel size; every coordinate below is relative to this
     * panel.
     */
    public static final int WIDTH = 224;
    public static final int HEIGHT = 160;

    /** The battery body on the left. */
    private static final int BX = 18;
    private static final int BY = 42;
    private static final int BW = 50;
    private static final int BH = 73;
    /**
     * The body height BH is split into CELLS cells separated by GAP pixels; see the cell-height
     * calculation in drawBody.
     */
    private static final int CELLS = 5;
    private static final int GAP = 3;

    /** The right column with the readouts. */
    private static final int RIGHT_X = 88;
    private static final int RIGHT_W = 126;

    /** The scale the two watts readouts are drawn against. */
    private static final float MAX_IN = 48.0F;
    /**
     * Used both as the bars' full scale and as the rated figures in the blueprint, so changing one
     * changes both.
     */
    private static final float MAX_OUT = 96.0F;

    /**
     * Each readout is updated from the menu at the start of drawBody; fraction(), the text and the
     * bars all read its shown field rather than the raw menu value.
     */
    private final UiValue stored = new UiValue();
    private final UiValue in = new UiValue();
    private final UiValue out = new UiValue();

    public BatteryBankScreen(final BatteryBankMenu menu, final Inventory inv, final Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFF9BE34A);
    }

    /**
     * Every label on this panel is a translation key under the battery prefix, so "of" becomes
     * gui.melnevex_tech.battery.of.
     */
    private static Component tr(final String key, final Object... args) {
        return Component.translatable("gui.melnevex_tech.battery." + key, args);
    }

    @Override protected String helpTopic() { return "power"; }

    @Override protected UiBlueprint blueprint() {
        return new UiBlueprint()
                .ports(UiBlueprint.Kind.POWER, PortMode.BOTH, UiBlueprint.Face.values())
                .spec(Blueprints.label("store"), UiUnits.joules(menu.capacityJoules()))
                .spec(Blueprints.label("charges_at"), UiUnits.watts(MAX_IN))
                .spec(Blueprints.label("supplies_up_to"), UiUnits.watts(MAX_OUT))
                .spec(Blueprints.label("voltage"), UiUnits.volts(24.0))
                .spec(Blueprints.label("in_now"), UiUnits.watts(menu.wattsIn()), 0xFF9BE34A)
                .spec(Blueprints.label("out_now"), UiUnits.watts(menu.wattsOut()), 0xFF5FB8FF)
                .note(Blueprints.note("battery"));
    }

    // --- what the cell holds and what it is doing -------------------------------

    @Override
    protected UiStatus status() {
        // The link decides which tip text SUPPLYING and IDLE show; the other statuses ignore it.
        final boolean banks = menu.link() == BatteryBankBlockEntity.Link.BANKS;
        // The switch covers every status. Only EMPTY and NO_WIRE pass true as the last argument,
        // and only those two use the amber colour.
        return switch (menu.status()) {
            case SUPPLYING -> new UiStatus(tr("status.supplying"),
                    tr(banks ? "status.supplying.banks" : "status.supplying.source"), 0xFF5FB8FF, false);
            case CHARGING -> new UiStatus(tr("status.charging"),
                    tr("status.charging.tip"), 0xFF9BE34A, false);
            case EMPTY -> new UiStatus(tr("status.empty"),
                    tr("status.empty.tip"), 0xFFFFB319, true);
            case NO_WIRE -> new UiStatus(tr("status.no_wire"),
                    tr("status.no_wire.tip"), 0xFFFFB319, true);
            case FULL -> new UiStatus(tr("status.full"),
                    tr("status.full.tip"), 0xFF9BE34A, false);
            case IDLE -> new UiStatus(tr("status.idle"),
                    tr(banks ? "status.idle.banks" : "status.idle.source"), 0xFFCDBFA5, false);
        };
    }

    // --- the level itself ------------------------------------------------------

    /** The shown charge as a fraction of capacity, clamped to 0..1. */
    private float fraction() {
        // For example, 36000 J shown of a 48000 J capacity gives 0.75. The clamp keeps a shown
        // value above capacity from overfilling the gauge.
        return Math.clamp(stored.shown / menu.capacityJoules(), 0F, 1F);
    }

    @Override
    protected void drawBody(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        stored.update(menu.storedJoules());
        in.update(menu.wattsIn());
        out.update(menu.wattsOut());
        final var status = menu.status();
        final float charge = fraction();

        // ---- the gauge -----------------------------------------------------------
        final int fill = charge < 0.2F ? 0xFFFFB319 : 0xFF9BE34A;
        // Terminal on top, then the casing and its inner body.
        Ui.roundRect(g, 34, 36, 18, 6, 2, 0xFF5A5046);
        // The casing is drawn 2 px larger on each side than the body at BX, BY, BW, BH, which the
        // next call fills with literal numbers.
        Ui.roundRect(g, 16, 40, 54, 77, 5, 0xFF0E0C0A);
        Ui.roundGradient(g, 18, 42, 50, 73, 4, 0xFF231F1B, 0xFF15130F);
        // Five cells filled bottom to top, each showing its share of the charge.
        final int inset = 3;
        // Integer division: (73 - 6 - 3 * 4) / 5 = 11 px per cell, and 5 * 11 + 4 * 3 + 6 = 73
        // fills the body exactly.
        final int cell = (BH - 2 * inset - GAP * (CELLS - 1)) / CELLS;
        for (int i = 0; i < CELLS; i++) {
            final int left = BX + inset;
            final int width = BW - 2 * inset;
            // Cell 0 is the bottom one: i = 0 gives top 42 + 3 + 4 * 14 = 101, and i = 4 gives 45.
            final int top = BY + inset + (CELLS - 1 - i) * (cell + GAP);
            Ui.roundRect(g, left, top, width, cell, 2, 0xFF2A2621);
            // Each cell takes one fifth of the charge. At 0.5, charge * 5 = 2.5, so cells 0 and 1
            // are full, cell 2 is half and cells 3 and 4 are empty.
            final float level = Math.clamp(charge * CELLS - i, 0F, 1F);
            // A half-full cell lights Math.round(11 * 0.5) = 6 px, measured up from its bottom
            // edge.
            final int lit = Math.round(cell * level);
            if (lit <= 0) continue;
            Ui.roundGradient(g, left, top + cell - lit, width, lit, 2,
                    Ui.shade(fill, 1.2F), Ui.shade(fill, 0.7F));
            // A 1 px highlight just under the lit top, drawn only when there is room for it inside
            // the fill.
            if (lit > 2) g.fill(left + 1, top + cell - lit + 1, left + width - 1, top + cell - lit + 2, 0x50FFFFFF);
        }

        // A moving line across the body: upward while charging, downward while supplying.
        if (status == BatteryBankBlockEntity.Status.CHARGING
                || status == BatteryBankBlockEntity.Status.SUPPLYING) {
            final boolean charging = status == BatteryBankBlockEntity.Status.CHARGING;
            final float period = 1.3F;
            // t runs from 0 to 1 once every 1.3 seconds. While charging at t = 0.5, y = 42 + 73 -
            // 36.5 = 78.5, which is drawn at row 79.
            final float t = (Ui.seconds() % period) / period;
            final float y = charging ? BY + BH - t * BH : BY + t * BH;
            final int glow = charging ? 0xFF9BE34A : 0xFF5FB8FF;
            // The scissor keeps the line inside the body even at the ends of its sweep.
            g.enableScissor(BX, BY, BX + BW, BY + BH);
            g.fill(BX + 2, Math.round(y), BX + BW - 2, Math.round(y) + 1, Ui.alpha(glow, 0.8F));
            g.disableScissor();
        }

        // ---- the two channels: name, number, bar --------------------------------
        UiBar.draw(g, RIGHT_X, 77, RIGHT_W, 6, in, MAX_IN, 0xFF9BE34A, false, 0, status == BatteryBankBlockEntity.Status.CHARGING, 0F, 0);
        // The last boolean argument of each bar is true only while the status matches that bar's
        // direction.
        UiBar.draw(g, RIGHT_X, 99, RIGHT_W, 6, out, MAX_OUT, 0xFF5FB8FF, false, 0, status == BatteryBankBlockEntity.Status.SUPPLYING, 0F, 0);
    }

    @Override
    protected void drawForeground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        final int right = RIGHT_X + RIGHT_W;

        // ---- the charge ---------------------------------------------------------
        final Component pct = Component.literal(Math.round(fraction() * 100) + "%");
        // The section title is shortened by the width of the percentage plus 4 px, so the two
        // texts do not overlap.
        section(g, RIGHT_X, 34, RIGHT_W - font.width(pct) - 4, tr("stored"), 0xFF9BE34A);
        Ui.textRight(g, font, pct, right, 33, 0xFF9BE34A, false);

        // Drawn at 1.5 times normal size. The colour dims once less than half a joule is shown.
        Ui.textScaled(g, font, kilojoules(stored.shown), RIGHT_X, 46, 1.5F,
                stored.shown > 0.5F ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        Ui.textRight(g, font, tr("of", kilojoules(menu.capacityJoules())), right, 49, 0xFFA0937D, false);

        // ---- the two channels: current watts against the maximum ----------------
        Ui.text(g, font, tr("in"), RIGHT_X, 67, 0xFFCDBFA5);
        // A rate at or below 0.05 W is drawn in the muted colour.
        Ui.textRight(g, font, tr("watts_of", number(in.shown), number(MAX_IN)),
                right, 67, in.shown > 0.05F ? 0xFF9BE34A : 0xFFA0937D, false);

        Ui.text(g, font, tr("out"), RIGHT_X, 89, 0xFFCDBFA5);
        Ui.textRight(g, font, tr("watts_of", number(out.shown), number(MAX_OUT)),
                right, 89, out.shown > 0.05F ? 0xFF5FB8FF : 0xFFA0937D, false);

        // ---- time estimate ------------------------------------------------------
        final Component[] eta = eta();
        Ui.text(g, font, eta[0], RIGHT_X, 111, 0xFFCDBFA5);
        Ui.textRight(g, font, eta[1], right, 111, 0xFFF1E6D0, false);

        // ---- link hint, at most three lines -------------------------------------
        final List<FormattedCharSequence> lines = font.split(tr(
                switch (menu.link()) {
                    case NONE -> "hint.none";
                    case SOURCE -> "hint.source";
                    case BANKS -> "hint.banks";
                }), 204);
        // The hint is wrapped to 204 px and cut to three lines spaced 10 px apart from y 124, so
        // longer translations lose their tail.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.text(font, lines.get(i), 10, 124 + i * 10, 0xFFCDBFA5, false);
        }

        // ---- tooltips -----------------------------------------------------------
        tip(16, 36, 54, 81, 0xFF9BE34A, tr("charge"), tr("charge.tip"));
        // Each tooltip rectangle covers the label, number and bar of one channel.
        tip(RIGHT_X, 64, RIGHT_W, 21, 0xFF9BE34A, tr("in"), tr("in.tip"));
        tip(RIGHT_X, 86, RIGHT_W, 21, 0xFF5FB8FF, tr("out"), tr("out.tip"));
        tip(RIGHT_X, 108, RIGHT_W, 12, 0xFF9BE34A, eta[0], tr("eta.tip"));
    }

    /** The estimate's label and value: time to full while charging, time left while supplying. */
    private Component[] eta() {
        final float stored = menu.storedJoules();
        final float cap = menu.capacityJoules();
        // The 0.01 W thresholds keep the estimate from dividing by a near-zero rate. With a 48000
        // J capacity, 12000 J stored and 48 W in, 36000 / 48 = 750 s gives 00:12:30.
        if (menu.status() == BatteryBankBlockEntity.Status.CHARGING && menu.wattsIn() > 0.01F) {
            return new Component[]{tr("full_in"), Component.literal(clock((cap - stored) / menu.wattsIn()))};
        }
        if (menu.status() == BatteryBankBlockEntity.Status.SUPPLYING && menu.wattsOut() > 0.01F) {
            return new Component[]{tr("lasts"), Component.literal(clock(stored / menu.wattsOut()))};
        }
        return new Component[]{tr("at_rate"),
                tr(menu.status() == BatteryBankBlockEntity.Status.FULL ? "eta.full" : "eta.none")};
    }

    /** Seconds as hh:mm:ss, rounded up, never negative. */
    private static String clock(final float seconds) {
        // Rounding up means any remainder counts as a full second: 3725.2 becomes 3726 and prints
        // 01:02:06. Hours are not wrapped, so they can exceed two digits.
        final long s = (long) Math.ceil(Math.max(0F, seconds));
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** Joules as kilojoules with one decimal. */
    private static Component kilojoules(final float joules) {
        // 12345 J is passed as the text "12.3" into the translated unit.
        return Component.translatable("gui.melnevex_tech.unit.kilojoules",
                String.format(Locale.ROOT, "%.1f", joules / 1000F));
    }

    /** Whole numbers from 10 up, one decimal below. */
    private static String number(final float watts) {
        // 47.6 prints as 48 and 9.5 prints as 9.5. Values just under 10, such as 9.96, round up to
        // "10.0" in the decimal branch.
        return watts >= 10 ? Integer.toString(Math.round(watts)) : String.format(Locale.ROOT, "%.1f", watts);
    }
}
