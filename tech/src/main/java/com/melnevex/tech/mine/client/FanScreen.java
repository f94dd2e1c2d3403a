/*
 * Draws the Mine Fan's container screen and holds the small drawing helpers that the Air Cooler
 * screen also calls. The blueprint panel, status band, two animated gauges and the labelled rows
 * all read the menu afresh on each frame. Most values arrive as integers and are scaled here:
 * hundredths for energy and gas percentages, ten-thousandths for the sweep rate, tenths for the
 * cleared volume. A flow above zero counts as running, and that one flag greys the flow stamp and
 * the draw row and hides the half-life.
 */
package com.melnevex.tech.mine.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBlueprint;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.client.ui.UiStatus;
import com.melnevex.core.client.ui.UiUnits;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.client.Blueprints;
import com.melnevex.tech.mine.vent.FanMenu;
import com.melnevex.tech.mine.vent.FanTier;
import com.melnevex.tech.mine.vent.MineFanBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Mine Fan GUI, built on {@link UiContainerScreen}.
 *
 * <ul>
 *   <li><b>status band</b> — live state (running / recirculating / outlet
 *       or intake blocked / intake foul / no power / open air / rebuilding / off),
 *   <li><b>gauges</b> — flow as a share of the rated flow, and the cooling
 *       share between the still-air and intake temperatures,
 *   <li><b>left - AIR</b>: delivered flow, the route (front / ducts and
 *       outlets) and shut outlets,
 *   <li><b>left - HEAT</b>: intake, working and still-air temperatures,
 *   <li><b>right - GAS TESTER</b>: volume, half-life, methane, O<sub>2</sub>,
 *       CO, sweep rate and what the fan has cleared,
 *   <li><b>MACHINE</b>: draw and power buffer,
 *   <li><b>HOW IT WORKS</b> footer + how.tip.
 * </ul>
 */
public final class FanScreen extends UiContainerScreen<FanMenu> {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 196;

    /**
     * Same column grid as the cooler screen: left from x 10 to 126, right from x 136 to 246.
     */
    private static final int LX = 10;
    private static final int LW = 116;
    private static final int RX = 136;
    private static final int RW = 110;

    // Displayed gauge values.
    private final UiValue flow = new UiValue();
    /**
     * Holds the cooling share between frames, the same way flow holds the flow share.
     */
    private final UiValue cool = new UiValue();

    public FanScreen(FanMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, -10503937);
    }

    /**
     * Package-private like num, celsius, bar and row, so other classes in this package can reach
     * it.
     */
    static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.mine_fan." + key, args);
    }

    @Override protected Tier tier() { return menu.tier().tier(); }
    @Override protected String helpTopic() { return "mine_air"; }
    /**
     * The band spans 236 pixels, from the left column's edge to the right column's edge at x 246.
     */
    @Override protected int[] statusBand() { return new int[]{LX, 180, LW + RW + 10}; }

    @Override
    protected UiBlueprint blueprint() {
        FanTier t = menu.tier();
        // The blueprint's three step flags come from this value, through Blueprints.done with the
        // step index 0 to 2.
        int bits = menu.get(21);
        // Air goes in at the back and out at the front; power and data share the four side faces.
        UiBlueprint bp = new UiBlueprint()
                .port(UiBlueprint.Face.FRONT, UiBlueprint.Kind.FLUID, PortMode.OUTPUT)
                .port(UiBlueprint.Face.BACK, UiBlueprint.Kind.FLUID, PortMode.INPUT)
                .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM)
                .ports(UiBlueprint.Kind.DATA, PortMode.BOTH, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM);
        for (int i = 0; i < 3; i++) bp.step(Blueprints.step("mine_fan", i + 1), Blueprints.done(bits, i));
        return bp
                .spec(tr("bp.flow"), Component.literal(num(t.flowM3s()) + " m\u00b3/s"))
                .spec(tr("bp.duct"), tr("blocks", t.ratedDuct()))
                .spec(tr("bp.pressure"), Component.literal(Math.round(t.pressurePa()) + " Pa"))
                .spec(Blueprints.label("draw"), UiUnits.watts(t.watts()), -6560950)
                .spec(Blueprints.label("gas_efficiency"), UiUnits.percent(t.efficiency()))
                .note(Blueprints.note("mine_fan"));
    }

    @Override
    protected UiStatus status() {
        MineFanBlockEntity.Status s = menu.status();
        // The switch must list every Status, so a new status fails to compile until it is given a
        // color.
        int color = switch (s) {
            case RUNNING -> -6560950;
            case RECIRCULATING, OPEN_AIR, REBUILDING, INTAKE_FOUL -> -19687;
            case OUTLET_BLOCKED, INTAKE_BLOCKED, NO_POWER -> -45747;
            case OFF -> -3293275;
        };
        // INTAKE_FOUL shares its color with RECIRCULATING and the others, so it is named here to
        // make it pulse as well.
        boolean pulse = color == -45747 || s == MineFanBlockEntity.Status.INTAKE_FOUL;
        return new UiStatus(tr("status." + s.key()), tr("status." + s.key() + ".tip"), color, pulse);
    }

    /** Two decimals below 10, one decimal below 100, whole numbers above. */
    static String num(double v) {
        // For example 0.5 gives "0.50", 25.34 gives "25.3" and 150.6 gives "151"; Locale.ROOT
        // keeps the decimal point a dot whatever the client locale.
        return v >= 100 ? String.format(Locale.ROOT, "%.0f", v)
                : v >= 10 ? String.format(Locale.ROOT, "%.1f", v)
                : String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * NaN and infinities print as a dash, which lets callers pass readings that have no value yet
     * without checking them first.
     */
    static Component celsius(double c) {
        return Double.isFinite(c) ? UiUnits.celsius(c) : Component.literal("\u2014");
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Flow as a share of this fan's rated flow.
        double rated = Math.max(0.01, menu.tier().flowM3s());
        // The rated flow is floored at 0.01 above, so a tier with zero flow cannot divide by zero
        // here.
        flow.update((float) (menu.flow() / rated));
        bar(g, LX, 72, LW, flow.shown, -10503937);

        // Cooling share: how far the working temperature has moved from the
        // still-air temperature toward the intake temperature.
        double in = menu.celsius(5);
        double out = menu.celsius(6);
        double still = menu.celsius(7);
        // For example still 30, intake 20 and working 25 give (30 - 25) / (30 - 20) = 0.5; when
        // any reading is not finite, or intake is within 0.05 of still-air, the share is 0 so the
        // division never runs on a near-zero gap.
        float share = Double.isFinite(in) && Double.isFinite(out) && Double.isFinite(still)
                && Math.abs(still - in) > 0.05
                ? (float) Math.clamp((still - out) / (still - in), 0, 1) : 0f;
        cool.update(share);
        bar(g, LX, 138, LW, cool.shown, -12590896);
    }

    /**
     * Draws a one-pixel frame around a 5-pixel track, then the filled part on top; y is the top of
     * the track.
     */
    static void bar(GuiGraphicsExtractor g, int x, int y, int w, float share, int color) {
        g.fill(x - 1, y - 1, x + w + 1, y + 6, -15856630);
        g.fill(x, y, x + w, y + 5, -15396081);
        // The share is clamped to 0..1 and rounded, so 0.5 on a 116-pixel bar fills 58 pixels,
        // while 0.004 rounds to 0 and draws no fill.
        int fw = Math.round(w * Math.clamp(share, 0f, 1f));
        if (fw > 0) g.fill(x, y, x + fw, y + 5, color);
    }

    /**
     * Puts the label left-aligned at x in the fixed label color, and the value right-aligned so
     * that it ends at x + w.
     */
    static void row(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                    Component label, Component value, int color) {
        Ui.text(g, font, label, x, y, -3293275);
        Ui.textRight(g, font, value, x + w, y, color, false);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Drives the grey color of the flow stamp and the draw row, and hides the half-life while
        // the fan is stopped.
        boolean running = menu.flow() > 0;

        // ---- LEFT - AIR ----------------------------------------------------
        section(g, LX, 30, LW, tr("air"), -10503937);
        Ui.stamp(g, font, Component.literal(num(menu.flow()) + " m\u00b3/s"),
                LX, 42, 2, running ? -923952 : -6253699);
        int ducts = menu.get(2);
        int outlets = menu.get(3);
        int shut = menu.get(4);
        // No ducts means the route shows as the front face; otherwise it shows the duct and outlet
        // counts.
        Component route = ducts == 0 ? tr("route.front") : tr("route.duct", ducts, outlets);
        Ui.text(g, font, route, LX, 60, -3293275);
        // The count of shut outlets appears at the right end of the route line, and only when it
        // is above zero.
        if (shut > 0) Ui.textRight(g, font, tr("shut", shut), LX + LW, 60, -19687, false);
        // The tooltip shows the tier's rated flow and duct length next to the flow from
        // menu.planFlow.
        tip(LX, 40, LW, 38, -10503937, tr("air"),
                tr("air.tip", num(menu.tier().flowM3s()), menu.tier().ratedDuct()),
                tr("air.now", num(menu.planFlow())));

        // ---- LEFT - HEAT ---------------------------------------------------
        section(g, LX, 90, LW, tr("heat"), -12590896);
        row(g, font, LX, 102, LW, tr("intake"), celsius(menu.celsius(5)), -923952);
        row(g, font, LX, 114, LW, tr("working"), celsius(menu.celsius(6)), -12590896);
        row(g, font, LX, 126, LW, tr("still"), celsius(menu.celsius(7)), -38100);
        tip(LX, 100, LW, 44, -12590896, tr("heat"), tr("heat.tip"));

        // ---- RIGHT - GAS TESTER --------------------------------------------
        section(g, RX, 30, RW, tr("gas"), -19687);
        // A volume of zero or less shows a dash.
        int volume = menu.get(8);
        row(g, font, RX, 42, RW, tr("volume"),
                volume > 0 ? Component.literal(volume + " m\u00b3") : Component.literal("\u2014"), -923952);
        int half = menu.get(9);
        // The half-life shows only while running and when it lies strictly between 0 and 32000
        // seconds; anything else prints a dash.
        row(g, font, RX, 54, RW, tr("halves"),
                half > 0 && half < 32000 && running
                        ? Component.literal(half + " s") : Component.literal("\u2014"), -923952);
        // Both gas readings are stored in hundredths of a percent, so 2090 becomes 20.9%.
        double methane = menu.get(11) / 100.0;
        double oxygen = menu.get(13) / 100.0;
        // Methane takes the pulsing status color at 1.00% and above, a second warning color above
        // 0.01%, and the plain color otherwise.
        row(g, font, RX, 66, RW, tr("methane"),
                Component.literal(String.format(Locale.ROOT, "%.2f%%", methane)),
                methane >= 1.0 ? -45747 : methane > 0.01 ? -19687 : -923952);
        // Oxygen below 19.5% and CO at 35 ppm or more take the same alarm color as a blocked
        // outlet.
        row(g, font, RX, 78, RW, tr("oxygen"),
                Component.literal(String.format(Locale.ROOT, "%.1f%%", oxygen)),
                oxygen < 19.5 ? -45747 : -923952);
        int co = menu.get(12);
        row(g, font, RX, 90, RW, tr("co"), Component.literal(co + " ppm"),
                co >= 35 ? -45747 : -923952);
        // The sweep rate is stored in ten-thousandths, so 1234 shows as 0.123 m³/s.
        row(g, font, RX, 102, RW, tr("sweeping"),
                Component.literal(String.format(Locale.ROOT, "%.3f m\u00b3/s",
                        menu.get(14) / 10000.0)), -923952);
        // The cleared volume is in tenths: 57 shows as 5.7 m³.
        row(g, font, RX, 114, RW, tr("cleared"),
                Component.literal(String.format(Locale.ROOT, "%.1f m\u00b3",
                        menu.get(15) / 10.0)), -6560950);
        tip(RX, 40, RW, 84, -19687, tr("gas"), tr("gas.tip"));

        // ---- RIGHT - MACHINE -----------------------------------------------
        section(g, RX, 130, RW, Component.translatable("gui.melnevex_tech.furnace.power"), -6560950);
        row(g, font, RX, 142, RW, tr("draw"), UiUnits.watts(menu.watts()),
                running ? -923952 : -6253699);
        // Stored and maximum energy are in hundredths of a joule, as on the cooler screen.
        row(g, font, RX, 154, RW, tr("store"),
                Component.literal(String.format(Locale.ROOT, "%.1f / %.1f J",
                        menu.get(17) / 100.0,
                        menu.get(18) / 100.0)), -3293275);
        tip(RX, 140, RW, 24, -6560950, Component.translatable("gui.melnevex_tech.furnace.power"),
                tr("power.tip", UiUnits.watts(menu.tier().watts())));

        // The footer's tip area is 236 wide, so how.tip shows while hovering anywhere along the
        // line.
        Ui.text(g, font, tr("how"), LX, 164, -10503937);
        tip(LX, 162, LW + RW + 10, 11, -10503937, tr("how"), tr("how.tip"));
    }
}
