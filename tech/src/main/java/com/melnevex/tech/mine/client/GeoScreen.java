/*
 * Draws the Geothermal exchanger's screen entirely from the integers its menu syncs. blueprint()
 * builds the spec card: ports, the setup checklist from the SETUP bits, and the tier's probe and
 * example figures. status() turns the synced status into a coloured line, and drawBody() feeds the
 * two tank bars. drawForeground() lays out the probe-string column on the left and the steam and
 * tank columns on the right, with hover tips. Each fixed-point slot is rescaled to its display
 * unit here.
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
import com.melnevex.tech.mine.geo.GeoMenu;
import com.melnevex.tech.mine.geo.GeoPhysics;
import com.melnevex.tech.mine.geo.GeoTier;
import com.melnevex.tech.mine.geo.GeothermalExchangerBlockEntity;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Geothermal exchanger's screen: the probe string's readings on the left,
 * the steam output and the two tanks on the right, all drawn from the values
 * the menu syncs.
 */
public final class GeoScreen extends UiContainerScreen<GeoMenu> {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 196;
    /**
     * The left column spans x 10 to 126 and the right spans 136 to 246, leaving a 10-pixel gutter
     * and a 10-pixel margin inside WIDTH.
     */
    private static final int LX = 10, LW = 116;
    private static final int RX = 136, RW = 110;

    /**
     * Each bar draws its value's shown field rather than the raw fraction; drawBody updates both
     * every frame.
     */
    private final UiValue water = new UiValue();
    private final UiValue steam = new UiValue();

    public GeoScreen(GeoMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, WIDTH, HEIGHT, 0xFFFF6B2C);
    }

    /** The page prefix for every string below, `"gui.melnevex_tech.geothermal."`. */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.melnevex_tech.geothermal." + key, args);
    }

    @Override protected String helpTopic() { return "geothermal"; }

    @Override protected Tier tier() { return menu.tier().tier(); }

    @Override protected int[] statusBand() { return new int[]{10, 180, 236}; }

    @Override protected UiBlueprint blueprint() {
        GeoTier t = menu.tier();
        // bits is passed with each step's zero-based index to Blueprints.done, which decides
        // whether that step shows as done.
        int bits = menu.get(GeoMenu.SETUP);
        UiBlueprint bp = new UiBlueprint()
            .port(UiBlueprint.Face.BOTTOM, UiBlueprint.Kind.HEAT, PortMode.INPUT)
            .ports(UiBlueprint.Kind.FLUID, PortMode.BOTH,
                UiBlueprint.Face.LEFT, UiBlueprint.Face.RIGHT, UiBlueprint.Face.TOP,
                UiBlueprint.Face.BACK, UiBlueprint.Face.FRONT);
        for (int i = 0; i < GeoMenu.STEPS; i++) {
            bp.step(Blueprints.step("geothermal", i + 1), Blueprints.done(bits, i));
        }
        // The example figures are for the full rated field at 150 °C rock and a 15 °C sink.
        // Efficiency works out as 0.45 × (1 − 288.15/423.15) ≈ 0.144, under the cap, and the steam
        // figure is rounded to whole mB/s.
        return bp
            .spec(tr("bp.probes"), Component.literal(Integer.toString(t.probes())))
            .spec(tr("bp.per_probe"), Component.literal(
                String.format(Locale.ROOT, "%.2f W/K", GeoPhysics.PROBE_W_PER_K)))
            .spec(tr("bp.example"), tr("bp.example_value",
                UiUnits.watts(t.heatW(GeoTier.EXAMPLE_ROCK_C, GeoTier.EXAMPLE_SINK_C)),
                Math.round(t.steamMbPerS(GeoTier.EXAMPLE_ROCK_C, GeoTier.EXAMPLE_SINK_C))))
            .spec(tr("bp.tanks"), Component.literal(
                GeoTier.WATER_CAPACITY + " / " + GeoTier.STEAM_CAPACITY + " mB"))
            .note(Blueprints.note("geothermal"));
    }

    @Override protected UiStatus status() {
        GeothermalExchangerBlockEntity.Status s = menu.status();
        // The switch has no default, so a new Status constant will not compile until it is given a
        // colour here.
        int color = switch (s) {
            case MAKING_STEAM -> 0xFF9BE34A;
            case NO_WATER, NO_PROBES -> 0xFFFF4D4D;
            case COLD_ROCK, STEAM_FULL, REBUILDING -> 0xFFFFB319;
        };
        // The last flag is derived from the colour, so it is true only for the red cases NO_WATER
        // and NO_PROBES; recolouring one of them alone changes the flag.
        return new UiStatus(tr("status." + s.key()),
            tr("status." + s.key() + ".tip"), color, color == 0xFFFF4D4D);
    }

    @Override protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Tank fill bars: water above, steam below.
        water.update(menu.get(GeoMenu.WATER) / (float) GeoTier.WATER_CAPACITY);
        // The float cast keeps the fraction, so 250 mB of water gives 0.25 rather than integer 0.
        steam.update(menu.get(GeoMenu.STEAM) / (float) GeoTier.STEAM_CAPACITY);
        FanScreen.bar(g, RX, 128, RW, water.shown, 0xFF5FB8FF);
        FanScreen.bar(g, RX, 150, RW, steam.shown, 0xFFF1E6D0);
    }

    @Override protected void drawForeground(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // ---- the probe string: what is in the ground and what it reads
        section(g, LX, 30, LW, tr("string"), 0xFFFF6B2C);
        int probes = menu.get(GeoMenu.PROBES);
        int extra = menu.get(GeoMenu.EXTRA);
        FanScreen.row(g, font, LX, 42, LW, tr("probes"),
            tr("probes_of", probes, menu.tier().probes()), probes > 0 ? 0xFFF1E6D0 : 0xFFFF4D4D);
        // The extra-probe line appears only when EXTRA is positive and fills the otherwise empty y
        // 54 slot.
        if (extra > 0) Ui.text(g, font, tr("extra", extra), LX, 54, 0xFFFFB319);
        FanScreen.row(g, font, LX, 66, LW, tr("rock_top"),
            FanScreen.celsius(menu.celsius(GeoMenu.ROCK_TOP_DC)), 0xFFFF6B2C);
        FanScreen.row(g, font, LX, 78, LW, tr("rock_bottom"),
            FanScreen.celsius(menu.celsius(GeoMenu.ROCK_BOTTOM_DC)), 0xFFFF6B2C);
        FanScreen.row(g, font, LX, 90, LW, tr("sink"),
            FanScreen.celsius(menu.celsius(GeoMenu.SINK_DC)), 0xFF5FB8FF);
        // CONTACT is in tenths of a percent, so 750 shows as 75% and 1000 as 100%.
        FanScreen.row(g, font, LX, 102, LW, tr("contact"),
            Component.literal(Math.round(menu.get(GeoMenu.CONTACT) / 10.0) + "%"), 0xFFCDBFA5);
        // Amber once other strings share this one's rock
        FanScreen.row(g, font, LX, 114, LW, tr("share"),
            Component.literal(Math.round(menu.get(GeoMenu.SHARE) / 10.0) + "%"),
            menu.get(GeoMenu.SHARE) < 1000 ? 0xFFFFB319 : 0xFFCDBFA5);
        // DRAWDOWN_CK is hundredths of a kelvin, so 1234 reads 12.34 K.
        FanScreen.row(g, font, LX, 126, LW, tr("drawdown"), Component.literal(String.format(Locale.ROOT,
            "%.2f K", menu.get(GeoMenu.DRAWDOWN_CK) / 100.0)), 0xFFCDBFA5);
        // Tip rectangles are x, y, width, height. The string tip covers the probe, extra and
        // rock-top rows, and the rock tip covers contact, share and drawdown.
        tip(LX, 40, LW, 38, 0xFFFF6B2C, tr("string"), tr("string.tip"));
        tip(LX, 88, LW, 12, 0xFF5FB8FF, tr("sink"), tr("sink.tip"));
        tip(LX, 100, LW, 36, 0xFFFF6B2C, tr("rock"), tr("rock.tip"));

        // ---- the plant: what it produces now
        section(g, RX, 30, RW, tr("steam"), 0xFFFFB319);
        FanScreen.row(g, font, RX, 42, RW, tr("heat"), UiUnits.watts(menu.get(GeoMenu.HEAT_W)), 0xFFFF6B2C);
        // EFFICIENCY is hundredths of a percent, so 1436 shows as 14.4%; %% prints a literal
        // percent sign.
        FanScreen.row(g, font, RX, 54, RW, tr("efficiency"), Component.literal(
            String.format(Locale.ROOT, "%.1f%%", menu.get(GeoMenu.EFFICIENCY) / 100.0)), 0xFFCDBFA5);
        FanScreen.row(g, font, RX, 66, RW, tr("rate"), Component.literal(String.format(
            Locale.ROOT, "%.1f mB/s", menu.rateMbS())), 0xFFF1E6D0);
        FanScreen.row(g, font, RX, 78, RW, tr("made"),
            Component.literal(menu.get(GeoMenu.MADE) + " mB/s"),
            menu.get(GeoMenu.MADE) > 0 ? 0xFF9BE34A : 0xFFA0937D);
        // Turbine power is computed on the client from the synced rate at 0.4 J per mB, so 25.0
        // mB/s shows 10 W.
        FanScreen.row(g, font, RX, 90, RW, tr("turbine"),
            UiUnits.watts(GeoPhysics.turbineW(menu.rateMbS())), 0xFF9BE34A);
        tip(RX, 40, RW, 60, 0xFFFFB319, tr("steam"), tr("steam.tip"));

        // ---- tanks
        section(g, RX, 104, RW, tr("tanks"), 0xFF5FB8FF);
        // These rows at y 116 and 138 sit just above the bars drawBody draws at 128 and 150;
        // moving one means moving the other.
        FanScreen.row(g, font, RX, 116, RW, tr("water"),
            Component.literal(menu.get(GeoMenu.WATER) + " mB"), 0xFFF1E6D0);
        FanScreen.row(g, font, RX, 138, RW, tr("steam_tank"),
            Component.literal(menu.get(GeoMenu.STEAM) + " mB"), 0xFFF1E6D0);
        tip(RX, 114, RW, 42, 0xFF5FB8FF, tr("tanks"), tr("tanks.tip"));

        // ---- how it works, under the field readings
        Ui.text(g, font, tr("how"), LX, 164, 0xFFFF6B2C);
        tip(LX, 162, LW, 11, 0xFFFF6B2C, tr("how"), tr("how.tip"));
    }
}
