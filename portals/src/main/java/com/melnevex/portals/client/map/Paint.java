package com.melnevex.portals.client.map;

/**
 * The drawing surface that map views paint through: fill, text and text
 * width, with lines and glyphs built on {@link #fill}.
 */
public interface Paint {
    void fill(int x0, int y0, int x1, int y1, int argb);

    void text(String s, int x, int y, int argb);

    int width(String s);

    /**
     * Draws a line as runs of equal y (mostly horizontal lines) or equal x
     * (mostly vertical lines), one {@link #fill} per run.
     */
    default void line(double x0, double y0, double x1, double y1, int argb) {
        double dx = x1 - x0, dy = y1 - y0;
        if (Math.abs(dx) >= Math.abs(dy)) {
            // Endpoints are swapped so the loop always runs toward increasing x. The same line
            // drawn in either direction therefore yields the same fills.
            if (dx < 0) { var t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; dx = -dx; dy = -dy; }
            int a = (int) Math.floor(x0), b = (int) Math.floor(x1);
            // A near-zero extent is a single point; slope 0 avoids dividing by it.
            double slope = dx < 1e-9 ? 0 : dy / dx;
            int runStart = a, runY = (int) Math.floor(y0 + (a + 0.5 - x0) * slope);
            for (int x = a + 1; x <= b; x++) {
                // y is sampled at each column's centre. A new run starts whenever the row changes,
                // so every column is filled exactly once.
                int y = (int) Math.floor(y0 + (x + 0.5 - x0) * slope);
                if (y != runY) { fill(runStart, runY, x, runY + 1, argb); runStart = x; runY = y; }
            }
            // This fills the final run, which is still open when the loop ends. The end coordinate
            // is exclusive, hence b + 1.
            fill(runStart, runY, b + 1, runY + 1, argb);
        } else {
            if (dy < 0) { var t = x0; x0 = x1; x1 = t; t = y0; y0 = y1; y1 = t; dx = -dx; dy = -dy; }
            int a = (int) Math.floor(y0), b = (int) Math.floor(y1);
            double slope = dy < 1e-9 ? 0 : dx / dy;
            int runStart = a, runX = (int) Math.floor(x0 + (a + 0.5 - y0) * slope);
            for (int y = a + 1; y <= b; y++) {
                int x = (int) Math.floor(x0 + (y + 0.5 - y0) * slope);
                if (x != runX) { fill(runX, runStart, runX + 1, y, argb); runStart = y; runX = x; }
            }
            fill(runX, runStart, runX + 1, b + 1, argb);
        }
    }

    /**
     * Draws a bitmap glyph: each row's runs of {@code 'x'} characters become
     * one {@link #fill} each.
     */
    default void glyph(String[] rows, int x, int y, int argb) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            int run = -1;
            // The loop runs one past the last character so that a run touching the row end is
            // still flushed.
            for (int c = 0; c <= row.length(); c++) {
                // Any character other than 'x' is unlit.
                boolean lit = c < row.length() && row.charAt(c) == 'x';
                if (lit && run < 0) run = c;
                if (!lit && run >= 0) {
                    fill(x + run, y + r, x + c, y + r + 1, argb);
                    run = -1;
                }
            }
        }
    }
}
