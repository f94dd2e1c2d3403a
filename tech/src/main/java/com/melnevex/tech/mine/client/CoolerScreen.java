/*
 * Draws the Air Cooler's container screen: a blueprint panel built from the cooler tier and menu
 * value 16, a status band whose color and pulse follow the block entity's status, two animated
 * bars in drawBody, and labelled rows in drawForeground. Every number comes from the menu on each
 * frame, mostly as integer values that are scaled here (most divided by 100, the tank kept in mB).
 * The bar, row and temperature helpers are borrowed from FanScreen, so changes to those helpers
 * alter both screens.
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
import com.melnevex.tech.mine.vent.AirCoolerBlockEntity;
import com.melnevex.tech.mine.vent.CoolerMenu;
import com.melnevex.tech.mine.vent.CoolerTier;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Air Cooler GUI, built on {@link UiContainerScreen}.
 *
 * <ul>
 *   <li><b>status band</b> — live state (cooling / cool enough / no power /
 *       no water / front blocked / open air / rebuilding / off),
 *   <li><b>meters</b> — cooler duty and the water tank,
 *   <li><b>left - AIR</b>: air temperature, the temperature the cooler holds,
 *       the still-air temperature, duty, heat taken, maximum, COP and volume,
 *   <li><b>right - WATER</b>: tank, boil-off,
 *   <li><b>MACHINE</b>: draw and power buffer,
 *   <li><b>HOW IT WORKS</b> footer + how.tip.
 * </ul>
 */
public final class CoolerScreen extends UiContainerScreen<CoolerMenu> {

    /**
     * Screen size passed to the base constructor; every x and y used below is laid out inside this
     * 256 by 196 area.
     */
    public static final int WIDTH = 256;
    public static final int HEIGHT = 196;

    /**
     * Two columns: the left one spans x 10 to 126 and the right one x 136 to 246, leaving a
     * 10-pixel gutter between them.
     */
    private static final int LX = 10;
    private static final int LW = 116;
    private static final int RX = 136;
    private static final int RW = 110;

    /**
     * Held across frames so each bar is fed a new share through update and then drawn from its
     * shown value.
     */
    private final UiValue duty = new UiValue();
    private final UiValue water = new UiValue();

    public CoolerScreen(CoolerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, -12590896);
    }

    /**
     * Prefixes every key with the air cooler's namespace; args fill the translation's
     * placeholders.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.air_cooler." + key, args);
    }

    @Override protected Tier tier() { return menu.tier().tier(); }
    @Override protected String helpTopic() { return "mine_air"; }
    /**
     * Band width LW + RW + 10 = 236, so it runs from x 10 to 246, the right edge of the right
     * column.
     */
    @Override protected int[] statusBand() { return new int[]{LX, 180, LW + RW + 10}; }

    @Override
    protected UiBlueprint blueprint() {
        CoolerTier t = menu.tier();
        // Each of the three build steps gets its done flag from Blueprints.done applied to this
        // value and the step index 0 to 2.
        int bits = menu.get(16);
        UiBlueprint bp = new UiBlueprint()
                .port(UiBlueprint.Face.FRONT, UiBlueprint.Kind.HEAT, PortMode.INPUT)
                .ports(UiBlueprint.Kind.POWER, PortMode.INPUT, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM, UiBlueprint.Face.BACK)
                .ports(UiBlueprint.Kind.FLUID, PortMode.INPUT, UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP, UiBlueprint.Face.BOTTOM, UiBlueprint.Face.BACK);
        for (int i = 0; i < 3; i++) bp.step(Blueprints.step("air_cooler", i + 1), Blueprints.done(bits, i));
        // The water spec is a fixed 1000 mB, the same figure drawBody divides the tank reading by.
        return bp
                .spec(tr("bp.cooling"), UiUnits.watts(t.coolingWatts()))
                .spec(Blueprints.label("draw"), UiUnits.watts(t.watts()), -6560950)
                .spec(tr("bp.cop"), Component.literal(String.format(Locale.ROOT, "%.1f", t.cop())))
                .spec(tr("bp.water"), Component.literal("1000 mB"))
                .note(Blueprints.note("air_cooler"));
    }

    @Override
    protected UiStatus status() {
        AirCoolerBlockEntity.Status s = menu.status();
        // A switch expression must cover every Status constant, so adding one to the enum will not
        // compile until it gets a color here.
        int color = switch (s) {
            case COOLING -> -6560950;
            case COOL_ENOUGH -> -10503937;
            case NO_POWER, NO_WATER, FRONT_BLOCKED -> -45747;
            case OPEN_AIR, REBUILDING -> -19687;
            case OFF -> -3293275;
        };
        // Pulses only when the color is the one shared by NO_POWER, NO_WATER and FRONT_BLOCKED;
        // the title and tooltip keys are built from the status key.
        return new UiStatus(tr("status." + s.key()), tr("status." + s.key() + ".tip"),
                color, color == -45747);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Duty is read as a share from 0 to 1; the bar clamps anything outside that range.
        duty.update((float) menu.duty());
        FanScreen.bar(g, LX, 100, LW, duty.shown, -12590896);
        // Tank in mB over 1000 gives the fill share; for example 250 mB gives 0.25, so a 110-pixel
        // bar fills 28 pixels.
        water.update(menu.get(8) / 1000f);
        FanScreen.bar(g, RX, 72, RW, water.shown, -10503937);
    }

    @Override
    protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // ---- LEFT - AIR ----------------------------------------------------
        section(g, LX, 30, LW, tr("air"), -12590896);
        // Value 2 is the air temperature, stamped large; values 1 and 3 below give the held and
        // still-air temperatures.
        double air = menu.celsius(2);
        Ui.stamp(g, font, FanScreen.celsius(air), LX, 42, 2, -923952);
        Ui.text(g, font, tr("holds", FanScreen.celsius(menu.celsius(1))), LX, 60, -3293275);
        FanScreen.row(g, font, LX, 74, LW, tr("still"),
                FanScreen.celsius(menu.celsius(3)), -38100);
        tip(LX, 40, LW, 44, -12590896, tr("air"), tr("air.tip"));

        // Duty rounded to a whole percent, for example 0.375 becomes 38%.
        FanScreen.row(g, font, LX, 88, LW, tr("duty"),
                Component.literal(Math.round(menu.duty() * 100) + "%"), -923952);
        // Heat taken and the maximum are stored in hundredths of a watt, so 12345 shows as 123.45
        // W.
        FanScreen.row(g, font, LX, 112, LW, tr("taking"),
                UiUnits.watts(menu.get(5) / 100.0), -12590896);
        FanScreen.row(g, font, LX, 124, LW, tr("most"),
                UiUnits.watts(menu.get(6) / 100.0), -3293275);
        // COP is also in hundredths: 345 is shown as 3.45.
        FanScreen.row(g, font, LX, 136, LW, tr("cop"),
                Component.literal(String.format(Locale.ROOT, "%.2f", menu.get(7) / 100.0)), -3293275);
        // A volume of zero or less shows a dash rather than 0 m³.
        int volume = menu.get(10);
        FanScreen.row(g, font, LX, 148, LW, tr("volume"),
                volume > 0 ? Component.literal(volume + " m\u00b3") : Component.literal("\u2014"), -3293275);
        tip(LX, 86, LW, 72, -12590896, tr("duty"), tr("duty.tip"));

        // ---- RIGHT - WATER -------------------------------------------------
        section(g, RX, 30, RW, tr("water"), -10503937);
        // The tank is shown raw in mB, the same value the water bar divides by 1000.
        FanScreen.row(g, font, RX, 42, RW, tr("tank"),
                Component.literal(menu.get(8) + " mB"), -923952);
        FanScreen.row(g, font, RX, 54, RW, tr("boils_off"),
                tr("per_hour", menu.get(9)), -3293275);
        tip(RX, 40, RW, 38, -10503937, tr("water"), tr("water.tip"));

        // ---- RIGHT - MACHINE -----------------------------------------------
        section(g, RX, 90, RW, Component.translatable("gui.melnevex_tech.furnace.power"), -6560950);
        // The draw figure turns to the grey value whenever duty is zero.
        FanScreen.row(g, font, RX, 102, RW, tr("draw"), UiUnits.watts(menu.watts()),
                menu.duty() > 0 ? -923952 : -6253699);
        // Stored and maximum energy are both in hundredths of a joule, for example 12340 and 50000
        // show as 123.4 / 500.0 J.
        FanScreen.row(g, font, RX, 114, RW, tr("store"),
                Component.literal(String.format(Locale.ROOT, "%.1f / %.1f J",
                        menu.get(12) / 100.0, menu.get(13) / 100.0)),
                -3293275);
        tip(RX, 100, RW, 24, -6560950, Component.translatable("gui.melnevex_tech.furnace.power"),
                tr("power.tip", UiUnits.watts(menu.tier().watts())));

        // The footer's tip area is 236 wide, matching the status band, so hovering anywhere along
        // the line shows how.tip.
        Ui.text(g, font, tr("how"), LX, 164, -12590896);
        tip(LX, 162, LW + RW + 10, 11, -12590896, tr("how"), tr("how.tip"));
    }
}
