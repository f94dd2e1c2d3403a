/*
 * Stateless static helpers whose only shared value is START, the clock origin behind seconds,
 * pulse, beat and ticker. Colour helpers work on each 8-bit channel and clamp their factors. Shape
 * helpers compute row spans and fill them with integer fills; the rounded shapes share inset,
 * while ring and arcGradient sample pixel centres. Helpers that change the pose push it before
 * drawing and pop it after, so the caller's pose is unchanged on return.
 */
package com.melnevex.core.client.ui;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The shared drawing kit of every MelneVex screen and HUD: colour arithmetic, the clock that
 * drives pulses and easing, text helpers (eyebrows, tickers, outlined and scaled text) and the
 * shapes the panels are built from (chamfered plates, rounded rects, disks, rings and arcs).
 *
 * <p>Colours are ARGB ints. Shapes are filled row by row with {@code fill}, so they stay on the
 * pixel grid of the current pose.
 */
public final class Ui {
    /** Letter spacing of an eyebrow label, in pixels between glyphs. */
    private static final int TRACKING = 1;
    /** Ticker scroll speed in pixels per second, and the pause at each end. */
    private static final float TICKER_SPEED = 24f;
    private static final float TICKER_HOLD = 1.5f;
    private static final String ELLIPSIS = "\u2026";

    /** The clock's zero: the moment this class loaded. */
    private static final long START = System.nanoTime();

    private Ui() {}

    // ── colour ──────────────────────────────────────────────────────────

    /** The colour with its alpha multiplied by {@code a} (clamped to 0..1). */
    public static int alpha(int color, float a) {
        float f = Math.clamp(a, 0f, 1f);
        // For example, alpha 0x80 times 0.5 gives 64 (0x40), and the RGB bits are kept as they
        // are.
        int al = Math.round(((color >>> 24) & 0xFF) * f);
        return (al << 24) | (color & 0xFFFFFF);
    }

    /** The colour's RGB with the alpha byte replaced by {@code alpha} (0..255). */
    public static int withAlpha(int color, int alpha) {
        return (Math.clamp(alpha, 0, 255) << 24) | (color & 0xFFFFFF);
    }

    /** Each channel, alpha included, blended from {@code a} (t = 0) to {@code b} (t = 1). */
    public static int mix(int a, int b, float t) {
        float f = Math.clamp(t, 0f, 1f);
        int out = 0;
        // Channels are interpolated one at a time at shifts 0, 8, 16 and 24. The unsigned shift
        // stops the alpha byte from sign-extending. For example, 0x00 to 0xFF at t 0.5 gives 128
        // in that channel.
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * f) & 0xFF) << shift;
        }
        return out;
    }

    /** The RGB multiplied by {@code factor} (above 1 brightens, capped at 255), alpha kept. */
    public static int shade(int color, float factor) {
        // A negative factor would give negative channels; the Math.max(0, …) below floors them, so
        // every channel ends in 0 to 255.
        int r = Math.min(255, Math.round(((color >> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((color >> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((color & 0xFF) * factor));
        return (color & 0xFF000000) | (Math.max(0, r) << 16) | (Math.max(0, g) << 8) | Math.max(0, b);
    }

    // ── time and easing ─────────────────────────────────────────────────

    /** Seconds on the UI clock. */
    public static float seconds() {
        // nanoTime is used so the clock only moves forward, whatever happens to the wall clock.
        return (System.nanoTime() - START) / 1_000_000_000f;
    }

    /** A smooth wave from 0 to 1 and back once every {@code period} seconds. */
    public static float pulse(float period) {
        // A period of zero or less gives a constant 1 instead of dividing by zero.
        if (period <= 0) return 1f;
        // The phase runs from 0 to 1 over each period, and 0.5 - 0.5cos gives 0 at phase 0 and 1
        // at phase 0.5. For example, period 2 at 2.5 seconds gives phase 0.25 and value 0.5.
        double phase = (seconds() % period) / period;
        return (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2));
    }

    /** On for the first half of every {@code period} seconds, off for the second: a blink. */
    public static boolean beat(float period) {
        if (period <= 0) return true;
        // For example, period 0.7 is on for 0.35 seconds, then off for 0.35.
        return (seconds() % period) < period / 2f;
    }

    /**
     * Eases {@code current} toward {@code target}: each second closes the gap by the factor
     * {@code e^-rate}, whatever the frame rate.
     */
    public static float approach(float current, float target, float rate, float dt) {
        if (dt <= 0) return current;
        // step is the fraction of the gap closed this frame. Rate 10 with dt 0.1 gives 1 - e^-1 ≈
        // 0.632, so moving from 0 toward 100 lands near 63.2. Two frames of 0.05 each give the
        // same total, which is why the result does not depend on frame rate.
        float step = 1f - (float) Math.exp(-rate * dt);
        float next = current + (target - current) * step;
        // Snap the last sliver so a settled value is exactly the target.
        return Math.abs(target - next) < 0.001f ? target : next;
    }

    public static float easeOutCubic(float t) {
        // t is clamped, so values outside 0..1 give 0 or 1. For example, t 0.5 gives 1 - 0.125 =
        // 0.875.
        float x = 1f - Math.clamp(t, 0f, 1f);
        return 1f - x * x * x;
    }

    /** Overshoots a little past 1 before settling. */
    public static float easeOutBack(float t) {
        // x runs from -1 to 0. At t 0 this gives 1 - 2.70158 + 1.70158 = 0, at t 1 it gives 1, and
        // shortly before t 1 the value rises slightly above 1.
        float x = Math.clamp(t, 0f, 1f) - 1f;
        float c1 = 1.70158f;
        float c3 = c1 + 1f;
        return 1f + c3 * x * x * x + c1 * x * x;
    }

    public static float easeInOut(float t) {
        float x = Math.clamp(t, 0f, 1f);
        // The two halves meet at t 0.5 with value 0.5: the first gives 4 × 0.125 and the second
        // gives 1 - 1/2.
        return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3) / 2f;
    }

    // ── text ────────────────────────────────────────────────────────────

    /** The number with thousands grouped, e.g. 1234567 as "1,234,567". */
    public static String grouped(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** The text cut to fit {@code width} pixels, ending in an ellipsis when it had to be cut. */
    public static String clip(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        int room = width - font.width(ELLIPSIS);
        // When even the ellipsis alone does not fit, an empty string is returned rather than a
        // bare ellipsis.
        if (room <= 0) return "";
        // Characters are dropped from the end one at a time, and the remaining prefix is measured
        // after each drop.
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end)) > room) end--;
        // Trailing spaces are removed before the ellipsis, so the result may be narrower than the
        // room measured.
        return text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    public static void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color) {
        g.text(font, text, x, y, color, false);
    }

    public static void textRight(GuiGraphicsExtractor g, Font font, Component text, int right, int y,
                                 int color, boolean shadow) {
        g.text(font, text, right - font.width(text), y, color, shadow);
    }

    public static void textCentered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y,
                                    int color, boolean shadow) {
        g.text(font, text, cx - font.width(text) / 2, y, color, shadow);
    }

    /** Text with a one-pixel outline in {@code outline} all round, for reading over the world. */
    public static void textOutlined(GuiGraphicsExtractor g, Font font, Component text, int x, int y,
                                    int color, int outline) {
        // Eight copies are drawn in the outline colour at every one-pixel offset, diagonals
        // included. The text then goes on top in its own colour.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) g.text(font, text, x + dx, y + dy, outline, false);
            }
        }
        g.text(font, text, x, y, color, false);
    }

    /** Text drawn at {@code scale} with its top left at (x, y). */
    public static void textScaled(GuiGraphicsExtractor g, Font font, Component text, float x, float y,
                                  float scale, int color, boolean shadow) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling keeps (x, y) in the caller's units, while the glyphs
        // themselves are multiplied by scale.
        pose.translate(x, y);
        pose.scale(scale, scale);
        g.text(font, text, 0, 0, color, shadow);
        pose.popMatrix();
    }

    /** Scaled text centred on {@code cx}, its top at {@code y}. */
    public static void textScaledCentered(GuiGraphicsExtractor g, Font font, Component text, float cx,
                                          float y, float scale, int color, boolean shadow) {
        // Half the scaled width is subtracted. For example, text 40 pixels wide at scale 1.5
        // starts 30 pixels left of cx.
        textScaled(g, font, text, cx - font.width(text) * scale / 2f, y, scale, color, shadow);
    }

    /** A display stamp: scaled text pressed over a darker copy one scaled pixel down. */
    public static void stamp(GuiGraphicsExtractor g, Font font, Component text, float x, float y, float scale,
                             int color) {
        // The shadow copy sits scale units lower, one text pixel at that scale, in the colour
        // darkened to 30% with 80% of its alpha. It is drawn first so the main copy covers it.
        textScaled(g, font, text, x, y + scale, scale, alpha(shade(color, 0.3f), 0.8f), false);
        textScaled(g, font, text, x, y, scale, color, false);
    }

    /** Width of an eyebrow label: the glyphs plus the tracking between them. */
    public static int eyebrowWidth(Font font, String text) {
        if (text.isEmpty()) return 0;
        int w = 0;
        // Widths are summed per code point, so a character stored as two chars counts as one
        // glyph.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += font.width(new String(Character.toChars(cp)));
            i += Character.charCount(cp);
        }
        // Tracking goes between glyphs, not after the last. For example, three glyphs 5 pixels
        // wide give 15 + 2 = 17.
        return w + TRACKING * (text.codePointCount(0, text.length()) - 1);
    }

    /** An eyebrow: small letter-spaced caption. Returns the width drawn. */
    public static int eyebrow(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String glyph = new String(Character.toChars(cp));
            g.text(font, glyph, cx, y, color, false);
            cx += font.width(glyph) + TRACKING;
            i += Character.charCount(cp);
        }
        // cx has moved one tracking past the last glyph; taking it back makes the result match
        // eyebrowWidth.
        return text.isEmpty() ? 0 : cx - x - TRACKING;
    }

    /** An eyebrow kept within {@code maxWidth}: cut with an ellipsis when too long. */
    public static int eyebrow(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color,
                              int maxWidth) {
        if (eyebrowWidth(font, text) <= maxWidth) return eyebrow(g, font, text, x, y, color);
        String cut = text;
        // One char at a time is cut from the end until the text plus ellipsis fits. If nothing
        // fits, nothing is drawn and 0 is returned.
        while (!cut.isEmpty() && eyebrowWidth(font, cut + ELLIPSIS) > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.isEmpty() ? 0 : eyebrow(g, font, cut.stripTrailing() + ELLIPSIS, x, y, color);
    }

    /**
     * One line of text in a {@code width}-pixel window. Text that fits is drawn as is; longer text
     * scrolls to its end and back, holding at each end, clipped to the window.
     */
    public static void ticker(GuiGraphicsExtractor g, Font font, String text, int x, int y, int width,
                              int color) {
        int tw = font.width(text);
        if (tw <= width) {
            g.text(font, text, x, y, color, false);
            return;
        }
        // For example, text 72 pixels wide in a 48-pixel window overflows by 24, so each scroll
        // takes 1 second. A full cycle lasts 2 × (1 + 1.5) = 5 seconds: hold at the start, scroll
        // left, hold at the end, scroll back.
        int overflow = tw - width;
        float travel = overflow / TICKER_SPEED;
        float cycle = 2f * (travel + TICKER_HOLD);
        float t = seconds() % cycle;
        float offset;
        if (t < TICKER_HOLD) offset = 0;
        else if (t < TICKER_HOLD + travel) offset = (t - TICKER_HOLD) * TICKER_SPEED;
        else if (t < 2f * TICKER_HOLD + travel) offset = overflow;
        else offset = overflow - (t - 2f * TICKER_HOLD - travel) * TICKER_SPEED;
        // The scissor keeps the window's exact width, but vertically it allows one pixel beyond
        // the line height on each side.
        g.enableScissor(x, y - 1, x + width, y + font.lineHeight + 1);
        g.text(font, text, x - Math.round(offset), y, color, false);
        g.disableScissor();
    }

    // ── sprite sheets ───────────────────────────────────────────────────

    /** One cell of a sprite sheet, by index in reading order, at its natural size. */
    public static void cell(GuiGraphicsExtractor g, Identifier sheet, int sheetW, int sheetH, int cellW, int cellH,
                            int index, int x, int y, int color) {
        // At least one column is used, so the modulus is never by zero. For example, a 64-wide
        // sheet of 16-wide cells has 4 columns, so index 6 maps to u 32 and v equal to cellH.
        int cols = Math.max(1, sheetW / cellW);
        int u = (index % cols) * cellW;
        int v = (index / cols) * cellH;
        g.blit(RenderPipelines.GUI_TEXTURED, sheet, x, y, u, v, cellW, cellH, sheetW, sheetH, color);
    }

    /** One cell drawn {@code size} pixels tall, centred on (cx, cy). */
    public static void cellScaled(GuiGraphicsExtractor g, Identifier sheet, int sheetW, int sheetH, int cellW,
                                  int cellH, int index, float cx, float cy, float size, int color) {
        // The scale comes from the height alone, so the cell keeps its aspect ratio. Drawing at
        // minus half the cell size in the scaled pose centres it on (cx, cy).
        float scale = size / cellH;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        cell(g, sheet, sheetW, sheetH, cellW, cellH, index, -cellW / 2, -cellH / 2, color);
        pose.popMatrix();
    }

    // ── shapes ──────────────────────────────────────────────────────────

    /** A fill with fractional edges: a unit square stretched over the span by the pose. */
    public static void fillF(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        // An empty or inverted span draws nothing, which also keeps the scale below from being
        // zero or negative.
        if (x1 <= x0 || y1 <= y0) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x0, y0);
        // A 1 by 1 fill stretched by the pose gives edges at fractional positions that integer
        // fill coordinates cannot express.
        pose.scale(x1 - x0, y1 - y0);
        g.fill(0, 0, 1, 1, color);
        pose.popMatrix();
    }

    /** A one-pixel horizontal rule. */
    public static void rule(GuiGraphicsExtractor g, int x, int y, int w, int color) {
        if (w > 0) g.fill(x, y, x + w, y + 1, color);
    }

    /** A rectangle with its corners cut diagonally by {@code cut} pixels. */
    public static void chamfer(GuiGraphicsExtractor g, int x, int y, int w, int h, int cut, int color) {
        if (w <= 0 || h <= 0) return;
        // The cut is limited to half the shorter side, so the cut rows from the top and bottom
        // never overlap.
        int c = Math.min(cut, Math.min(w, h) / 2);
        for (int i = 0; i < c; i++) {
            // Row i from the top, and row i from the bottom, is inset by c - i. For example, cut 3
            // insets the outer rows by 3, 2 and 1.
            int in = c - i;
            g.fill(x + in, y + i, x + w - in, y + i + 1, color);
            g.fill(x + in, y + h - 1 - i, x + w - in, y + h - i, color);
        }
        // Every row between the cut rows is filled in a single call.
        g.fill(x, y + c, x + w, y + h - c, color);
    }

    /**
     * A raised plate: a dark chamfered rim around the face colour, a lighter top lip, and with
     * {@code shadow} a drop shadow one pixel down and right.
     */
    public static void plate(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, boolean shadow) {
        // The shadow is drawn first, one pixel down and right, so the plate covers it except along
        // its bottom and right edges.
        if (shadow) chamfer(g, x + 1, y + 1, w, h, 1, 0x99000000);
        chamfer(g, x, y, w, h, 1, 0xFF0E0C0A);
        if (w > 2 && h > 2) {
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
            // The top row of the face is repainted 30% lighter to form the lip.
            g.fill(x + 1, y + 1, x + w - 1, y + 2, shade(color, 1.3f));
        }
    }

    /** A sunken well: dark rim, darker floor, and an inner shadow along its top. */
    public static void well(GuiGraphicsExtractor g, int x, int y, int w, int h, int radius) {
        roundRect(g, x, y, w, h, radius, 0xFF0E0C0A);
        // The floor is inset by one pixel with a radius one smaller, so a one-pixel rim of the
        // outer colour shows all round.
        roundRect(g, x + 1, y + 1, w - 2, h - 2, Math.max(0, radius - 1), 0xFF1C1915);
        // The shadow line runs only between the corner arcs, and only when the box is wider than
        // both corners plus the rim.
        if (w > 2 * radius + 2) g.fill(x + 1 + radius, y + 1, x + w - 1 - radius, y + 2, 0x66000000);
    }

    /** The standard panel: a 7-pixel chamfer in the house colours. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        panel(g, x, y, w, h, 7, 0xFF0E0C0A, 0xFF2A2621, 0xFF1C1915);
    }

    /** A panel: chamfered {@code rim}, then a face shaded from {@code top} to {@code bottom}. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int cut, int rim, int top,
                             int bottom) {
        // The shadow sits 2 pixels down and right and is drawn before the rim, so the rim covers
        // all but its offset edges.
        chamfer(g, x + 2, y + 2, w, h, cut, 0x66000000);
        chamfer(g, x, y, w, h, cut, rim);
        // The face sits one pixel inside the rim, so its corner cut is one smaller.
        int c = Math.max(0, cut - 1);
        int ih = h - 2;
        for (int i = 0; i < ih; i++) {
            // Rows within c of the top are inset by c - i, and rows within c of the bottom by i -
            // (ih - c) + 1. For example, c 6 and ih 20 give 6 on both row 0 and row 19, one pixel
            // inside the rim's chamfer.
            int in = i < c ? c - i : i >= ih - c ? i - (ih - c) + 1 : 0;
            // The colour runs from top on the first face row to bottom on the last. A face of one
            // row or fewer is drawn in top alone.
            int color = ih <= 1 ? top : mix(top, bottom, i / (float) (ih - 1));
            g.fill(x + 1 + in, y + 1 + i, x + w - 1 - in, y + 2 + i, color);
        }
    }

    /** Diagonal stripes across the box, one every {@code spacing} pixels. */
    public static void hatch(GuiGraphicsExtractor g, int x, int y, int w, int h, int color, int spacing) {
        // Spacing below 2 is raised to 2, so stripes never fill the box solid.
        int s = Math.max(2, spacing);
        for (int row = 0; row < h; row++) {
            // The starting column moves left by one per row, wrapping at s, so the dots form
            // stripes rising to the right. For example, with s 4, row 0 starts at column 0, row 1
            // at column 3 and row 2 at column 2.
            for (int col = (s - row % s) % s; col < w; col += s) {
                g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
            }
        }
    }

    /** How far a row of a rounded box is inset at its corners. */
    private static int inset(int row, int h, int r) {
        // d is r on the outermost row and 1 on the row next to the straight part. The inset is r
        // minus the circle's half-width at the row's centre, d - 0.5. For example, r 4 on the
        // outermost row gives dy 3.5 and sqrt(16 - 12.25) ≈ 1.94, so the inset is round(2.06) = 2.
        int d = row < r ? r - row : row >= h - r ? row - (h - r) + 1 : 0;
        if (d <= 0) return 0;
        double dy = d - 0.5;
        return (int) Math.round(r - Math.sqrt(Math.max(0, (double) r * r - dy * dy)));
    }

    public static void roundRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        int rr = Math.min(r, Math.min(w, h) / 2);
        for (int i = 0; i < h; i++) {
            int in = inset(i, h, rr);
            // Once past the top corner, all the straight rows are filled in one call down to h -
            // rr. Setting i then moves the loop to the first row of the bottom corner.
            if (i >= rr && i < h - rr) {
                g.fill(x, y + i, x + w, y + h - rr, color);
                i = h - rr - 1;
                continue;
            }
            g.fill(x + in, y + i, x + w - in, y + i + 1, color);
        }
    }

    /** A rounded box shaded from {@code top} to {@code bottom}. */
    public static void roundGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int top,
                                     int bottom) {
        if (w <= 0 || h <= 0) return;
        int rr = Math.min(r, Math.min(w, h) / 2);
        for (int i = 0; i < h; i++) {
            int in = inset(i, h, rr);
            // Each row gets its own colour, so unlike roundRect the straight rows cannot be merged
            // into one fill.
            int color = h <= 1 ? top : mix(top, bottom, i / (float) (h - 1));
            g.fill(x + in, y + i, x + w - in, y + i + 1, color);
        }
    }

    /** The one-pixel outline of a rounded box. */
    public static void roundOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        int rr = Math.min(r, Math.min(w, h) / 2);
        int prev = inset(0, h, rr);
        g.fill(x + prev, y, x + w - prev, y + 1, color);
        for (int i = 1; i < h; i++) {
            int in = inset(i, h, rr);
            int next = i + 1 < h ? inset(i + 1, h, rr) : in;
            if (i == h - 1) {
                g.fill(x + in, y + i, x + w - in, y + i + 1, color);
                break;
            }
            // Each side spans from this row's inset to the neighbouring rows', so curves stay closed.
            int outer = in;
            // For example, a row inset 2 between rows inset 4 and 2 draws from 2 to 4. Each side
            // then gets a connected run where the curve is steep, instead of a gap.
            int inner = Math.max(in + 1, Math.max(prev, next));
            g.fill(x + outer, y + i, x + inner, y + i + 1, color);
            g.fill(x + w - inner, y + i, x + w - outer, y + i + 1, color);
            prev = in;
        }
    }

    /** A filled circle of radius {@code r} about (cx, cy). */
    public static void disk(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        ring(g, cx, cy, 0, r, color);
    }

    /** The band between radii {@code r0} and {@code r1} about (cx, cy). */
    public static void ring(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1, int color) {
        if (r1 <= 0 || r1 <= r0) return;
        int top = (int) Math.floor(cy - r1);
        int bottom = (int) Math.ceil(cy + r1);
        for (int py = top; py < bottom; py++) {
            // Each row is sampled at its centre, py + 0.5, and the span ends are rounded to whole
            // pixels.
            double dy = py + 0.5 - cy;
            if (Math.abs(dy) > r1) continue;
            double outer = Math.sqrt(r1 * r1 - dy * dy);
            int xl = (int) Math.round(cx - outer);
            int xr = (int) Math.round(cx + outer);
            // A row beyond the inner radius gets its whole chord filled. Otherwise only the two
            // spans on either side of the hole are filled.
            if (r0 <= 0 || Math.abs(dy) >= r0) {
                g.fill(xl, py, xr, py + 1, color);
                continue;
            }
            double inner = Math.sqrt(r0 * r0 - dy * dy);
            int il = (int) Math.round(cx - inner);
            int ir = (int) Math.round(cx + inner);
            g.fill(xl, py, il, py + 1, color);
            g.fill(ir, py, xr, py + 1, color);
        }
    }

    /**
     * The part of the band between {@code r0} and {@code r1} whose angle lies from {@code from}
     * to {@code to} radians (0 points right, angles grow clockwise on screen).
     */
    public static void arc(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1, double from, double to,
                           int color) {
        arcGradient(g, cx, cy, r0, r1, from, to, color, color);
    }

    /** An arc coloured from {@code start} at its first angle to {@code end} at its last. */
    public static void arcGradient(GuiGraphicsExtractor g, float cx, float cy, float r0, float r1, double from,
                                   double to, int start, int end) {
        double sweep = to - from;
        if (sweep <= 0 || r1 <= r0) return;
        // A full sweep in one colour goes to ring, which fills whole row spans instead of testing
        // each pixel.
        if (sweep >= Math.PI * 2 && start == end) {
            ring(g, cx, cy, r0, r1, start);
            return;
        }
        int x0 = (int) Math.floor(cx - r1), x1 = (int) Math.ceil(cx + r1);
        int y0 = (int) Math.floor(cy - r1), y1 = (int) Math.ceil(cy + r1);
        for (int py = y0; py < y1; py++) {
            double dy = py + 0.5 - cy;
            int runStart = 0, runColor = 0;
            boolean inRun = false;
            // The loop runs one column past x1, where in stays false, so a run still open at the
            // row's end is flushed.
            for (int px = x0; px <= x1; px++) {
                boolean in = false;
                int c = 0;
                if (px < x1) {
                    double dx = px + 0.5 - cx;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    if (d >= r0 && d <= r1) {
                        // The angle is taken relative to from and wrapped into 0..2π, so a <=
                        // sweep also works for arcs that cross angle 0. For example, from 5.8 with
                        // a pixel at atan2 0.3 gives -5.5, which wraps to about 0.78.
                        double a = Math.atan2(dy, dx) - from;
                        a = a - Math.floor(a / (Math.PI * 2)) * Math.PI * 2;
                        if (a <= sweep) {
                            in = true;
                            // The colour follows the wrapped angle as a fraction of the sweep, so
                            // start sits at from and end at to.
                            c = start == end ? start : mix(start, end, (float) (a / sweep));
                        }
                    }
                }
                // Neighbouring pixels of one colour are filled as one run.
                if (inRun && (!in || c != runColor)) {
                    g.fill(runStart, py, px, py + 1, runColor);
                    inRun = false;
                }
                if (in && !inRun) {
                    inRun = true;
                    runStart = px;
                    runColor = c;
                }
            }
        }
    }
}
