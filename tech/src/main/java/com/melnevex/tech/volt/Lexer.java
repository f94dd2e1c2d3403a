/*
 * Turns Volt source text into a token list in one left-to-right pass, keeping a running line
 * count. Each step first skips whitespace and comments, then picks a scanner by the first
 * character. Digits, or a dot before a digit, start a number; quotes start text; letters or an
 * underscore start a word that becomes a keyword or an identifier. Anything else must be a two- or
 * one-character operator. Errors are VoltExceptions carrying the line where the trouble was found.
 */
package com.melnevex.tech.volt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Splits Volt source into tokens. Whitespace and {@code //} comments are skipped; the list always
 * ends with an EOF token.
 */
final class Lexer {

    enum Kind { NUMBER, STRING, IDENT, KEYWORD, PUNCT, EOF }

    /** One token. {@code number} is set for NUMBER tokens only. */
    record Token(Kind kind, String text, double number, int line) {
        /** True for a keyword or punctuation spelled {@code s}; names and strings never match. */
        boolean is(String s) {
            return (kind == Kind.KEYWORD || kind == Kind.PUNCT) && text.equals(s);
        }

        @Override
        public String toString() {
            // Phrases the token in words, for example number 3 or '+'.
            return switch (kind) {
                case EOF -> "the end of the program";
                case STRING -> "text \"" + text + "\"";
                case NUMBER -> "number " + text;
                default -> "'" + text + "'";
            };
        }
    }

    /**
     * true, false, null, and, or and not are keywords too, so they can never be names.
     */
    static final Set<String> KEYWORDS = Set.of("let", "fn", "if", "else", "while", "for", "in", "return",
            "break", "continue", "try", "catch", "throw", "true", "false", "null", "and", "or", "not");

    /** Two-character operators, tried before the single characters. */
    private static final Set<String> PAIRS = Set.of("==", "!=", "<=", ">=", "+=", "-=", "*=", "/=", "%=",
            "&&", "||");

    private static final String SINGLES = "()[]{},.:;=<>+-*/%!";

    private final String src;
    private int pos;
    /**
     * Lines count from 1, and only '\n' advances the count.
     */
    private int line = 1;
    private final List<Token> out = new ArrayList<>();

    private Lexer(String src) {
        this.src = src;
    }

    static List<Token> tokenize(String source) {
        // A null source lexes as empty text, giving a list that holds just EOF.
        Lexer l = new Lexer(source == null ? "" : source);
        l.run();
        return l.out;
    }

    private void run() {
        while (true) {
            skipSpace();
            if (pos >= src.length()) {
                out.add(new Token(Kind.EOF, "", 0, line));
                return;
            }
            char c = src.charAt(pos);
            // A leading dot counts as a number only before a digit, so ".5" is a number but a lone
            // '.' is punctuation.
            if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
                number();
            } else if (c == '"' || c == '\'') {
                string(c);
            } else if (Character.isLetter(c) || c == '_') {
                int start = pos;
                // Character.isLetter and isLetterOrDigit accept non-ASCII letters and digits as
                // well.
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) {
                    pos++;
                }
                String word = src.substring(start, pos);
                out.add(new Token(KEYWORDS.contains(word) ? Kind.KEYWORD : Kind.IDENT, word, 0, line));
            } else if (pos + 1 < src.length() && PAIRS.contains(src.substring(pos, pos + 2))) {
                out.add(new Token(Kind.PUNCT, src.substring(pos, pos + 2), 0, line));
                pos += 2;
            } else if (SINGLES.indexOf(c) >= 0) {
                out.add(new Token(Kind.PUNCT, String.valueOf(c), 0, line));
                pos++;
            } else {
                // Any other character, such as '#' or a lone '&', ends lexing with an error.
                throw new VoltException("unexpected character '" + c + "'", line);
            }
        }
    }

    private void skipSpace() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // A comment stops at the newline without consuming it, so the next pass still counts
            // that line.
            if (c == '\n') {
                line++;
                pos++;
            } else if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '/' && pos + 1 < src.length() && src.charAt(pos + 1) == '/') {
                while (pos < src.length() && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else {
                return;
            }
        }
    }

    private void number() {
        int start = pos;
        // Hex literals are whole numbers only, with no fraction or exponent; for example, "0x1F"
        // gives 31.0.
        if (src.startsWith("0x", pos) || src.startsWith("0X", pos)) {
            pos += 2;
            int digits = pos;
            while (pos < src.length() && Character.digit(src.charAt(pos), 16) >= 0) {
                pos++;
            }
            if (pos == digits) {
                throw new VoltException("a hex number needs digits after 0x", line);
            }
            String text = src.substring(start, pos);
            try {
                // The digits are parsed as a signed long, so sixteen hex digits with the top bit
                // set already fail as too large.
                out.add(new Token(Kind.NUMBER, text, (double) Long.parseLong(text.substring(2), 16), line));
            } catch (NumberFormatException e) {
                throw new VoltException("the number " + text + " is too large", line);
            }
            return;
        }
        while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
            pos++;
        }
        // A '.' is a fraction only when a digit follows, so "1.len()" stays a method call.
        if (pos + 1 < src.length() && src.charAt(pos) == '.' && Character.isDigit(src.charAt(pos + 1))) {
            pos++;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                pos++;
            }
        }
        // An exponent needs at least one digit after an optional sign, as in "2e-3" or "1E5".
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            int mark = pos;
            pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = mark;   // not an exponent: "2e" is 2 followed by the name e
            }
        }
        String text = src.substring(start, pos);
        // Double.parseDouble reads the collected text; for example, "12.5e2" gives 1250.0.
        out.add(new Token(Kind.NUMBER, text, Double.parseDouble(text), line));
    }

    private void string(char quote) {
        // The token and the unclosed-text errors carry the line of the opening quote.
        int startLine = line;
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= src.length()) {
                throw new VoltException("text was never closed - a " + quote + " is missing", startLine);
            }
            char c = src.charAt(pos++);
            // Only the same quote closes the text, so 'say "hi"' keeps the double quotes as text.
            if (c == quote) {
                break;
            }
            // Text cannot span lines; a raw newline is an error, and a line break must be written
            // as \n.
            if (c == '\n') {
                throw new VoltException("text was never closed on its line - a " + quote + " is missing", startLine);
            }
            if (c == '\\') {
                if (pos >= src.length()) {
                    throw new VoltException("text was never closed - a " + quote + " is missing", startLine);
                }
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case '0' -> sb.append('\0');
                    case '\\' -> sb.append('\\');
                    case '"' -> sb.append('"');
                    case '\'' -> sb.append('\'');
                    case 'u' -> {
                        if (pos + 4 > src.length()) {
                            throw new VoltException("\\u needs four hex digits", line);
                        }
                        try {
                            sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw new VoltException("\\u needs four hex digits", line);
                        }
                        pos += 4;
                    }
                    // Any other escape letter is an error rather than being kept literally.
                    default -> throw new VoltException("unknown escape \\" + e + " in text", line);
                }
            } else {
                sb.append(c);
            }
        }
        out.add(new Token(Kind.STRING, sb.toString(), 0, startLine));
    }
}
