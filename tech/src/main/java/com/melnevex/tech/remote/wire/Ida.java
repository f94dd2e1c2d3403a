package com.melnevex.tech.remote.wire;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * iDA — a remote-access code (`XXXX-XXXX`, Crockford Base32) and its connect string.
 *
 * <p>Crockford: no I, L, O or U, so a code read aloud or squinted at is not ambiguous.
 */
public final class Ida {
    private Ida() {}

    public static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    public static final int DEFAULT_PORT = 25_590;

    /** Not a {@code ThreadLocalRandom}: a code is a secret, however briefly it lives. */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String random() {
        return code();
    }

    /** 8 Crockford characters with a hyphen at the middle. Five bits each: the code is forty bits. */
    public static String code() {
        var out = new StringBuilder(9);
        for (int i = 0; i < 8; i++) {
            if (i == 4) {
                out.append('-');
            }
            // Thirty-two symbols, so each character is five random bits; eight give forty bits.
            out.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return out.toString();
    }

    /**
     * Whatever a player typed back into a code, or null when it is not one. Hyphens, spaces and
     * underscores in any position (or none), any case, O read as 0 and I or L read as 1.
     */
    public static String normalize(String typed) {
        if (typed == null) {
            return null;
        }
        var out = new StringBuilder(8);
        for (char c : typed.toUpperCase(java.util.Locale.ROOT).toCharArray()) {
            if (c == '-' || c == ' ' || c == '_') {
                continue;
            }
            // Mapping happens before the alphabet check, so "O" and "I" pass while "U" still
            // rejects the input.
            char mapped = switch (c) {
                case 'O' -> '0';
                case 'I', 'L' -> '1';
                default -> c;
            };
            if (ALPHABET.indexOf(mapped) < 0) {
                return null;
            }
            out.append(mapped);
        }
        // Exactly eight code characters once separators are dropped; "ab-cd-ef-gh" gives
        // "ABCD-EFGH", seven or nine give null.
        if (out.length() != 8) {
            return null;
        }
        return out.substring(0, 4) + "-" + out.substring(4);
    }

    /** A connect string: host, port and an optional normalized iDA. */
    public record Address(String host, int port, String ida) {
        public String url() {
            // Bracket an IPv6 literal so the port is readable.
            String h = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
            // The default port 25590 is left out of the string, and a null code leaves an empty
            // path.
            return "ida://" + h + (port == DEFAULT_PORT ? "" : ":" + port) + "/" + (ida == null ? "" : ida);
        }

        /** The host's WebSocket address. */
        public URI webSocket() {
            String h = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
            return URI.create("ws://" + h + ":" + port + Wire.PATH);
        }
    }

    public static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.regionMatches(true, 0, "ida://", 0, 6)) {
            // The scheme is matched case-insensitively and is optional, so a bare "host:port/CODE"
            // parses too.
            s = s.substring(6);
        }

        String ida = null;
        int slash = s.indexOf('/');
        if (slash >= 0) {
            String tail = s.substring(slash + 1).trim();
            s = s.substring(0, slash);
            // An empty path after the slash means no code; a non-empty one that is not a code
            // rejects the whole address.
            if (!tail.isEmpty()) {
                ida = normalize(tail);
                if (ida == null) {
                    return null;
                }
            }
        }

        String host = s;
        int port = DEFAULT_PORT;
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0) {
                return null;
            }
            host = s.substring(1, close);
            if (s.length() > close + 1) {
                // After the closing bracket only a colon and port may follow; "[::1]x" is refused.
                if (s.charAt(close + 1) != ':') {
                    return null;
                }
                port = port(s.substring(close + 2));
            }
        } else {
            int colon = s.lastIndexOf(':');
            // A bare IPv6 address has more than one colon and no port; do not mistake its last group for one.
            if (colon >= 0 && s.indexOf(':') == colon) {
                host = s.substring(0, colon);
                port = port(s.substring(colon + 1));
            }
        }
        // port() gives -1 for anything outside 1 to 65535 or unparsable, which rejects the address
        // here.
        if (host.isBlank() || port <= 0) {
            return null;
        }
        return new Address(host.toLowerCase(java.util.Locale.ROOT), port, ida);
    }

    private static int port(String s) {
        try {
            int p = Integer.parseInt(s.trim());
            return p > 0 && p < 65536 ? p : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
