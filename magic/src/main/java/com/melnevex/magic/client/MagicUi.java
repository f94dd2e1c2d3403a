/*
 * Shared drawing helpers for the magic screens, built from filled rectangles on
 * GuiGraphicsExtractor plus helpers from Ui. Pips and badges share the diamond drawn row by row. A
 * tab is sized with tabWidth and then drawn with tab, or with unknownTab for a school not yet met.
 * trail and paceBar read one school from a GrimoireState. trail walks ranks 1 to SoftLimit.TOP and
 * uses markAt to tell where a mark opens. paceBar asks the state for its pace under the local
 * player's rules.
 */
package com.melnevex.magic.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.GrimoireState;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.progress.SoftLimit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The magic screens' shared pieces: school pips and badges, the family and
 * school tabs, leaders and dashed outlines, the marks trail and the pace bar.
 */
public final class MagicUi {

    /** A pip's size, pixels. */
    public static final int PIP = 5;
    /** The dim ink of unearned and unknown things. */
    private static final int DIM = -10858426;
    /** The face of a tab. */
    private static final int FACE = -15396081;

    /** A school's pip: a small diamond in its colour. */
    public static void pip(GuiGraphicsExtractor g, School school, int x, int y) {
        diamond(g, x, y, PIP, school.accent());
    }

    /** A school pip drawn for a condition chip: the school named by its id, at a size, in a colour. */
    public static void schoolPip(GuiGraphicsExtractor g, Identifier school, int x, int y, int size, int color, float alpha) {
        // Only the identifier's path is used to find the school. An unknown school falls back to
        // the given colour, and alpha is applied either way.
        School s = School.byId(school.getPath());
        int ink = Ui.alpha(s == null ? color : s.accent(), alpha);
        diamond(g, x, y, size, ink);
    }

    private static void diamond(GuiGraphicsExtractor g, int x, int y, int size, int color) {
        // Row i runs from in to size - in, where in = |half - i|. For the 5-pixel pip, half is 2
        // and the rows are 1, 3, 5, 3 and 1 pixels wide.
        int half = size / 2;
        for (int i = 0; i < size; i++) {
            int in = Math.abs(half - i);
            g.fill(x + in, y + i, x + size - in, y + i + 1, color);
        }
    }

    /** A school's badge: its pip on a dark plate rimmed in its colour. */
    public static void badge(GuiGraphicsExtractor g, School school, int x, int y) {
        // Three layers: a 10-pixel square of the accent at 0.6 alpha forms the rim, an 8-pixel
        // dark plate goes inside it, and a 6-pixel diamond is inset by one pixel.
        g.fill(x - 1, y - 1, x + 9, y + 9, Ui.alpha(school.accent(), 0.6f));
        g.fill(x, y, x + 8, y + 8, -15856630);
        diamond(g, x + 1, y + 1, 6, school.accent());
    }

    /** The width a tab needs for {@code text}, with room for a pip when it has one. */
    public static int tabWidth(Font font, String text, boolean withPip) {
        // Four pixels of padding on each side of the text. A pip adds its 5 pixels plus a 3-pixel
        // gap, matching the offset that tab uses.
        return font.width(text) + 8 + (withPip ? PIP + 3 : 0);
    }

    /**
     * A tab: chosen tabs stand out on a lit face with a rule in the accent;
     * sunk ones (a school the draft cannot take) are dimmed.
     */
    public static void tab(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, String text,
            @Nullable School school, int accent, boolean chosen, boolean over, boolean sunk) {
        // The face is tinted 18% toward the accent when the tab is chosen, 8% when hovered, and
        // left plain otherwise.
        int face = chosen ? Ui.mix(FACE, accent, 0.18f) : over ? Ui.mix(FACE, accent, 0.08f) : FACE;
        g.fill(x, y, x + w, y + h, face);
        if (chosen) Ui.rule(g, x, y + h - 1, w, accent);
        int tx = x + 4;
        if (school != null) {
            pip(g, school, tx, y + (h - PIP) / 2);
            tx += PIP + 3;
        }
        // A sunk tab's text is dim even when it is chosen or hovered. Sinking does not change the
        // face colour above.
        int ink = sunk ? DIM : chosen ? accent : over ? -923952 : -3293275;
        // The text is clipped to the width between its start and 2 pixels before the right edge.
        // Vertical centring assumes text 8 pixels tall.
        g.text(font, Ui.clip(font, text, x + w - tx - 2), tx, y + (h - 8) / 2, ink, false);
    }

    /** A closed tab for a school not yet met: no colour and no name. */
    public static void unknownTab(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean over) {
        g.fill(x, y, x + w, y + h, over ? Ui.mix(FACE, DIM, 0.25f) : FACE);
        dashed(g, x, y, w, h, DIM);
        g.text(font, "?", x + (w - font.width("?")) / 2, y + (h - 8) / 2, DIM, false);
    }

    /** A dashed one-pixel outline. */
    public static void dashed(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Dashes are 2 pixels long and start every 3 pixels, with the last one cut at the edge.
        // For a width of 7, the dashes cover 0 to 2, 3 to 5 and 6 to 7.
        for (int i = 0; i < w; i += 3) {
            int e = Math.min(i + 2, w);
            g.fill(x + i, y, x + e, y + 1, color);
            g.fill(x + i, y + h - 1, x + e, y + h, color);
        }
        for (int i = 0; i < h; i += 3) {
            int e = Math.min(i + 2, h);
            g.fill(x, y + i, x + 1, y + e, color);
            g.fill(x + w - 1, y + i, x + w, y + e, color);
        }
    }

    /** A dotted leader from {@code x0} to {@code x1} along {@code y}. */
    public static void leader(GuiGraphicsExtractor g, int x0, int x1, int y, int color) {
        // Draws one pixel every 3 pixels, stopping before x1.
        for (int x = x0; x < x1; x += 3) g.fill(x, y, x + 1, y + 1, color);
    }

    /** The mark that opens {@code rank}: the last whose rank is at or below it. */
    public static Mark markAt(int rank) {
        // Starts from MET, which stays the answer when no mark's rank is at or below the given
        // rank. Among the marks that qualify, the one latest in declaration order wins.
        Mark at = Mark.MET;
        for (Mark m : Mark.values()) if (m.rank() <= rank) at = m;
        return at;
    }

    /**
     * The ranks of a school as a trail of dots, one per rank, reached ones in
     * the school's colour; the ranks a mark opens stand taller, filled once held.
     */
    public static void trail(GuiGraphicsExtractor g, int x, int y, int step, GrimoireState state, School school,
            boolean big) {
        int rank = state.rank(school);
        int dot = big ? 4 : 2;
        // One dot per rank from 1 to SoftLimit.TOP, spaced step pixels apart.
        for (int r = 1; r <= SoftLimit.TOP; r++) {
            int px = x + (r - 1) * step;
            boolean reached = r <= rank;
            Mark mark = markAt(r);
            // A rank opens a mark only when markAt returns a mark whose own rank is exactly that
            // rank. Every other rank is a plain square dot.
            boolean opens = mark.rank() == r;
            int color = reached ? school.accent() : DIM;
            if (opens) {
                int h = dot * 2;
                // A mark is drawn filled only when the state holds it, not merely when its rank is
                // reached. Otherwise a dashed outline frames the same raised bar.
                if (state.has(school, mark)) g.fill(px, y - dot, px + dot + 1, y - dot + h, color);
                else dashed(g, px - 1, y - dot - 1, dot + 3, h + 2, color);
            } else {
                g.fill(px, y, px + dot, y + dot, color);
            }
            // Connecting rules appear only in the big trail. A segment is lit at half alpha only
            // when the ranks at both of its ends are reached.
            if (r < SoftLimit.TOP && big) Ui.rule(g, px + dot + 1, y + dot / 2, step - dot - 2,
                    r < rank ? Ui.alpha(school.accent(), 0.5f) : DIM);
        }
    }

    /** The school's pace as a bar: the share landing filled in its colour, the rest hatched. */
    public static void paceBar(GuiGraphicsExtractor g, int x, int y, int w, int h, GrimoireState state, School school,
            int breadth) {
        var player = Minecraft.getInstance().player;
        // Without a local player, as before joining a world, the bar uses the default rules.
        SoftLimit.Rules rules = player == null ? SoftLimit.Rules.DEFAULT : MagicRules.of(player);
        double pace = state.pace(school, breadth, rules);
        // Pace is clamped to 0..1 before scaling. A 40-pixel bar at pace 0.37 fills round(14.8) =
        // 15 pixels and hatches the other 25.
        int fill = (int) Math.round(w * Math.clamp(pace, 0.0, 1.0));
        g.fill(x, y, x + fill, y + h, school.accent());
        Ui.hatch(g, x + fill, y, w - fill, h, DIM, 2);
    }

    private MagicUi() {
    }
}
