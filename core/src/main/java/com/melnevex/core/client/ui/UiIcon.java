/*
 * Each constant holds a 9 by 9 mask in which '#' marks an inked cell. The private draw turns each
 * horizontal run of '#' into a single one-pixel-tall fill at one pixel per cell. drawScaled wraps
 * that call in a pose transform, so the same mask can be drawn at any float size, centred on a
 * point. Pushing and popping the matrix brackets the transform, so drawing that comes later is not
 * affected.
 */
package com.melnevex.core.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;

/** The small line glyphs of the UI, drawn from 9 by 9 pixel masks at any size. */
public enum UiIcon {
    BOOK(
        ".........",
        "###.#.###",
        "#..###..#",
        "#.#.#.#.#",
        "#..#.#..#",
        "#.#.#.#.#",
        "#..#.#..#",
        "####.####",
        "....#...."),
    STAR(
        "....#....",
        "....#....",
        "...###...",
        "#########",
        ".#######.",
        "..#####..",
        "..##.##..",
        ".##...##.",
        ".#.....#."),
    CHECK(
        ".........",
        "........#",
        ".......##",
        "......##.",
        "#....##..",
        "##..##...",
        ".####....",
        "..##.....",
        "........."),
    CROSS(
        ".........",
        ".##...##.",
        "..##.##..",
        "...###...",
        "....#....",
        "...###...",
        "..##.##..",
        ".##...##.",
        "........."),
    PLUS(
        ".........",
        "....#....",
        "....#....",
        "....#....",
        ".#######.",
        "....#....",
        "....#....",
        "....#....",
        "........."),
    MINUS(
        ".........",
        ".........",
        ".........",
        ".........",
        ".#######.",
        ".........",
        ".........",
        ".........",
        "........."),
    SPARK(
        "....#....",
        "....#....",
        "#...#...#",
        ".#.###.#.",
        "..#####..",
        ".#.###.#.",
        "#...#...#",
        "....#....",
        "....#...."),
    PERSON(
        "...###...",
        "..#####..",
        "..#####..",
        "...###...",
        ".........",
        ".#######.",
        "#########",
        "#########",
        "#########");

    /** Side of the mask in pixels. */
    private static final int SIZE = 9;

    private final String[] rows;

    /**
     * Rows are kept as given; draw reads exactly SIZE rows of SIZE characters from them.
     */
    UiIcon(String... rows) {
        this.rows = rows;
    }

    /** Draws the glyph at its natural 9 pixels with its top left at (x, y). */
    private void draw(GuiGraphicsExtractor g, int x, int y, int color) {
        for (int row = 0; row < SIZE; row++) {
            String line = rows[row];
            int col = 0;
            // The PLUS bar row ".#######." gives a single run from column 1 up to 8, drawn as one
            // fill seven pixels wide.
            while (col < SIZE) {
                if (line.charAt(col) != '#') {
                    col++;
                    continue;
                }
                // Each run of inked pixels in a row is one fill.
                int end = col;
                while (end < SIZE && line.charAt(end) == '#') end++;
                g.fill(x + col, y + row, x + end, y + row + 1, color);
                col = end;
            }
        }
    }

    /** Draws the glyph {@code size} pixels across, centred on (cx, cy). */
    public void drawScaled(GuiGraphicsExtractor g, float cx, float cy, float size, int color) {
        // Asking for size 18 gives a scale of 2, so each mask cell is two units wide.
        float scale = size / SIZE;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        // The transforms apply to points in reverse order: the mask is shifted by -4.5 so its
        // centre sits at the origin, then scaled, then moved to (cx, cy). At size 18 and centre
        // (50, 50) the glyph spans 41 to 59.
        pose.translate(-SIZE / 2f, -SIZE / 2f);
        draw(g, 0, 0, color);
        pose.popMatrix();
    }
}
