package com.melnevex.adventure.client.spec;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.environment.BadAir;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * A small panel beside the hotbar with carbon monoxide, hydrogen sulfide
 * and carbon dioxide readings, each coloured by how many warning
 * thresholds it has crossed.
 *
 * The readings are the last ones received; they stay on screen until the
 * next update or until cleared.
 */
final class PitSenseHud {

    static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "pit_sense");

    private static final int W = 78;
    private static final int ROW = 10;

    private static double coPpm;
    private static double h2sPpm;
    private static double co2Pct;
    private static boolean shown;

    private PitSenseHud() {
    }

    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.HOTBAR, ID, PitSenseHud::draw);
    }

    static void show(AdventureNetwork.KitFx fx) {
        // Hides the panel when data is zero or fewer than three values came; the old readings are
        // left as they were and are simply not drawn.
        shown = fx.data() != 0 && fx.values().size() >= 3;
        if (!shown) return;
        // Values arrive as fixed-point integers: tenths of a ppm for the two gases, hundredths of
        // a percent for carbon dioxide, so 355 reads as 35.5 ppm and 250 as 2.50 %.
        coPpm = fx.values().get(0) / 10.0;
        h2sPpm = fx.values().get(1) / 10.0;
        co2Pct = fx.values().get(2) / 100.0;
    }

    static void clear() {
        shown = false;
    }

    /**
     * Which band a reading sits in: the number of thresholds it has
     * reached, so zero when nothing bites yet.
     */
    static int band(double value, double[] edges) {
        int b = 0;
        // Counts every edge reached, so edges must be in ascending order for the count to mean a
        // band; a reading exactly on an edge already counts as past it.
        for (double edge : edges) if (value >= edge) b++;
        // Capped at 3 so a longer edge array cannot step past the last colour.
        return Math.min(3, b);
    }

    /** Carbon monoxide thresholds, in ppm. */
    private static final double[] CO_PPM = {35.0, 200.0, 800.0};

    /**
     * Copies only the first three thresholds, giving one band per colour past zero.
     */
    private static final double[] H2S_PPM = {BadAir.H2S_PPM[0], BadAir.H2S_PPM[1], BadAir.H2S_PPM[2]};
    private static final double[] CO2_PCT = {BadAir.CO2_PCT[0], BadAir.CO2_PCT[1], BadAir.CO2_PCT[2]};

    private static int color(int band) {
        return switch (band) {
            case 0 -> 0xFFCDBFA5;
            case 1 -> 0xFFFFB319;
            case 2 -> 0xFFFF6B2C;
            default -> 0xFFFF4D4D;
        };
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!shown || mc.player == null || mc.gui.hud.isHidden()) return;

        // Four pixels of padding above and below three rows: 4 + 30 + 4 = 38.
        int panelH = 4 + ROW * 3 + 4;
        // Sits just left of the hotbar, which reaches 91 pixels either side of centre, with a 6
        // pixel gap.
        int x = g.guiWidth() / 2 - 91 - W - 6;
        int y = g.guiHeight() - 30 - 12;

        // Drop shadow first, offset by two pixels, so the panel body drawn next covers all but its
        // lower-right edge.
        Ui.chamfer(g, x + 2, y + 2, W, panelH, 1, 0x99000000);
        Ui.chamfer(g, x, y, W, panelH, 1, 0xFF0E0C0A);
        g.fill(x + 1, y + 1, x + W - 1, y + panelH - 1, 0xFF1C1915);

        row(g, mc, x, y + 4,
                Component.translatable("hud.melnevex_adventure.pit_sense.co"),
                fmt(coPpm) + " ppm", band(coPpm, CO_PPM));
        row(g, mc, x, y + 4 + ROW,
                Component.translatable("hud.melnevex_adventure.pit_sense.h2s"),
                fmt(h2sPpm) + " ppm", band(h2sPpm, H2S_PPM));
        row(g, mc, x, y + 4 + ROW * 2,
                Component.translatable("hud.melnevex_adventure.pit_sense.co2"),
                String.format(Locale.ROOT, "%.1f %%", co2Pct), band(co2Pct, CO2_PCT));
    }

    private static void row(GuiGraphicsExtractor g, Minecraft mc, int x, int y,
                            Component name, String value, int band) {
        int c = color(band);
        g.fill(x + 4, y + 1, x + 6, y + 7, c);
        var font = mc.font;
        g.text(font, name, x + 9, y, 0xFFF1E6D0, false);
        // Right-aligned four pixels in from the panel edge, using the measured text width.
        g.text(font, value, x + W - 4 - font.width(value), y, c, false);
    }

    /**
     * One decimal below 100 ppm; whole numbers with digit grouping from
     * 100 up.
     */
    private static String fmt(double ppm) {
        // Locale.ROOT keeps the decimal point and grouping comma the same in every client
        // language; 1234.6 shows as "1,235".
        return ppm >= 100.0 ? String.format(Locale.ROOT, "%,.0f", ppm) : String.format(Locale.ROOT, "%.1f", ppm);
    }
}
