/*
 * Draws a small pixel-art eye whose iris colour and lid height come from a Mood, with an optional
 * blink and a sideways glance. Every shape goes through px, which turns cells of the OUTLINE grid
 * into screen rectangles at the given scale, so the mask decides where the white, the lids and the
 * ink fall. Order matters: white first, then iris and pupil, then lid rows painted in the surface
 * colour over them, and last either the shut lash line or the full outline and lid edge. Time
 * comes from Ui.seconds and Ui.beat, so the eye animates only when it is drawn again each frame.
 */
package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The house mascot's eye, 11 by 7 pixels at scale 1, that tells a status at a glance: awake,
 * working, waiting (half-lidded), blocked (red and narrowed) or off (shut). It blinks now and
 * then; the seed staggers the blinks of eyes drawn side by side.
 */
public final class UiEye {
    /**
     * Columns and rows of the mask; the loops and the shut test all rely on H matching the seven
     * rows of OUTLINE.
     */
    private static final int W = 11;
    private static final int H = 7;

    private static final int INK = 0xFF0E0C0A;
    private static final int WHITE = 0xFFF1E6D0;
    /** Seconds between blinks, and how long a blink keeps the eye shut. */
    private static final float BLINK_EVERY = 4.2f;
    /**
     * With these values a blinking eye is shut about 3% of the time (0.14 of every 4.2 seconds).
     */
    private static final float BLINK_FOR = 0.14f;

    /** The outline; rows are read left to right, '#' inked. */
    private static final String[] OUTLINE = {
        "....###....",
        "..##...##..",
        ".#.......#.",
        "#.........#",
        ".#.......#.",
        "..##...##..",
        "....###....",
    };

    /**
     * A lid of 7 equals H, so OFF takes the shut path in draw and is never blinked.
     */
    public enum Mood {
        AWAKE(0xFFFFB319, 0),
        WORKING(0xFF9BE34A, 0),
        WAITING(0xFFFFB319, 2),
        BLOCKED(0xFFFF4D4D, 1),
        OFF(0xFF6E6659, 7);

        /** The iris colour. */
        final int iris;
        /** Rows of the eye covered by the upper lid; 7 shuts it. */
        final int lid;

        Mood(int iris, int lid) {
            this.iris = iris;
            this.lid = lid;
        }
    }

    private UiEye() {}

    public static void draw(GuiGraphicsExtractor g, int x, int y, int scale, Mood mood, int lidColor, int seed) {
        // Looks straight ahead.
        draw(g, x, y, scale, mood, lidColor, seed, 0);
    }

    /**
     * Draws the eye with its top left at (x, y).
     *
     * @param lidColor the colour of the lid that closes over the eye (the surface it sits on)
     * @param seed     staggers the blinks; 0 never blinks
     * @param look     -1 glances left, 1 right, 0 ahead
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int scale, Mood mood, int lidColor, int seed,
                            int look) {
        // A scale below 1 is raised to 1 so that no fill collapses to zero size.
        int s = Math.max(1, scale);
        int lid = mood.lid;
        // floorMod keeps any seed, even a negative one, in 0..996, which becomes a phase within
        // the cycle: seed 500 blinks about 2.11 s after seed 997. Setting lid to H sends the blink
        // down the same shut path that OFF takes.
        if (seed != 0 && lid < H) {
            float offset = Math.floorMod(seed, 997) / 997f * BLINK_EVERY;
            if ((Ui.seconds() + offset) % BLINK_EVERY < BLINK_FOR) lid = H;
        }

        // The white, row by row inside the outline.
        for (int row = 1; row < H - 1; row++) {
            // The span runs from one past the first '#' to the last '#', so the fill covers only
            // the inside; on row 3 that is columns 1 to 9.
            int l = OUTLINE[row].indexOf('#') + 1;
            int r = OUTLINE[row].lastIndexOf('#');
            if (r > l) px(g, x, y, s, l, row, r - l, 1, WHITE);
        }

        // The iris, three wide, with its pupil; glancing shifts it two pixels.
        int shift = Integer.signum(look) * 2;
        // A working eye looking ahead sways a pixel either way on the beat; a glance overrides
        // this. With look 1 the shift is 2, so ix is 6 and the iris covers columns 6 to 8.
        if (mood == Mood.WORKING && look == 0) shift = Ui.beat(1.6f) ? -1 : 1;
        int ix = 4 + shift;
        px(g, x, y, s, ix, 2, 3, 3, mood.iris);
        px(g, x, y, s, ix + 1, 3, 1, 1, INK);
        // coverRow starts one past the first '#', so it can paint over an outline cell (column 3
        // of row 5); the outline inked later restores that cell.
        if (mood == Mood.BLOCKED) {
            // Narrowed: the lower lid rises a row too.
            coverRow(g, x, y, s, H - 2, lidColor);
        }

        // The upper lid covers rows from the top.
        for (int row = 1; row < Math.min(lid, H - 1); row++) coverRow(g, x, y, s, row, lidColor);

        // By this point rows 1 to 5 have already been covered, because min(7, 6) stops the lid
        // loop at row 5. Returning skips the outline, so only the lash line is left.
        if (lid >= H) {
            // Shut: the outline flattens into a lash line across the middle.
            px(g, x, y, s, 1, 3, W - 2, 1, INK);
            px(g, x, y, s, 0, 3, 1, 1, INK);
            px(g, x, y, s, W - 1, 3, 1, 1, INK);
            return;
        }
        // The outline is inked after the lids so that any cover fill overlapping an outline cell
        // is redrawn.
        for (int row = 0; row < H; row++) {
            String line = OUTLINE[row];
            for (int col = 0; col < W; col++) {
                if (line.charAt(col) == '#') px(g, x, y, s, col, row, 1, 1, INK);
            }
        }
        // The lid's edge is inked where it rests.
        if (lid > 0 && lid < H - 1) {
            // The edge row is the lid value itself: WAITING (2) inks columns 1 to 9 of row 2, over
            // the top row of the iris, and BLOCKED (1) inks columns 2 to 8 of row 1.
            int l = OUTLINE[lid].indexOf('#');
            int r = OUTLINE[lid].lastIndexOf('#');
            px(g, x, y, s, l, lid, r - l + 1, 1, INK);
        }
    }

    /**
     * Covers the same span the white fills, so a lid hides exactly the white on that row.
     */
    private static void coverRow(GuiGraphicsExtractor g, int x, int y, int s, int row, int color) {
        int l = OUTLINE[row].indexOf('#') + 1;
        int r = OUTLINE[row].lastIndexOf('#');
        if (r > l) px(g, x, y, s, l, row, r - l, 1, color);
    }

    /**
     * Cell (col, row) with a size of w by h cells maps to screen pixels: at scale 2 and x = 10,
     * column 4 with a width of 3 spans 18 to 24.
     */
    private static void px(GuiGraphicsExtractor g, int x, int y, int s, int col, int row, int w, int h, int color) {
        g.fill(x + col * s, y + row * s, x + (col + w) * s, y + (row + h) * s, color);
    }
}
