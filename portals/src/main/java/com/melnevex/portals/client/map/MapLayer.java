package com.melnevex.portals.client.map;

import java.util.Locale;

import org.lwjgl.glfw.GLFW;

/**
 * The world map's layers, each with its key code, accent colour and icon
 * glyph.
 */
public enum MapLayer {
    /** Land cover; the default layer. */
    TERRAIN(49, opaque(0xFFFFB319), new String[] {
            "...x...", "..xxx..", "..xxx.x", ".xxxxxx", ".xxxxxx", "xxxxxxx"}),
    /** Live weather: rain, snow, thunder, cloud and wind. */
    WEATHER(50, opaque(0xFF5FB8FF), new String[] {
            "..xxx..", ".xxxxxx", "xxxxxxx", ".......", ".x.x.x.", "x.x.x.."}),
    /** Local time: day, twilight, night, and the date line. */
    TIME(51, opaque(0xFFFFE0A0), new String[] {
            "x..x..x", ".x...x.", "..xxx..", "xxxxxxx", "..xxx..", ".x...x.", "x..x..x"}),
    TEMPERATURE(52, opaque(0xFFFF6B2C), new String[] {
            "..x....", ".x.x.x.", ".x.x...", ".xxx.x.", ".xxx...", "xxxxx..", ".xxx..."}),
    /** The height itself: contours on the land, isobaths under the ocean. */
    RELIEF(53, opaque(0xFFB4C2CE), new String[] {
            "..xxx..", ".x...x.", "x.xxx.x", "x.x.x.x", "x.xxx.x", ".x...x.", "..xxx.."}),
    CLIMATE(54, opaque(0xFF9BE34A), new String[] {
            "....xxx", "..xxxxx", ".xxxx.x", ".xx.xx.", ".x.xx..", "..x....", ".x....."}),
    /** Geological provinces. */
    GEOLOGY(55, opaque(0xFFB78CFF), new String[] {
            "..xxx..", ".x.x.x.", "xxxxxxx", ".x.x.x.", "..x.x..", "...x..."}),
    /** Plate boundaries and their motion. */
    TECTONICS(56, opaque(0xFFFF6B2C), new String[] {
            "xx...xx", "xxx.xxx", "..x.x..", "..x.x..", "xxx.xxx", "xx...xx"}),
    /** Rivers, lakes, ocean and flooding. */
    WATER(57, opaque(0xFF5FB8FF), new String[] {
            ".xx..xx", "x..xx..", ".......", ".xx..xx", "x..xx..", "......."}),
    /** Land claims. */
    CLAIMS(48, 0xFF3FE0D0, new String[] {
            ".x.....", ".xxxx..", ".xxxxx.", ".xxx...", ".x.....", "xxxxxxx"});

    /** Forces full alpha on an RGB colour. */
    private static int opaque(int rgb) {
        return 0xFF000000 | rgb;
    }

    /** Shade laid over repeated tiles while this layer shows; none for water. */
    public int repeatedTileShade() {
        // A zero shade means the water layer leaves repeated tiles unshaded; every other layer
        // darkens them with a translucent black.
        return this == WATER ? 0x00000000 : 0x70000000;
    }

    private final int key;
    private final int accent;
    private final String[] glyph;

    MapLayer(int key, int accent, String[] glyph) {
        this.key = key;
        this.accent = accent;
        this.glyph = glyph;
    }

    public int key() {
        return key;
    }

    /** The layer's number-row digit, with the tenth layer on 0. */
    public int digit() {
        // The modulo wraps the tenth layer, CLAIMS, onto digit 0, matching the number row's order
        // of 1 to 9 and then 0.
        return (ordinal() + 1) % 10;
    }

    public int accent() {
        return accent;
    }

    public String[] glyph() {
        return glyph;
    }

    /** The layer's lowercase id, used in translation keys. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The layer answering a key code (its own digit key, or the keypad's same digit),
     * or {@code null} when none matches.
     */
    public static MapLayer forKey(int key) {
        for (MapLayer layer : values()) {
            // A layer also answers the keypad's digit of its own key, so keypad 1 selects TERRAIN
            // and keypad 0 selects CLAIMS. The first match in declaration order wins.
            if (layer.key == key || key == GLFW.GLFW_KEY_KP_0 + layer.key - GLFW.GLFW_KEY_0) {
                return layer;
            }
        }
        // Unknown codes return null even though the method is not marked Nullable, so callers must
        // check the result.
        return null;
    }
}
