/*
 * Represents a desktop colour scheme whose arrays are copied in and out, so a Theme never changes
 * after it is built. The colour array is indexed by TOKENS' order, and both color() and fill()
 * depend on it. parse() starts from DEFAULT's values and overrides them line by line, using
 * colour() to turn hex text into an int. Anything left unset, and any line it can't read, keeps
 * the default.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VMap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A desktop look: named colour tokens, the sixteen terminal colours, a wallpaper and flags. Themes
 * come from {@code .theme} files: {@code key = value} lines (a token, {@code tty0}..{@code tty15},
 * {@code name}, {@code wallpaper} or {@code flags}); colours are {@code #RRGGBB} or
 * {@code 0xRRGGBB}; lines starting with {@code //} are notes. What a file leaves out comes from
 * {@link #DEFAULT}.
 */
public record Theme(String id, String name, String wallpaper, String flags, int[] tokens, int[] tty) {

    /** The colour tokens, in the order {@link #tokens()} holds them. */
    public static final List<String> TOKENS = List.of(
            "wall", "window", "panel", "raised", "well", "text", "dim", "faint", "ink",
            "accent", "on_accent", "select", "bar", "bar_text", "bar_idle", "bar_idle_text",
            "dock", "dock_text", "tty_bg", "error", "warning", "success");

    /** The built-in look. */
    public static final Theme DEFAULT = new Theme("horn", "Horn", "crag", "", new int[] {
            0x2B3A42, // wall
            0xE8E2D4, // window
            0xD6CFBF, // panel
            0xF4F0E6, // raised
            0xC4BCAA, // well
            0x1E1E1E, // text
            0x5C5A55, // dim
            0x8D8A82, // faint
            0x101010, // ink
            0xC8642D, // accent
            0xFFFFFF, // on_accent
            0xF2C79C, // select
            0x3F5560, // bar
            0xF0EDE6, // bar_text
            0x59707C, // bar_idle
            0xB9C4C9, // bar_idle_text
            0x1F2A30, // dock
            0xE6E1D6, // dock_text
            0x101418, // tty_bg
            0xC0392B, // error
            0xD4A017, // warning
            0x3C8D40  // success
    }, new int[] {
            0x101418, 0xC0392B, 0x3C8D40, 0xD4A017, 0x2F6EA8, 0x8E44AD, 0x2A9D8F, 0xC8C8C8,
            0x5A5F66, 0xE74C3C, 0x6BCB6F, 0xF1C40F, 0x5DADE2, 0xC39BD3, 0x76D7C4, 0xFFFFFF
    });

    public Theme {
        // copyOf pads a short array with zeros (black) and cuts a long one, so every token index
        // and tty0..tty15 can be read; it also means the record keeps its own arrays.
        tokens = Arrays.copyOf(tokens, TOKENS.size());
        tty = Arrays.copyOf(tty, 16);
    }

    @Override
    public int[] tokens() {
        // Returned as copies, so callers cannot change a theme's colours in place.
        return tokens.clone();
    }

    @Override
    public int[] tty() {
        return tty.clone();
    }

    /** A token's colour; an unknown token reads as magenta, so it shows. */
    public int color(String token) {
        int i = TOKENS.indexOf(token);
        // "accent" is index 9, giving 0xC8642D in DEFAULT; a misspelt "acent" gives 0xFF00FF.
        return i < 0 ? 0xFF00FF : tokens[i];
    }

    /** Puts every token's colour into a program-visible colour table. */
    public void fill(VMap colors) {
        for (int i = 0; i < TOKENS.size(); i++) {
            // Each colour goes in as a double, keyed by the token name, so the table always gets
            // all 22 tokens.
            colors.put(TOKENS.get(i), (double) tokens[i]);
        }
    }

    /** Reads a {@code .theme} file. */
    public static Theme parse(String id, String source) {
        // The display name starts as the id, not DEFAULT's "Horn", when the file sets no name.
        String name = id;
        String wallpaper = DEFAULT.wallpaper;
        String flags = DEFAULT.flags;
        // DEFAULT's arrays are cloned before editing, so parsing never changes the built-in theme.
        int[] tokens = DEFAULT.tokens.clone();
        int[] tty = DEFAULT.tty.clone();
        for (String raw : source.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            // '=' wins over ':'; "accent: #FF0000" still parses, and "name = a:b" splits at '=',
            // keeping "a:b" as the value.
            int eq = line.indexOf('=');
            if (eq < 0) {
                eq = line.indexOf(':');
            }
            if (eq < 0) {
                continue;
            }
            // Keys are case-insensitive ("Accent" matches "accent"); values keep their case.
            String key = line.substring(0, eq).strip().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).strip();
            switch (key) {
                case "name" -> name = value;
                case "wallpaper" -> wallpaper = value;
                case "flags" -> flags = value;
                default -> {
                    Integer colour = colour(value);
                    if (colour == null) {
                        // Inside the switch this continue moves on to the next line, so a
                        // non-colour value for any colour key is ignored.
                        continue;
                    }
                    int token = TOKENS.indexOf(key);
                    if (token >= 0) {
                        tokens[token] = colour;
                    } else if (key.startsWith("tty")) {
                        try {
                            int n = Integer.parseInt(key.substring(3));
                            if (n >= 0 && n < 16) {
                                tty[n] = colour;
                            }
                        } catch (NumberFormatException ignored) {
                            // not a terminal colour key
                        }
                    }
                }
            }
        }
        return new Theme(id, name, wallpaper, flags, tokens, tty);
    }

    private static Integer colour(String value) {
        // Exactly six hex digits after "#" or "0x"/"0X": "#00FF00" gives 65280, while "#0F0" or a
        // bare "00FF00" is rejected.
        String hex = value.startsWith("#") ? value.substring(1)
                : value.startsWith("0x") || value.startsWith("0X") ? value.substring(2) : null;
        if (hex == null || hex.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
