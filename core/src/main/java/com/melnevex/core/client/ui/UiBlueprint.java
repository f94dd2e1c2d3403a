/*
 * Holds the contents of a blueprint sheet, gathered by chained calls, and draws them from the top
 * of the sheet down: header, unfolded face cross with port pips, spec lines, setup steps, the
 * "show me" link and the note. Each section stops as soon as the next line would pass the bottom
 * padding, so whatever does not fit is dropped without notice. The draw call records where the
 * link landed in showBox, and click tests against that box in the same coordinates as the ones
 * draw was given. So a click can hit the link only after a draw that placed it.
 */
package com.melnevex.core.client.ui;

import com.melnevex.core.machine.PortMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The blueprint leaf a machine screen unfolds beside its panel: the block's faces unfolded as a
 * cross with a mark for each port, the machine's specs, the setup steps with what is still
 * missing, a "show me" link and a closing note. Built fluently by the screen, drawn by
 * {@link UiContainerScreen}.
 */
public final class UiBlueprint {
    /** Width of the sheet, without its drop shadow. */
    private static final int W = 156;

    private static final int PAPER = 0xFFE9DDC2;
    private static final int PAPER_EDGE = 0xFFB9A888;
    private static final int INK = 0xFF2C3E5C;
    private static final int FAINT = 0xFF7D8AA0;
    private static final int DONE = 0xFF4E8A3A;
    private static final int MISSING = 0xFFC0502A;
    private static final int PAD = 8;
    /**
     * Each face cell is drawn FACE + 1 pixels wide, so neighbouring cells share a border line.
     */
    private static final int FACE = 14;

    /** A face of the block, as unfolded on the sheet. */
    public enum Face {
        /**
         * The cells form a 4 by 3 cross: left, front, right and back along the middle row, with
         * top above the front and bottom below it.
         */
        FRONT(1, 1), BACK(3, 1), LEFT(0, 1), RIGHT(2, 1), TOP(1, 0), BOTTOM(1, 2);

        /** Cell of the unfolded cross. */
        final int col, row;

        Face(int col, int row) {
            this.col = col;
            this.row = row;
        }
    }

    /** What flows through a port, with its marking colour. */
    public enum Kind {
        ITEM(0xFFC07A2A), FLUID(0xFF2F7FC8), POWER(0xFFD0A010), DATA(0xFF8A4FC0), HEAT(0xFFD0402A);

        final int color;

        Kind(int color) {
            this.color = color;
        }
    }

    private record Port(Kind kind, PortMode mode) {}

    private record Spec(Component label, Component value, int color) {}

    private record Step(Component text, boolean done) {}

    /**
     * An EnumMap walks the faces in declaration order; each list keeps insertion order, and only
     * its first four ports get a pip.
     */
    private final Map<Face, List<Port>> ports = new EnumMap<>(Face.class);
    private final List<Spec> specs = new ArrayList<>();
    private final List<Step> steps = new ArrayList<>();
    private @Nullable Runnable show;
    private @Nullable Component note;

    /** The "show me" link as last drawn, sheet-relative to the panel: x, y, w, h. */
    private int[] showBox = {0, 0, 0, 0};

    public UiBlueprint port(Face face, Kind kind, PortMode mode) {
        // Repeated calls on the same face append another port; nothing is merged or checked for
        // duplicates.
        ports.computeIfAbsent(face, f -> new ArrayList<>()).add(new Port(kind, mode));
        return this;
    }

    /** The same port on each of the faces given. */
    public UiBlueprint ports(Kind kind, PortMode mode, Face... faces) {
        for (Face face : faces) port(face, kind, mode);
        return this;
    }

    public UiBlueprint spec(Component label, Component value) {
        return spec(label, value, INK);
    }

    /** A spec line whose value is shown in {@code color}, e.g. a live reading. */
    public UiBlueprint spec(Component label, Component value, int color) {
        specs.add(new Spec(label, value, color));
        return this;
    }

    /** A setup step, ticked when {@code done}. */
    public UiBlueprint step(Component text, boolean done) {
        steps.add(new Step(text, done));
        return this;
    }

    /** The action of the sheet's "show me" link, which points out the setup in the world; it takes no arguments. */
    public UiBlueprint show(Runnable action) {
        this.show = action;
        return this;
    }

    /** A closing note in small print at the foot of the sheet. */
    public UiBlueprint note(Component note) {
        this.note = note;
        return this;
    }

    /** How many setup steps are not yet done. */
    public int stepsMissing() {
        int n = 0;
        for (Step step : steps) if (!step.done) n++;
        return n;
    }

    /** Handles a click at panel-relative (mx, my); true when it hit the "show me" link. */
    public boolean click(double mx, double my) {
        // With no action, or when the last draw had no room for the link, every click misses.
        if (show == null || showBox[2] <= 0) return false;
        if (mx >= showBox[0] && my >= showBox[1] && mx < showBox[0] + showBox[2] && my < showBox[1] + showBox[3]) {
            show.run();
            return true;
        }
        return false;
    }

    /** Draws the sheet with its top left at (x, y), {@code h} pixels tall. */
    public void draw(GuiGraphicsExtractor g, Font font, int x, int y, int h) {
        g.fill(x + 3, y + 3, x + W + 3, y + h + 3, 0x66000000);
        g.fill(x, y, x + W, y + h, PAPER_EDGE);
        g.fill(x + 1, y + 1, x + W - 1, y + h - 1, PAPER);
        // A faint drafting grid every 8 pixels.
        for (int gx = x + 8; gx < x + W - 1; gx += 8) g.fill(gx, y + 1, gx + 1, y + h - 1, 0x14000000);
        for (int gy = y + 8; gy < y + h - 1; gy += 8) g.fill(x + 1, gy, x + W - 1, gy + 1, 0x14000000);

        int left = x + PAD, right = x + W - PAD, width = right - left;
        int cy = y + PAD;
        // The eyebrow's returned width places a rule 3 pixels after the heading that runs on to
        // the right padding.
        int tw = Ui.eyebrow(g, font, Component.translatable("gui.melnevex_core.blueprint").getString()
                .toUpperCase(Locale.ROOT), left, cy, INK, width);
        Ui.rule(g, left + tw + 3, cy + 3, width - tw - 3, Ui.alpha(INK, 0.4f));
        cy += 13;

        if (!ports.isEmpty()) {
            // The cross is four cells wide and is centred in the text width; six pixels of gap
            // follow it.
            cy = drawFaces(g, left + (width - 4 * FACE) / 2, cy) + 6;
        }

        for (Spec spec : specs) {
            if (cy + 9 > y + h - PAD) break;
            String value = spec.value.getString();
            // The value takes at most half the width, set flush right, and the label gets what is
            // left less a 6-pixel gap; with width 140 and a 90-pixel value, vw is 70 and the label
            // is clipped to 64.
            int vw = Math.min(font.width(value), width / 2);
            String label = Ui.clip(font, spec.label.getString(), width - vw - 6);
            g.text(font, label, left, cy, FAINT, false);
            g.text(font, Ui.clip(font, value, width / 2), right - vw, cy, spec.color, false);
            cy += 10;
        }

        if (!steps.isEmpty()) {
            cy += 3;
            for (int i = 0; i < steps.size(); i++) {
                if (cy + 9 > y + h - PAD) break;
                Step step = steps.get(i);
                int mark = step.done ? DONE : MISSING;
                // A done step gets a check in paper colour in its 8-pixel box, and a missing one
                // gets a hollow 4-pixel square.
                Ui.chamfer(g, left, cy, 8, 8, 1, mark);
                if (step.done) UiIcon.CHECK.drawScaled(g, left + 4f, cy + 4f, 6f, PAPER);
                else g.fill(left + 2, cy + 2, left + 6, cy + 6, PAPER);
                // Text wraps 12 pixels narrower to clear the box and may stop partway through a
                // step when the sheet runs out.
                for (String line : wrap(font, step.text.getString(), width - 12)) {
                    if (cy + 9 > y + h - PAD) break;
                    g.text(font, line, left + 12, cy, step.done ? FAINT : INK, false);
                    cy += 9;
                }
                cy += 2;
            }
        }

        // The reset comes first so that a link which no longer fits cannot be clicked at its old
        // position.
        showBox = new int[] {0, 0, 0, 0};
        if (show != null && cy + 12 <= y + h - PAD) {
            cy += 2;
            String link = Component.translatable("gui.melnevex_core.blueprint.show").getString();
            int lw = Math.min(font.width(link), width);
            g.text(font, Ui.clip(font, link, width), left, cy, MISSING, false);
            g.fill(left, cy + 9, left + lw, cy + 10, Ui.alpha(MISSING, 0.6f));
            // The hit box starts one pixel above the text and is 11 tall, so it takes in the
            // underline at cy + 9.
            showBox = new int[] {left, cy - 1, lw, 11};
            cy += 13;
        }

        if (note != null) {
            for (String line : wrap(font, note.getString(), width)) {
                if (cy + 9 > y + h - PAD) break;
                g.text(font, line, left, cy, FAINT, false);
                cy += 9;
            }
        }
    }

    /** The unfolded faces with their port marks; returns the y below them. */
    private int drawFaces(GuiGraphicsExtractor g, int x, int y) {
        for (Face face : Face.values()) {
            int fx = x + face.col * FACE, fy = y + face.row * FACE;
            Ui.chamfer(g, fx, fy, FACE + 1, FACE + 1, 0, INK);
            // The front face is shaded darker than the paper so the cross shows which way the
            // block faces.
            g.fill(fx + 1, fy + 1, fx + FACE, fy + FACE, face == Face.FRONT ? 0xFFD9CBAE : PAPER);
            List<Port> on = ports.get(face);
            if (on == null) continue;
            // Up to four marks per face, in a 2 by 2 grid of 5-pixel pips.
            for (int i = 0; i < Math.min(4, on.size()); i++) {
                Port port = on.get(i);
                // Pips sit at offsets 2 and 8 inside the cell: index 0 top left, 1 top right, 2
                // bottom left, 3 bottom right.
                int px = fx + 2 + (i % 2) * 6, py = fy + 2 + (i / 2) * 6;
                // A port that is off shows only a hollow outline, whatever it carries.
                if (port.mode == PortMode.OFF) {
                    Ui.roundOutline(g, px, py, 5, 5, 1, FAINT);
                    continue;
                }
                g.fill(px, py, px + 5, py + 5, port.kind.color);
                // The mode as a notch: inputs notched at the top, outputs at the bottom, both
                // left plain.
                if (port.mode == PortMode.INPUT) g.fill(px + 2, py, px + 3, py + 2, PAPER);
                else if (port.mode == PortMode.OUTPUT) g.fill(px + 2, py + 3, px + 3, py + 5, PAPER);
            }
        }
        // Three rows of cells plus the one shared border line at the bottom.
        return y + 3 * FACE + 1;
    }

    /** The text broken into lines of at most {@code width} pixels at spaces. */
    private static List<String> wrap(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // The wrap is greedy and splits on single spaces: a word joins the line while it fits, and
        // a word that is too wide alone is clipped rather than broken. An empty text yields no
        // lines.
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // An empty line always takes the next word, even one that overflows, so every word is
            // placed somewhere.
            if (font.width(next) <= width || line.isEmpty()) {
                line.setLength(0);
                line.append(font.width(next) <= width ? next : Ui.clip(font, next, width));
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(font.width(word) <= width ? word : Ui.clip(font, word, width));
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }
}
