package com.melnevex.tech.computer.kernel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** A console: a scrollback of lines, an input line editor with history and suggestions,
 *  and the processes attached to it. */
public final class Tty {

    /**
     * Oldest lines are dropped past this count and firstLine advances, so a line's absolute index
     * stays firstLine plus its list position.
     */
    public static final int MAX_LINES = 400;
    /**
     * A printable glyph that would make a line longer than this starts a fresh line instead, so no
     * Line holds more than 480 chars.
     */
    public static final int MAX_LINE = 480;
    public static final int MAX_INPUT = 480;
    public static final int MAX_SUGGESTIONS = 50;
    public static final byte DEFAULT_COLOR = 7;

    /** Palette colors 0-15 as 0xRRGGBB for the view. */
    public static final int[] PALETTE = {
        0x0B0D12, 0x3D6DF2, 0x3FBF6A, 0x36C5D6,
        0xE0525A, 0xC06BE6, 0xE89A3C, 0xC9CED8,
        0x6B7385, 0x7FA7FF, 0x86E29B, 0x8EE8F2,
        0xFF8A8F, 0xE7A4FF, 0xF2D55C, 0xF4F6FA,
    };

    /** A visual line (no \n inside). {@code colors} parallels {@code text}, one char per glyph,
     *  '0'+palette index. */
    public static final class Line {
        final StringBuilder text = new StringBuilder();
        final StringBuilder colors = new StringBuilder();
        long revision;

        public String text() {
            return text.toString();
        }

        public String colors() {
            return colors.toString();
        }

        public long revision() {
            return revision;
        }
    }

    /** Outcome of an input step, to be replied to the reading process. */
    public sealed interface Result permits Enter, Tab, Edit, Cancel {}

    public record Enter(String text) implements Result {}

    public record Tab(String text, int cursor, String choice) implements Result {}

    public record Edit(String text, int cursor) implements Result {}

    public record Cancel() implements Result {}

    private final int id;
    private final ArrayList<Line> lines = new ArrayList<>();
    private long firstLine;
    private int generation;
    private long revision = 1;
    private byte color = DEFAULT_COLOR;

    // Input editing state (lives while a read is outstanding).
    private Process reader;
    private boolean waiting; // the reader is parked waiting for a result
    private boolean completes; // the reader wants Tab results
    private boolean live;      // the reader wants a result for every edit

    // At most one unconsumed result, and it belongs to the reader it was produced for —
    // a stale one must never be consumed by a later reader.
    private Result pending;
    private Process pendingFor;

    private List<String> suggestions = List.of();
    private int selected;
    private int suggestAt; // input index where the suggested candidate begins
    private final LineEditor line = new LineEditor();
    private final List<String> history = new ArrayList<>();
    private int historyPos;

    /** Foreground paint: a per-character color map for the input line. Never touches
     *  lines/revision/firstLine. */
    private String paint = "";

    /** Processes attached (holding a device handle): session first, foreground last. */
    private final Deque<Process> users = new ArrayDeque<>();

    Tty(int id) {
        this.id = id;
        lines.add(new Line());
    }

    public int id() {
        return id;
    }

    public long revision() {
        return revision;
    }

    public long firstLine() {
        return firstLine;
    }

    public int generation() {
        return generation;
    }

    public List<Line> lines() {
        return lines;
    }

    public boolean reading() {
        return reader != null;
    }

    public String input() {
        return line.text();
    }

    public int cursor() {
        return line.cursor();
    }

    public byte color() {
        return color;
    }

    public List<String> suggestions() {
        return suggestions;
    }

    public int selected() {
        return selected;
    }

    public int suggestAt() {
        return suggestAt;
    }

    public String paint() {
        return paint;
    }

    /** Set the foreground paint: a per-character color map, truncated to MAX_LINE. */
    void paint(String colors) {
        paint = colors.length() > MAX_LINE ? colors.substring(0, MAX_LINE) : colors;
    }

    /** The history-match ghost while a reader is live: the untyped tail of the most
     *  recent history entry that extends the current input, else "". Empty when no
     *  reader is live, the buffer is empty, or the cursor is mid-buffer. */
    public String ghost() {
        if (reader == null || line.isEmpty() || !line.atEnd()) {
            return "";
        }
        String typed = line.text();
        for (int i = history.size() - 1; i >= 0; i--) {
            String h = history.get(i);
            if (h.length() > typed.length() && h.startsWith(typed)) {
                return h.substring(typed.length());
            }
        }
        return "";
    }

    /** Set the session color (palette index clamped to 0-15). */
    void setColor(int palette) {
        color = (byte) Math.max(0, Math.min(15, palette));
    }

    /** A process takes (or re-takes) the terminal. */
    void attach(Process p) {
        // Removing first keeps each process once in the deque, so a re-attach moves it to the
        // foreground rather than duplicating it.
        users.remove(p);
        users.addLast(p); // becomes the foreground
    }

    /** A process drops its handle: its held result and its outstanding read are discarded. */
    void detach(Process p) {
        users.remove(p);
        // A held result must not survive its owner, or a later reader could consume it.
        if (pendingFor == p) {
            pending = null;
            pendingFor = null;
        }
        if (reader == p) {
            reader = null;
            waiting = false;
            suggestions = List.of();
            line.set("", 0);
            touch(lastLine());
        }
    }

    boolean hasUsers() {
        return !users.isEmpty();
    }

    /** The foreground process, only once something besides the session has been attached;
     *  a lone process yields null. */
    Process foreground() {
        // The first attached process is the session; with only it present there is no separate
        // foreground.
        if (users.size() <= 1) {
            return null;
        }
        return users.peekLast();
    }

    Process session() {
        return users.peekFirst();
    }

    private Line lastLine() {
        return lines.getLast();
    }

    private void touch(Line line) {
        revision++;
        line.revision = revision;
    }

    /** Append raw text; \n starts a new line, \r is dropped. */
    public void write(String text) {
        Line line = lastLine();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                touch(line);
                line = newLine();
            } else if (c == '\r') {
                // dropped
            } else if (c == '\t') {
                // Pads to the next multiple of four columns: at length 6 this adds 2 spaces, at
                // length 8 it adds a full 4.
                int spaces = 4 - line.text.length() % 4;
                for (int s = 0; s < spaces; s++) {
                    append(line, ' ');
                }
            } else if (c < 0x20) {
                // non-printable control: dropped
            } else {
                // Wrap is checked before appending, so a line is filled to exactly MAX_LINE before
                // the next glyph moves on; tab padding is not wrapped.
                if (line.text.length() >= MAX_LINE) {
                    touch(line);
                    line = newLine(); // hard wrap
                }
                append(line, c);
            }
        }
        touch(line);
    }

    /** Append one glyph with the current foreground color. */
    private void append(Line line, char c) {
        line.text.append(c);
        // Colors 0-15 map to chars '0' through '?', one per glyph, so colors always has the same
        // length as text.
        line.colors.append((char) ('0' + color));
    }

    private Line newLine() {
        Line fresh = new Line();
        lines.add(fresh);
        // Only one line is added per call, so a single removal keeps the size at MAX_LINES.
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
            firstLine++;
        }
        return fresh;
    }

    public void clear() {
        lines.clear();
        firstLine = 0;
        // A new generation tells views that earlier line indices no longer apply, since firstLine
        // resets to 0.
        generation++;
        lines.add(new Line());
        touch(lines.getFirst());
    }

    // --- input ---

    Process reader() {
        return reader;
    }

    /** A process wants a plain line: no completion, no per-edit results. */
    void beginRead(Process p, String prompt) {
        beginRead(p, prompt, "", -1, false, false);
    }

    /** A process wants a line. `live` requests a result for every edit; `completes` requests
     *  Tab results. Returns the reply to send now (live-with-text case), or null to wait. */
    Result beginRead(Process p, String prompt, String text, int at, boolean completes, boolean live) {
        if (prompt != null && !prompt.isEmpty()) {
            write(prompt);
        }
        reader = p;
        this.completes = completes;
        this.live = live;
        // Clearing any held result here stops a result from an earlier read reaching this one.
        pending = null;
        pendingFor = null;
        suggestions = List.of();
        line.set(text, at);
        // historyPos one past the newest entry means "not browsing history"; up then steps to the
        // last entry.
        historyPos = history.size();
        touch(lastLine());
        // a live reader with preset text gets its edit at once; an empty buffer parks.
        if (live && !line.isEmpty()) {
            return new Edit(line.text(), line.cursor());
        }
        waiting = true;
        return null;
    }

    /** The reader continues its read. `forText`, if given, must match the current input,
     *  else the update is ignored and a live reader gets the current state. `text` replaces
     *  the input; `suggest` replaces the suggestion list, starting at `suggestFrom`. */
    Result continueRead(String forText, String text, int at, List<String> suggest, int suggestFrom) {
        // A null forText skips the check, so the update always applies.
        boolean stale = forText != null && !forText.equals(line.text());
        if (stale) {
            // the input changed meanwhile: report the current state instead.
            if (live) {
                hold(new Edit(line.text(), line.cursor()));
            }
        } else {
            if (text != null) {
                line.set(text, at);
                if (live) {
                    hold(new Edit(line.text(), line.cursor()));
                }
            }
            if (suggest != null) {
                suggestions = suggest.size() > MAX_SUGGESTIONS
                        ? List.copyOf(suggest.subList(0, MAX_SUGGESTIONS))
                        : List.copyOf(suggest);
                selected = 0;
                // Clamped into 0..input length so a bad index from the reader cannot point outside
                // the buffer.
                suggestAt = Math.max(0, Math.min(suggestFrom, line.length()));
            }
        }
        touch(lastLine());
        // Anything held for the reader while it was busy is handed over now; only when nothing is
        // held does it park again.
        Result now = takePending(reader);
        if (now == null) {
            waiting = true;
        }
        return now;
    }

    /** Take the held result iff it belongs to `p`. */
    Result takePending(Process p) {
        if (pending != null && pendingFor == p) {
            Result r = pending;
            pending = null;
            pendingFor = null;
            return r;
        }
        return null;
    }

    /** Send a result to the parked reader, else hold it: a held Enter or Cancel is never
     *  replaced, and a held Tab is not replaced by an Edit. */
    private Result deliver(Result r) {
        // A parked reader is answered directly and stops waiting, so the next result is held until
        // it continues.
        if (waiting) {
            waiting = false;
            return r;
        }
        hold(r);
        return null;
    }

    private void hold(Result r) {
        // Priority order: Enter and Cancel end the read and must not be lost; a Tab carries a
        // choice that a later Edit would otherwise erase. A result held for a different reader is
        // always overwritten.
        boolean keep = pending != null && pendingFor == reader
                && (pending instanceof Enter
                || pending instanceof Cancel
                || pending instanceof Tab && r instanceof Edit);
        if (!keep) {
            pending = r;
            pendingFor = reader;
        }
    }

    /** The common post-edit step: every mutation repaints, and a live reader gets the edit. */
    private Result edited() {
        touch(lastLine());
        return live ? deliver(new Edit(line.text(), line.cursor())) : null;
    }

    /** Insert text at the cursor. A silent no-op without a reader. */
    Result type(String text) {
        if (reader == null) {
            return null;
        }
        line.type(text);
        return edited();
    }

    /** Handle a control key. Returns the reply to send now, or null to wait. */
    Result key(String name, boolean ctrl) {
        if (reader == null) {
            return null; // no outstanding read
        }
        switch (name) {
            case "tab" -> {
                if (!completes) {
                    return null; // plain read: Tab is a no-op
                }
                // Suggestions are cleared on Tab, so a second Tab without new suggestions sends a
                // null choice.
                String choice = suggestions.isEmpty() ? null : suggestions.get(selected);
                suggestions = List.of();
                touch(lastLine());
                return deliver(new Tab(line.text(), line.cursor(), choice));
            }
            case "enter" -> {
                String entered = line.text();
                write(entered + "\n");
                // Blank input and an immediate repeat of the newest entry are not recorded;
                // history keeps at most 50 entries, dropping the oldest.
                if (!entered.isBlank() && (history.isEmpty() || !history.getLast().equals(entered))) {
                    history.add(entered);
                    if (history.size() > 50) {
                        history.removeFirst();
                    }
                }
                line.set("", 0);
                suggestions = List.of();
                paint = "";
                // deliver runs while reader is still set, so hold records this reader as the owner
                // of the Enter.
                Result r = deliver(new Enter(entered));
                // The read ends on Enter whether the result was sent or held.
                reader = null;
                return r;
            }
            case "up", "down" -> {
                if (!suggestions.isEmpty()) {
                    int n = suggestions.size();
                    // Adding n-1 moves back one modulo n, so up from index 0 wraps to the last
                    // suggestion.
                    selected = (selected + (name.equals("up") ? n - 1 : 1)) % n;
                    touch(lastLine());
                    return null; // selection movement never produces an edit
                }
                if (name.equals("up")) {
                    if (historyPos <= 0) {
                        return null;
                    }
                    line.set(history.get(--historyPos), -1);
                } else {
                    // Down past the newest entry returns to an empty buffer and the "not browsing"
                    // position.
                    if (historyPos < history.size() - 1) {
                        line.set(history.get(++historyPos), -1);
                    } else {
                        historyPos = history.size();
                        line.set("", -1);
                    }
                }
            }
            case "escape" -> {
                // With suggestions showing, the first Escape only closes them; a second clears the
                // input.
                if (!suggestions.isEmpty()) {
                    suggestions = List.of();
                    touch(lastLine());
                    return null;
                }
                line.set("", -1);
            }
            default -> {
                // Right/End may accept the ghost.
                boolean mayTakeGhost = name.equals("right") || name.equals("end");
                // The line editor reports whether the key changed anything; unchanged keys produce
                // no edit or repaint.
                if (!line.key(name, ctrl, mayTakeGhost ? ghost() : "")) {
                    return null;
                }
            }
        }
        return edited();
    }

    /** ctrl-C: cancel the current input and end the read. Returns the reader if it was
     *  parked (it must be answered now), else holds a Cancel for it and returns null. */
    Process cancelRead() {
        Process was = reader;
        if (was == null) {
            return null;
        }
        write(line.text() + "^C\n");
        line.set("", 0);
        suggestions = List.of();
        paint = "";
        // A parked reader has no pending slot to read from, so the caller must answer it with the
        // cancel directly.
        if (waiting) {
            waiting = false;
            reader = null;
            return was;
        }
        // hold runs before reader is cleared so the Cancel is tagged with this reader and survives
        // until it continues.
        hold(new Cancel());
        reader = null;
        return null;
    }

}
