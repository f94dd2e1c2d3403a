/*
 * Draws the reactor pile GUI from integer slots synced through PileMenu, each read by index and
 * scaled by a fixed divisor (tenths, thousandths or hundred-thousandths). drawBody draws the bars,
 * ticks and reactivity meter, and drawForeground draws the text rows and tooltip regions over
 * them. Both methods use the same hard-coded y positions and column bounds, so moving a row means
 * changing both. blueprint() and status() hand the build checklist, specs and headline state to
 * the UiContainerScreen base class.
 */
package com.melnevex.tech.nuclear.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.client.units.UnitDisplay;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.nuclear.PileMenu;
import com.melnevex.tech.nuclear.PileStructure;
import com.melnevex.tech.nuclear.ReactorModel;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/// The Nuclear Pile screen: reactor readouts in the left column, the reactivity budget in the right one.
/// The power bar is logarithmic and carries a rated tick and a trip tick.
public final class PileScreen extends UiContainerScreen<PileMenu> {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 204;

    /**
     * Left column spans x 10 to 126 and right column spans x 136 to 246; the footer tickers span
     * both (width LW + RW + 10 = 236).
     */
    private static final int LX = 10, LW = 116;
    private static final int RX = 136, RW = 110;

    /**
     * Base-10 exponents of the power axis ends, 10^-1 W to 10^6 W, a span of 7 decades.
     */
    private static final double LOG_MIN = -1.0;
    private static final double LOG_MAX = 6.0;
    /**
     * Core temperature in °C at which the core bar is full.
     */
    private static final double MAX_C = 600.0;

    /**
     * Each is fed its target share at the start of drawBody, and its shown value is what the bar
     * draws.
     */
    private final UiValue power = new UiValue();
    private final UiValue core = new UiValue();
    private final UiValue rods = new UiValue();

    public PileScreen(final PileMenu menu, final Inventory inv, final Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, -19687);
    }

    private static Component tr(final String key, final Object... args) {
        return Component.translatable("gui.melnevex_tech.pile." + key, args);
    }

    @Override
    protected String helpTopic() {
        return "nuclear";
    }

    @Override
    protected Tier tier() {
        return Tier.T5;
    }

    @Override
    protected int[] statusBand() {
        return new int[]{10, 188, 236};
    }

    @Override
    protected UiBlueprint blueprint() {
        // Bit i of slot 33 is passed with the step index to Blueprints.done to mark each of the
        // five build steps.
        final int bits = this.menu.get(33);
        final UiBlueprint bp = new UiBlueprint()
            .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT,
                UiBlueprint.Face.BOTTOM)
            .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.values());
        for (int i = 0; i < 5; i++) {
            bp.step(Blueprints.step("pile", i + 1), Blueprints.done(bits, i));
        }
        // A structure size of zero in x means no size is known yet, so the spec falls back to the
        // literal range "3-11".
        final int sx = this.menu.get(13);
        final int sy = this.menu.get(14);
        final int sz = this.menu.get(15);
        return bp.spec(tr("bp.size"), sx > 0 ? Component.literal(sx + " \u00d7 " + sy + " \u00d7 " + sz)
                : Component.literal("3-11"))
            .spec(tr("bp.rated"), UiUnits.watts(this.menu.watts(26)))
            // k with every rod fully inserted.
            .spec(tr("bp.rods_in"), Component.literal(String.format(Locale.ROOT, "k %.3f",
                1.0 + this.menu.get(35) / 100000.0)))
            // The core temperature trip, and the power trip as a share of rated power.
            .spec(tr("bp.trips"), UnitDisplay.literal(String.format(Locale.ROOT, "%.0f \u00b0C, %.0f%%",
                400.0, 100.0 * 1.1)))
            .spec(tr("bp.boiler"), Component.literal(String.format(Locale.ROOT, "%s, %.1f J/mB",
                UiUnits.si(1500.0) + "W", 1.5)))
            .spec(Blueprints.label("draw"), UiUnits.watts(30.0),
                -6560950)
            .note(Blueprints.note("pile"));
    }

    @Override
    protected UiStatus status() {
        final ReactorModel.State state = this.menu.state();
        // A build problem takes precedence over the reactor state, except on a melted pile.
        if (this.menu.problem() != PileStructure.Problem.NONE && state != ReactorModel.State.MELTED) {
            return new UiStatus(tr("status.not_built"),
                tr("problem." + this.menu.problem().id()), -3293275, true);
        }
        return switch (state) {
            case EMPTY -> new UiStatus(tr("status.empty"), tr("status.empty.tip"), -3293275, true);
            case SUBCRITICAL -> new UiStatus(tr("status.subcritical"), tr("status.subcritical.tip"),
                -4930866, false);
            case CRITICAL -> new UiStatus(tr("status.critical"), tr("status.critical.tip"),
                -6560950, false);
            case SUPERCRITICAL -> new UiStatus(tr("status.supercritical"), tr("status.supercritical.tip"),
                -19687, false);
            // The tooltip key comes from the trip read from slot 9, so each trip cause gets its
            // own explanation.
            case TRIPPED -> new UiStatus(tr("status.tripped"),
                Component.translatable("gui.melnevex_tech.pile.trip." + this.menu.trip(9).id()
                    + ".tip"), -45747, true);
            case MELTED -> new UiStatus(tr("status.melted"), tr("status.melted.tip"), -45747, true);
        };
    }

    /**
     * The meter marker, the large k readout and the budget total all use this colour, so they
     * always agree.
     */
    private int kColor() {
        return switch (this.menu.state()) {
            case SUPERCRITICAL -> -19687;
            case CRITICAL -> -6560950;
            case TRIPPED, MELTED -> -45747;
            default -> -3293275;
        };
    }

    /// Power on a log axis from 0.1 W to 1 MW. Also used for the rated and trip ticks.
    private static float logShare(final double watts) {
        // Zero or negative power would make log10 undefined or -infinity, so it maps to an empty
        // bar.
        if (watts <= 0.0) {
            return 0;
        }
        // For 1000 W: log10 = 3, (3 - (-1)) / 7 = 0.571, about 66 px of the 116-px bar. Values
        // under 0.1 W or over 1 MW clamp to the ends.
        return (float) Math.clamp((Math.log10(watts) - LOG_MIN) / (LOG_MAX - LOG_MIN), 0.0, 1.0);
    }

    @Override
    protected void drawBody(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        this.power.update(logShare(this.menu.watts(3)));
        // Slot 5 is in tenths of a degree, so 3000 is 300 °C, a share of 0.5 of MAX_C.
        this.core.update((float) (this.menu.get(5) / 10.0 / MAX_C));
        // Slot 6 is rod insertion in thousandths, which gives a share from 0 to 1.
        this.rods.update(this.menu.get(6) / 1000.0f);

        // The reactivity meter: k from 0.98 to 1.02, with k = 1 marked in the middle.
        int y = 78;
        Ui.well(g, LX, y, LW, 7, 1);
        // A one-pixel line at the well's midpoint (x = 68) marks k = 1.
        g.fill(LX + LW / 2, y - 2, LX + LW / 2 + 1, y + 9, -10858426);
        final double k = this.menu.k();
        // This is the exact opposite of the condition under which drawForeground shows "k —", so
        // the marker is hidden whenever the dash is shown.
        if (this.menu.get(20) != 0 || k > 0.5) {
            // Using LW - 3 keeps the 3-px marker inside the well. For k = 1.01: (0.03 / 0.04) ×
            // 113 = 84.75, which rounds to 85, so kx = 95.
            final int kx = LX + (int) Math.round(
                Math.clamp((k - 0.98) / 0.04, 0.0, 1.0) * (LW - 3));
            g.fill(kx, y - 1, kx + 3, y + 8, kColor());
        }

        y = 102;
        bar(g, LX, y, LW, this.power.shown, -19687);
        // The rated tick uses power from slot 26; the trip tick at 1.1 × rated matches the 110 %
        // power trip quoted in the blueprint.
        tick(g, LX + Math.round(LW * logShare(this.menu.watts(26))), y, -3293275);
        tick(g, LX + Math.round(LW * logShare(
            this.menu.watts(26) * 1.1)), y, -45747);

        y = 126;
        // The bar switches to the trip colour once the shown temperature passes 400 °C, the same
        // point as the trip tick below.
        bar(g, LX, y, LW, this.core.shown, this.core.shown * MAX_C > 400.0
            ? -45747 : -38100);
        tick(g, LX + (int) Math.round(38.28), y, -10503937);
        // 400 / 600 × 116 = 77.3, which rounds to 77 px.
        tick(g, LX + (int) Math.round(
            400.0 / MAX_C * LW), y, -45747);

        y = 150;
        bar(g, LX, y, LW, this.rods.shown, -4930866);
        // The tick reads slot 7 on the same thousandths scale as the rod bar.
        tick(g, LX + Math.round(LW * this.menu.get(7) / 1000.0f), y, -923952);

        // The budget lines as bars, full width at a reactivity of 0.08.
        final int[] lines = {
            20, 21, 22,
            23, 24, 25
        };
        for (int i = 0; i < lines.length; i++) {
            // Each bar sits 9 px below its text row, which drawForeground places at 42 + 12i.
            final int ly = 42 + 12 * i + 9;
            final double dk = this.menu.get(lines[i]) / 100000.0;
            // The absolute value is used, so negative terms also draw rightward. Slot value 2000
            // gives dk 0.02, then 0.25 × 110 = 27.5, which rounds to a 28-px fill.
            final int w = (int) Math.round(Math.clamp(Math.abs(dk) / 0.08, 0.0, 1.0) * RW);
            // The dark track is drawn first so a zero-width term still shows an empty line.
            g.fill(RX, ly, RX + RW, ly + 1, -14935787);
            if (w > 0) {
                // Row 0 (fuel) and row 4 (rods) get their own colours, and every other term shares
                // one.
                g.fill(RX, ly, RX + w, ly + 1, i == 0 ? -6560950
                    : i == 4 ? -4930866 : -45747);
            }
        }
    }

    private static void bar(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                            final float share, final int color) {
        // A 1-px frame, then the background, then the fill. A share outside 0..1 is clamped, and a
        // fill that rounds to 0 px is skipped.
        g.fill(x - 1, y - 1, x + w + 1, y + 6, -15856630);
        g.fill(x, y, x + w, y + 5, -15396081);
        final int fw = Math.round(w * Math.clamp(share, 0.0f, 1.0f));
        if (fw > 0) {
            g.fill(x, y, x + fw, y + 5, color);
        }
    }

    private static void tick(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
        g.fill(x, y - 2, x + 1, y + 7, color);
    }

    @Override
    protected void drawForeground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
        section(g, LX, 30, LW, tr("reactor"), -19687);
        section(g, RX, 30, RW, tr("budget"), -19687);

        // k at double size; with no fuel reactivity and k well below critical it shows a dash instead.
        final double k = this.menu.k();
        // The dash shows only when slot 20 is zero and k is below 0.5.
        final String kText = this.menu.get(20) == 0 && k < 0.5
            ? "k \u2014" : String.format(Locale.ROOT, "k %.4f", k);
        Ui.stamp(g, this.font, Component.literal(kText), LX, 42, 2.0f, kColor());

        // Slot 28 is in tenths. A positive value picks the doubling text and a negative one the
        // halving text with its magnitude, both rounded; zero shows steady.
        final double ds = this.menu.get(28) / 10.0;
        Component period = ds > 0 ? tr("doubles", Math.round(ds))
            : ds < 0 ? tr("halves", Math.round(-ds)) : tr("steady");
        int periodColor = -3293275;
        final ReactorModel.Trip trip = this.menu.trip(9);
        // An active trip from slot 9 replaces the period text and colour.
        if (trip != ReactorModel.Trip.NONE) {
            period = Component.translatable("gui.melnevex_tech.pile.trip." + trip.id());
            periodColor = -45747;
        }
        // Warn when protection is switched off, otherwise when an alarm is active.
        Component warning = null;
        // Bit 0 of slot 27 clear means protection is off. That warning wins over an alarm read
        // from slot 10.
        if ((this.menu.get(27) & 1) == 0) {
            warning = tr("protection_off");
        } else if (this.menu.trip(10) != ReactorModel.Trip.NONE) {
            warning = tr("alarm");
        }
        int periodRoom = LW;
        if (warning != null) {
            Ui.textRight(g, this.font, warning, LX + LW, 64, -45747, false);
            // The warning is right-aligned, so the period ticker loses its width plus a 4-px gap
            // to avoid overlapping it.
            periodRoom = LW - this.font.width(warning) - 4;
        }
        Ui.ticker(g, this.font, period.getString(), LX, 64, periodRoom, periodColor);

        row(g, LX, 91, LW, tr("power"), UiUnits.watts(this.menu.watts(3)));
        row(g, LX, 115, LW, tr("core"), UnitDisplay.literal(String.format(Locale.ROOT, "%.0f \u00b0C",
            this.menu.get(5) / 10.0)));
        row(g, LX, 139, LW, tr("rods"), tr("rods_in",
            Math.round(this.menu.get(6) / 10.0)));

        // The reactivity budget, one line per term.
        final String[] names = {"fuel", "leakage", "burnup", "spent", "rods", "temperature"};
        final int[] idx = {20, 21,
            22, 23,
            24, 25};
        for (int i = 0; i < names.length; i++) {
            final int y = 42 + 12 * i;
            // The fuel line shows its multiplication factor; the others show signed reactivity.
            final double abs = this.menu.get(idx[i]) / 100000.0
                + (i == 0 && this.menu.get(idx[0]) != 0 ? 1 : 0);
            final String value = i == 0 ? String.format(Locale.ROOT, "%.3f", abs)
                : String.format(Locale.ROOT, "%+.3f", abs);
            row(g, RX, y, RW, tr("line." + names[i]), Component.literal(value),
                i == 0 ? -6560950 : abs < -0.0005 ? -923952 : -6253699);
            tip(RX, y - 1, RW, 11, -19687,
                tr("line." + names[i]), tr("line." + names[i] + ".tip"));
        }
        // A rule under the six budget rows, then the total k in the shared k colour.
        Ui.rule(g, RX, 114, RW, -10858426);
        Ui.text(g, this.font, Component.literal("k"), RX, 117, -923952);
        Ui.textRight(g, this.font, Component.literal(String.format(Locale.ROOT, "%.4f", k)),
            RX + RW, 117, kColor(), false);

        // Heat sent to the boilers and the steam it makes.
        row(g, RX, 130, RW, tr("to_boilers"), UiUnits.watts(this.menu.watts(11)));
        row(g, RX, 142, RW, tr("steam"), tr("steam_rate",
            Math.round(this.menu.steamMbPerS()), this.menu.get(19)));

        // Footer: the fuel line, then the line on how the pile is run.
        final Component fuel = tr("fuel", this.menu.get(16),
            this.menu.get(17),
            this.menu.get(18),
            String.format(Locale.ROOT, "%.1f", this.menu.get(8) / 10.0));
        // Both footer lines scroll within the full 236-px width.
        Ui.ticker(g, this.font, fuel.getString(), LX, 164, LW + RW + 10, -3293275);
        Ui.ticker(g, this.font, tr("how").getString(), LX, 176, LW + RW + 10, -19687);

        // The tooltip regions cover the same y bands as the rows and bars drawn above, so they
        // must move with them.
        tip(LX, 40, LW, 34, -19687, tr("k"), tr("k.tip"));
        tip(LX, 76, LW, 12, -19687, tr("meter"), tr("meter.tip"));
        tip(LX, 89, LW, 20, -19687, tr("power"), tr("power.tip"),
            tr("power.split", UiUnits.watts(this.menu.watts(4)),
                UiUnits.watts(this.menu.watts(36))));
        tip(LX, 113, LW, 20, -38100, tr("core"), tr("core.tip"));
        tip(LX, 137, LW, 20, -4930866, tr("rods"), tr("rods.tip"));
        tip(RX, 128, RW, 24, -10503937, tr("to_boilers"), tr("to_boilers.tip"),
            tr("loss", UiUnits.watts(this.menu.watts(12))));
        tip(LX, 162, LW + RW + 10, 11, -19687, tr("fuel.title"), tr("fuel.tip"));
        tip(LX, 174, LW + RW + 10, 11, -19687, tr("how"), tr("how.tip"));
    }

    private void row(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final Component label, final Component value) {
        row(g, x, y, w, label, value, -923952);
    }

    private void row(final GuiGraphicsExtractor g, final int x, final int y, final int w,
                     final Component label, final Component value, final int color) {
        final String l = label.getString();
        final String v = value.getString();
        final int lw = this.font.width(l);
        final int vw = this.font.width(v);
        // The label keeps at least min(its width, w/3), and more if the value leaves room. With w
        // = 116, a 50-px label and a 40-px value: max(38, 72) = 72, leaving 40 px, so the value
        // fits right-aligned. With a 100-px value: max(38, 12) = 38, leaving 74 px, so the value
        // scrolls.
        final int labelRoom = Math.max(Math.min(lw, w / 3), w - vw - 4);
        final int valueRoom = w - labelRoom - 4;
        Ui.ticker(g, this.font, l, x, y, labelRoom, -3293275);
        if (vw <= valueRoom) {
            Ui.textRight(g, this.font, value, x + w, y, color, false);
        } else {
            Ui.ticker(g, this.font, v, x + w - valueRoom, y, valueRoom, color);
        }
    }
}
