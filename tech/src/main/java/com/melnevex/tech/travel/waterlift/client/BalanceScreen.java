/*
 * Draws the balance lift head's screen entirely from numbered menu slots read through get(i),
 * several of them fixed-point: run length (slot 5) and car A's depth (slot 4) in tenths of a
 * metre, pace (slot 6) in hundredths. drawBody paints the two shaft lanes and the head's water
 * bar. drawForeground lays out the balance, water and joule sections with their hover tips. Car
 * B's depth is derived as run length minus car A's depth, so the two cars always mirror each
 * other. Both spec() and tier() clamp menu.tier() before using it.
 */
package com.melnevex.tech.travel.waterlift.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.client.units.UnitDisplay;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.travel.waterlift.BalanceHeadBlockEntity;
import com.melnevex.tech.travel.waterlift.BalanceMenu;
import com.melnevex.tech.travel.waterlift.BalanceTier;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for the balance lift head: the two shafts with their cars on the
 * left, and the balance, water and trip energy readouts on the right.
 */
public final class BalanceScreen extends UiContainerScreen<BalanceMenu> {

    /**
     * Fixed panel size handed to the superclass constructor; the layout constants below must fit
     * inside it.
     */
    public static final int WIDTH = 236;
    public static final int HEIGHT = 196;

    // The two shaft lanes on the left, and the readout column on the right.
    private static final int SHAFT_Y = 36;
    private static final int SHAFT_H = 132;
    private static final int SHAFT_W = 16;
    /**
     * With 16 px lanes, A spans 12–28 and B spans 34–50, leaving a 6 px gap; the readout column
     * starts at 60, 10 px past lane B.
     */
    private static final int A_X = 12;
    private static final int B_X = 34;
    private static final int RIGHT_X = 60;
    /**
     * RIGHT_X + RIGHT_W = 226, leaving 10 px before the 236 px edge; joule figures are
     * right-aligned to 226.
     */
    private static final int RIGHT_W = 166;

    /**
     * Kept across frames and refreshed from slot 12 in drawBody just before the bar reads it.
     */
    private final UiValue headWater = new UiValue();

    public BalanceScreen(BalanceMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFF5FB8FF);
    }

    private static Component tr(String key, Object... a) {
        // Every key gets the screen's prefix, so tr("litres", 400) looks up
        // gui.melnevex_tech.balance.litres with 400 as its argument.
        return Component.translatable("gui.melnevex_tech.balance." + key, a);
    }

    private static String one(double v) {
        // Locale.ROOT keeps a dot as the decimal mark in every locale, e.g. 17 / 10.0 prints
        // "1.7".
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private int get(int i) {
        return menu.get(i);
    }

    private BalanceTier spec() {
        // Clamping first means an out-of-range tier from the menu still maps to a BalanceTier.
        return BalanceTier.of(Tier.clamp(menu.tier()));
    }

    @Override
    protected String helpTopic() {
        return "lifts";
    }

    @Override
    protected Tier tier() {
        return Tier.clamp(menu.tier());
    }

    @Override
    protected int[] statusBand() {
        return new int[] {10, 176, 216};
    }

    @Override
    protected UiBlueprint blueprint() {
        // Fluid input is offered on five faces; the tank, speed, rope and fill specs come from the
        // clamped tier. The margin is a fixed 50 kg, and the water level line reads slot 27; these
        // last two use the highlight colour.
        var bp = new UiBlueprint()
                .ports(UiBlueprint.Kind.FLUID, PortMode.INPUT,
                        new UiBlueprint.Face[] {UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.BACK,
                                UiBlueprint.Face.FRONT, UiBlueprint.Face.TOP})
                .spec(Blueprints.label("balance_tank"), tr("litres", spec().tankL()))
                .spec(Blueprints.label("balance_speed"), tr("mps", one(spec().speed())))
                .spec(Blueprints.label("balance_rope"), UnitDisplay.literal(spec().rope() + " m"))
                .spec(Blueprints.label("balance_fill"), tr("litres_per_s", spec().fillMbps()))
                .spec(Blueprints.label("balance_margin"), tr("kg", Math.round(50.0)),
                        0xFFFFB319)
                .spec(Blueprints.label("balance_water_at"), tr("y_or_higher", get(27)), 0xFFFFB319);
        // Six setup steps, each paired with the matching menu.setup(s) flag.
        for (int s = 0; s < 6; s++) {
            bp.step(Blueprints.step("balance_head", s), menu.setup(s));
        }
        return bp.note(Blueprints.note("balance_head"));
    }

    @Override
    protected UiStatus status() {
        var s = menu.status();
        // The tip is built once so both switches share it: TOO_HEAVY adds slot 14 and the tank
        // capacity, NEEDS_WATER only slot 14, and every other status uses its plain tip key.
        Component tip = switch (s) {
            case TOO_HEAVY -> tr("status.too_heavy.tip", get(14), spec().tankL());
            case NEEDS_WATER -> tr("status.needs_water.tip", get(14));
            default -> tr("status." + s.key() + ".tip");
        };
        // Colour by status group; only the default branch passes true as the final flag.
        return switch (s) {
            case RUNNING, FILLING, DRAINING -> new UiStatus(tr("status." + s.key()), tip, 0xFF9BE34A, false);
            case READY -> new UiStatus(tr("status." + s.key()), tip, 0xFFCDBFA5, false);
            case BLOCKED, STALLED -> new UiStatus(tr("status." + s.key()), tip, 0xFFFF4D4D, false);
            default -> new UiStatus(tr("status." + s.key()), tip, 0xFFFFB319, true);
        };
    }

    /**
     * Screen y of a car hanging {@code below} metres down the shaft, scaled
     * to the current run length.
     */
    private int carY(double below) {
        double reach = get(5) / 10.0;
        // A zero or negative run length gives f = 0, which avoids dividing by zero and pins the
        // car at the top. The clamp keeps an overshooting car inside the lane.
        double f = reach <= 0 ? 0 : Math.clamp(below / reach, 0.0, 1.0);
        // Maps f onto y from 44 (SHAFT_Y + 8) to 152 (44 + 108); e.g. f = 0.5 gives 44 + 54 = 98.
        return (int) Math.round((SHAFT_Y + 8) + f * (SHAFT_H - 24));
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        double reach = get(5) / 10.0;
        double below = get(4) / 10.0;
        boolean nearTanksA = get(7) != 0;
        boolean busy = get(6) != 0;
        // Floor of 1 so drawShaft's water / litres never divides by zero.
        int litres = Math.max(1, spec().tankL());

        // While the lift is busy, exactly one car gets the falling arrow: A when slot 7 is set, B
        // otherwise.
        drawShaft(g, A_X, get(2) != 0, below,
                get(8), litres, busy && nearTanksA);
        drawShaft(g, B_X, get(3) != 0, reach - below,
                get(9), litres, busy && !nearTanksA);

        // A cap across both shafts, then the head's water level bar.
        g.fill(A_X - 2, SHAFT_Y - 4, B_X + SHAFT_W + 2, SHAFT_Y + 1, accent);
        headWater.update(get(12));
        // The bar's maximum is floored at 1. When slot 15 is zero (no natural source) the bar
        // pulses at 0.4 plus 0.3 times Ui.pulse. The fill flag is on only while the status is
        // FILLING.
        UiBar.draw(g, RIGHT_X, SHAFT_Y + 56, RIGHT_W, 7, headWater, Math.max(1, get(13)),
                0xFF5FB8FF, false, get(15) == 0 ? 0.4F + 0.3F * Ui.pulse(1.4f) : 0f,
                menu.status() == BalanceHeadBlockEntity.Status.FILLING, 0f, 0);
    }

    /**
     * One shaft lane: the well and its floor hatch, and, when a car is there,
     * the rope, the car with its tank filled to {@code water}, and an arrow
     * under it when it is the one heading down.
     */
    private void drawShaft(GuiGraphicsExtractor g, int x, boolean present, double below, int water, int litres,
            boolean falling) {
        // The well and floor are drawn before the presence check, so an empty lane still shows.
        Ui.well(g, x, SHAFT_Y, SHAFT_W, SHAFT_H, 2);
        // Hatched floor at the bottom of the shaft.
        Ui.hatch(g, x + 1, SHAFT_Y + SHAFT_H - 7, SHAFT_W - 2, 5, 0xFF5A5046, 3);
        if (!present) {
            return;
        }
        int cy = carY(below);
        // The rope from the top down to the car.
        g.fill(x + SHAFT_W / 2, SHAFT_Y + 1, x + SHAFT_W / 2 + 1, cy - 8, 0xFFB08A58);
        // The car's tank and body.
        Ui.plate(g, x + 2, cy - 8, SHAFT_W - 4, 5, 0xFF2A2621, false);
        // The tank is at most 10 px wide (SHAFT_W - 6); 200 of 400 litres gives round(10 × 0.5) =
        // 5 px, and min caps an overfull tank at full width.
        int fillW = Math.round((SHAFT_W - 6) * Math.min(1f, (float) water / litres));
        if (fillW > 0) {
            g.fill(x + 3, cy - 7, x + 3 + fillW, cy - 4, 0xFF5FB8FF);
        }
        // The descending car is tinted differently; the other car uses the screen accent.
        Ui.plate(g, x + 2, cy - 2, SHAFT_W - 4, 8, falling ? 0xFF9BE34A : accent, false);
        // A small downward arrow under the falling car.
        if (falling) {
            // Three rows whose widths narrow 5, 3, 1 px around the lane centre, forming a downward
            // point.
            for (int dy = 0; dy < 3; dy++) {
                g.fill(x + SHAFT_W / 2 - 2 + dy, cy + 8 + dy, x + SHAFT_W / 2 + 3 - dy, cy + 9 + dy, 0xFF9BE34A);
            }
        }
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // ---- right column: balance ----------------------------------------
        section(g, RIGHT_X, SHAFT_Y - 4, RIGHT_W, tr("balance"), accent);
        // One line per side, with that car's water.
        Ui.text(g, font, tr("side_a", get(10), get(8)),
                RIGHT_X, SHAFT_Y + 8, 0xFFF1E6D0);
        Ui.text(g, font, tr("side_b", get(11), get(9)),
                RIGHT_X, SHAFT_Y + 18, 0xFFF1E6D0);
        int pace = get(6);
        // A zero pace shows the idle text with the run length; otherwise pace is in hundredths,
        // e.g. 150 shows as "1.5".
        Ui.text(g, font, pace == 0 ? tr("still", one(get(5) / 10.0))
                : tr("moving", one(pace / 100.0)), RIGHT_X, SHAFT_Y + 28, pace == 0 ? 0xFFCDBFA5 : 0xFF9BE34A);
        tip(RIGHT_X, SHAFT_Y + 6, RIGHT_W, 32, accent,
                new Component[] {tr("balance"), tr("balance.tip", Math.round(50.0)),
                        tr("shafts", one(get(28) / 10.0), one(get(29) / 10.0),
                                one(get(5) / 10.0))});

        // ---- water: the head ---------------------------------------------
        section(g, RIGHT_X, SHAFT_Y + 40, RIGHT_W, tr("water"), 0xFF5FB8FF);
        // Centred over the bar at x = 143 (60 + 166 / 2).
        UiBar.label(g, font, UiUnits.millibuckets(get(12)), RIGHT_X + RIGHT_W / 2, SHAFT_Y + 55,
                0xFFF1E6D0);
        boolean natural = get(15) != 0;
        int sort = get(17);
        // A natural source (slot 15) takes precedence. Otherwise slot 17 picks the text: 0 means
        // no source, 1 the pump text, and any other value the tank text, the last two filled from
        // slots 16 and 27.
        Component source = natural ? tr("natural", get(18))
                : sort == 0 ? tr("no_source")
                        : tr(sort == 1 ? "low_pump" : "low_tank",
                                get(16), get(27));
        // The ticker takes the resolved string; the same Component is reused as the tooltip's last
        // line.
        Ui.ticker(g, font, source.getString(), RIGHT_X, SHAFT_Y + 66, RIGHT_W, natural ? 0xFF9BE34A : 0xFFFFB319);
        tip(RIGHT_X, SHAFT_Y + 52, RIGHT_W, 24, 0xFF5FB8FF,
                new Component[] {tr("water"), tr("water.tip", get(27)), source});

        // ---- joules: where the trip energy went ---------------------------
        int jy = SHAFT_Y + 80;
        section(g, RIGHT_X, jy, RIGHT_W, tr("joules"), 0xFFFFB319);
        // Per-trip figures come from slots 19–22 via menu.tripJ; the tooltip totals use slots 23
        // and 24 via totalJ, plus slot 25 raw.
        joules(g, jy + 12, "joules.water", menu.tripJ(19), 0xFF5FB8FF);
        joules(g, jy + 22, "joules.raised", menu.tripJ(20), 0xFFF1E6D0);
        joules(g, jy + 32, "joules.friction", menu.tripJ(21), 0xFFCDBFA5);
        joules(g, jy + 42, "joules.brake", menu.tripJ(22), 0xFFFF6B2C);
        tip(RIGHT_X, jy + 10, RIGHT_W, 42, 0xFFFFB319,
                new Component[] {tr("joules"), tr("joules.tip"),
                        tr("joules.total", UiUnits.joules(menu.totalJ(23)),
                                UiUnits.joules(menu.totalJ(24)), get(25))});

        // ---- tooltip over both shafts ------------------------------------
        tip(A_X, SHAFT_Y, B_X + SHAFT_W - A_X, SHAFT_H, accent,
                new Component[] {tr("shafts_title"), tr("shafts.tip")});
    }

    /** One joule row: the label left, the figure right. */
    private void joules(GuiGraphicsExtractor g, int y, String key, double j, int color) {
        // Label at the column's left edge, figure right-aligned to x = 226.
        Ui.text(g, font, tr(key), RIGHT_X, y, color);
        Ui.textRight(g, font, UiUnits.joules(j), RIGHT_X + RIGHT_W, y, color, false);
    }
}
