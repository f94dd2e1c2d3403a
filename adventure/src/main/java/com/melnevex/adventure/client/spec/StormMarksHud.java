/*
 * Turns the last batch of packed storm readings into markers along the top of the screen, one per
 * storm, placed by bearing relative to the player's facing and labelled with distance. show and
 * preview replace the shared list and record the game tick it arrived. draw measures age against
 * that tick, stops drawing after 200 ticks and fades linearly over the final 40. Markers appear
 * only while the player's specialization is Pathfinder. clear empties the list but leaves the
 * timestamp untouched.
 */
package com.melnevex.adventure.client.spec;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Pathfinder's storm sense: each storm is drawn along the top of the
 * screen at its bearing relative to where the player faces, with its
 * distance underneath.
 *
 * The readings are the last ones received and fade out once they grow
 * stale.
 */
final class StormMarksHud {

    static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "storm_marks");

    /** Readings older than this, in ticks, are no longer drawn. */
    static final int STALE_TICKS = 200;

    /** Seven-row glyphs for each storm kind, in {@link SpecMath.Storm} order. */
    private static final String[][] GLYPHS = {
            {"...###", "..###.", ".####.", "######", ".###..", "###...", "#....."},
            {"...#...", ".#.#.#.", "..###..", "#######", "..###..", ".#.#.#.", "...#..."},
            {"#######", ".#####.", "..####.", "..###..", "...##..", "...#...", "..#...."}
    };

    /**
     * Replaced as a whole by show and preview rather than changed in place.
     */
    private static List<SpecMath.StormMark> marks = List.of();
    /**
     * Arrival tick; with no level it is 0, so once a level exists the age equals its game time and
     * the readings count as stale unless that time is still under 200.
     */
    private static long at;

    private StormMarksHud() {
    }

    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, ID, StormMarksHud::draw);
    }

    static void show(AdventureNetwork.KitFx fx) {
        Minecraft mc = Minecraft.getInstance();
        List<SpecMath.StormMark> next = new ArrayList<>(fx.values().size());
        // Each packed long decodes into one mark; an empty batch leaves nothing for draw to show.
        for (long v : fx.values()) next.add(SpecMath.unpack(v));
        marks = next;
        at = mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Shows the given sample marks as if they had just been received.
     */
    static void preview(List<SpecMath.StormMark> sample) {
        // Copied so the caller can change its list later without affecting what is drawn.
        marks = List.copyOf(sample);
        Minecraft mc = Minecraft.getInstance();
        at = mc.level == null ? 0L : mc.level.getGameTime();
    }

    static void clear() {
        marks = List.of();
    }

    static int color(SpecMath.Storm kind) {
        return switch (kind) {
            case STORM -> 0xFFB78CFF;
            case BLIZZARD -> 0xFFB4C2CE;
            case TORNADO -> 0xFFFF6B2C;
        };
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (marks.isEmpty() || player == null || mc.level == null || mc.gui.hud.isHidden()) return;

        long age = mc.level.getGameTime() - at;
        if (age > STALE_TICKS) return;
        if (SpeciesData.state(player).specOrNull() != Specialization.PATHFINDER) return;

        // At age 170 fade is (200 - 170) / 40 = 0.75; at 160 or younger it is 1; at exactly 200 it
        // reaches 0.
        float fade = age < STALE_TICKS - 40 ? 1.0F : (STALE_TICKS - age) / 40.0F;
        double facing = SpecMath.facing(player.getYRot());
        int cx = g.guiWidth() / 2;
        // Pixels that correspond to 180 degrees, leaving a 16-pixel margin at each side.
        int half = g.guiWidth() / 2 - 16;
        boolean calm = ConditionConfig.reducedMotion();

        for (SpecMath.StormMark m : marks) {
            double rel = SpecMath.relative(m.bearing(), facing);
            // On a 400-pixel-wide screen half is 184, so a storm at 90 degrees lands at 200 +
            // round(90 / 180 × 184) = 292.
            int x = cx + (int) Math.round(rel / 180.0 * half);
            mark(g, mc, m, x, 3, fade, calm);
        }
    }

    private static void mark(GuiGraphicsExtractor g, Minecraft mc, SpecMath.StormMark m,
                             int x, int y, float fade, boolean calm) {
        int color = Ui.alpha(color(m.kind()), fade);
        // A drop shadow offset by two, a dark border, an inner fill and a one-pixel kind-coloured
        // top strip, all scaled by fade.
        Ui.chamfer(g, x - 6 + 2, y + 2, 13, 13, 1, Ui.alpha(0x99000000, fade));
        Ui.chamfer(g, x - 6, y, 13, 13, 1, Ui.alpha(0xFF0E0C0A, fade));
        g.fill(x - 5, y + 1, x + 6, y + 12, Ui.alpha(0xFF1C1915, fade));
        g.fill(x - 5, y + 1, x + 6, y + 2, color);

        // GLYPHS is indexed by ordinal, so its rows must stay in Storm's order, and a new kind
        // needs its own row.
        String[] glyph = GLYPHS[m.kind().ordinal()];
        // The tornado's lower rows shift one pixel on the beat, except when reduced motion is on.
        int sway = m.kind() == SpecMath.Storm.TORNADO && !calm && Ui.beat(0.6F) ? 1 : 0;
        for (int row = 0; row < glyph.length; row++) {
            String line = glyph[row];
            // Glyphs are centred by half their width: both 6- and 7-wide rows start three pixels
            // left of x.
            int gx = x - line.length() / 2 + (row >= 3 ? sway : 0);
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') {
                    g.fill(gx + col, y + 4 + row, gx + col + 1, y + 5 + row, color);
                }
            }
        }

        // A distance of zero or less shows the "here" text instead of a number.
        Component distance = m.distance() <= 0
                ? Component.translatable("hud.melnevex_adventure.storm.here")
                : Component.translatable("hud.melnevex_adventure.storm.distance", m.distance());
        int w = mc.font.width(distance);
        Ui.textOutlined(g, mc.font, distance, x - w / 2, y + 16,
                Ui.alpha(0xFFCDBFA5, fade), Ui.alpha(0xFF0E0C0A, fade));
    }
}
