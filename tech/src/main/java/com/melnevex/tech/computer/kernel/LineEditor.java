package com.melnevex.tech.computer.kernel;

/**
 * The shell prompt's text box: a string, a cursor, and the editing keys.
 */
public final class LineEditor {
    private final StringBuilder text = new StringBuilder();
    private int cursor;

    public String text() {
        return text.toString();
    }

    public int cursor() {
        return cursor;
    }

    public int length() {
        return text.length();
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    public boolean atEnd() {
        return cursor == text.length();
    }

    /** Replace the whole line (tab completion, history recall). */
    public void set(String line, int at) {
        text.setLength(0);
        String s = line == null ? "" : line.replace('\n', ' ');
        /** Lines are capped at 480 characters. */
        text.append(s, 0, Math.min(s.length(), 480));
        cursor = at < 0 ? text.length() : Math.min(at, text.length());
    }

    /**
     * Type printable characters at the cursor; control characters are dropped
     * and the line stops growing at 480 characters.
     */
    public void type(String typed) {
        for (int i = 0; i < typed.length(); i++) {
            char c = typed.charAt(i);
            // The character goes in at the cursor and the cursor moves past it, so typed text
            // keeps its order; once the line reaches 480 characters, further characters are
            // dropped.
            if (c >= ' ' && text.length() < 480) text.insert(cursor++, c);
        }
    }

    /**
     * The editing keys; returns whether the key was handled. {@code ghost} is
     * the suggested completion: end/right accept it when it is non-empty.
     */
    public boolean key(String name, boolean ctrl, String ghost) {
        switch (name) {
            case "left" -> cursor = Math.max(0, cursor - 1);
            case "right", "end" -> {
                if (!ghost.isEmpty()) {
                    text.append(ghost, 0, Math.min(ghost.length(), 480 - text.length()));
                    cursor = text.length();
                } else if (name.equals("right")) cursor = Math.min(text.length(), cursor + 1);
                else cursor = text.length();
            }
            case "home" -> cursor = 0;
            case "backspace" -> {
                if (ctrl) {
                    while (cursor > 0 && text.charAt(cursor - 1) == ' ') text.deleteCharAt(--cursor);
                    while (cursor > 0 && text.charAt(cursor - 1) != ' ') text.deleteCharAt(--cursor);
                } else if (cursor > 0) text.deleteCharAt(--cursor);
            }
            case "delete" -> {
                if (cursor < text.length()) text.deleteCharAt(cursor);
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
