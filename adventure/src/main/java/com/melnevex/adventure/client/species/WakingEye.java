package com.melnevex.adventure.client.species;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/**
 * A pixel-art eye drawn from an 11×7 glyph.
 * <ul>
 *   <li>{@code .} empty
 *   <li>{@code o} dark outline
 *   <li>{@code I} iris
 *   <li>{@code S} white highlight
 *   <li>{@code P} pupil
 * </ul>
 * <p>Pupil and highlight shift with the look direction; the lids close from the
 * top and bottom edges towards the middle row.
 */
public final class WakingEye {

    /** The white of the eye. */
    private static final int SCLERA = -725020;

    /** The eye shape — see the key above; 11 wide, 7 tall. */
    private static final String[] MARK = {"..ooooooo..", ".oIIIIIIIo.", "oIISIIIIIIo",
            "oIPPPPPPPIo", "oIIIIIIIIIo", ".oIIIIIIIo.", "..ooooooo.."};

    private WakingEye() {
    }

    /**
     * Draw the eye: {@code 11·px × 7·px} of glyph centered at ({@code cx},{@code cy}).
     *
     * @param g      the extractor to paint into
     * @param cx     eye center X
     * @param cy     eye center Y
     * @param px     one glyph pixel on screen
     * @param shift  pupil shift right, clamped to [-2,2] and rounded
     * @param drop   pupil shift down, clamped to [-1,1] and rounded
     * @param shut   blink phase, 0 open through 1 closed
     * @param ring   the iris color
     * @param lid    the closed-lid color
     */
    public static void draw(final GuiGraphicsExtractor g, final float cx, final float cy, final float px,
                            final float shift, final float drop, final float shut,
                            final int ring, final int lid) {
        // Rounding after clamping gives whole glyph-pixel steps: a shift of 1.6 becomes 2 and 2.7
        // is capped at 2.
        int sx = Math.round(Math.clamp(shift, -2f, 2f));
        int sy = Math.round(Math.clamp(drop, -1f, 1f));
        // Lid rows closed from each edge, 0..3.
        int cutRows = Math.round(Math.clamp(shut, 0f, 1f) * 3f);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx - 11 * px / 2f, cy - 7 * px / 2f);
        pose.scale(px, px);
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 11; x++) {
                char c = MARK[y].charAt(x);
                if (c == '.') continue;
                // Blinks cut from both edges; the middle row is the last to close.
                boolean closed = y >= 1 && y <= 5 && (y <= cutRows || y >= 6 - cutRows);
                int color;
                // At three rows every inner row counts as closed, and the middle row is drawn as
                // the seam instead of the lid color.
                if (cutRows >= 3 && y == 3) color = 0xFF0E0C0A; // fully shut: a dark seam
                else if (closed) color = lid;
                else if (c == 'o') color = 0xFF0E0C0A;
                else {
                    // Sample the glyph at the shifted position so pupil and
                    // highlight move together inside the outline.
                    int sclx = x - sx;
                    int scly = y - sy;
                    // Positions shifted outside the inner 9×5 area read as iris, so the pupil
                    // slides off the edge instead of wrapping round or drawing the outline.
                    char under = (sclx >= 1 && sclx < 10 && scly >= 1 && scly < 6)
                            ? MARK[scly].charAt(sclx) : 'I';
                    boolean pupilHere = under == 'P';
                    if (pupilHere) color = 0xFF0E0C0A;
                    else if (under == 'S') color = SCLERA;
                    else color = ring;
                }
                // Drawn in glyph units; the pose scale makes each cell px by px on screen.
                g.fill(x, y, x + 1, y + 1, color);
            }
        }
        // Pops the matrix pushed above so that later drawing is not scaled or moved.
        pose.popMatrix();
    }
}
