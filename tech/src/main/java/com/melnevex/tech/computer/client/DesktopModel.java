/*
 * Holds the client's copy of a remote computer's desktop and rebuilds it from binary payloads:
 * power readings, boot text, apps, windows with their draw ops and terminal logs, toasts, commands
 * and theme. Packets enter through accept, which buffers continued pieces and hands a complete
 * payload to apply. apply decodes it with read and then has the shared LocalEcho recompute every
 * terminal's shown line. read parses a fixed header and then tagged records until a zero tag,
 * dispatching to the read helpers, which either replace lists wholesale or update Win objects
 * looked up by id.
 */
package com.melnevex.tech.computer.client;

import com.melnevex.tech.computer.kernel.Theme;
import com.melnevex.tech.computer.kernel.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The desktop as the mirror sees it, filled in from the server's payloads — the mirror only
 * displays what it is told.
 */
public final class DesktopModel {

    /**
     * Values of the payload's first byte; a change clears the boot text, and any state other than
     * RUNNING also clears the windows.
     */
    public static final int OFF = 0;
    public static final int POST = 1;
    public static final int RUNNING = 2;

    public record App(String name, String path, String icon, int x, int y) {}

    /**
     * One draw operation for a canvas window; text is null unless Window.DrawOp.hasText reports
     * that the kind carries a string.
     */
    public record Op(int kind, int x, int y, int w, int h, int color, String text) {}

    public record Command(String name, String summary) {}

    public record ThemeChoice(String id, String name, int wall, int window, int accent, int text) {}

    /** The colours a renderer paints with, resolved from the session theme token by token. */
    public static final class Look {
        /**
         * Defaults in effect until the first theme record arrives, which overwrites them.
         */
        public String id = "horn";
        public String name = "Horn";
        public String wallpaper = "crag";
        public String flags = "";
        private final Map<String, Integer> colors = new HashMap<>();
        public int[] tty;

        /**
         * Keys the i-th default colour by the i-th name in Theme.TOKENS, so both lists are matched
         * by position.
         */
        Look() {
            int[] tokens = Theme.DEFAULT.tokens();
            for (int i = 0; i < tokens.length; i++) colors.put(Theme.TOKENS.get(i), tokens[i]);
            tty = Theme.DEFAULT.tty();
        }

        public int c(String token) {
            // A token missing from the map gets a fixed fallback colour instead of failing.
            return colors.getOrDefault(token, 0xFF00FF);
        }

        public boolean scanlines() {
            // Flags are matched by substring; shadows stay on unless "noshadow" appears.
            return flags.contains("scanlines");
        }

        public boolean shadows() {
            return !flags.contains("noshadow");
        }
    }

    public static final class Term {
        /**
         * readTty wipes the log whenever a received generation differs from this value.
         */
        public int generation = -1;
        /**
         * Absolute index of text.get(0) in the server's log; readTty subtracts it from the
         * incoming firstLine to find how many lines scrolled off.
         */
        public long firstLine;
        public final List<String> text = new ArrayList<>();
        /** The colour runs, parallel to {@link #text}. */
        public final List<String> colors = new ArrayList<>();
        public boolean reading;
        public String input = "";
        public int cursor;

        // The local echo: what the screen says while the server's answer is still in the air
        // (see LocalEcho). Equal to the confirmed above when nothing is unconfirmed.
        public String shown = "";
        public int shownCursor;
        /** When the oldest unconfirmed edit was made, in ms; -1 when nothing is unconfirmed. */
        public long guessedSince = -1;

        /**
         * These fields are replaced by every tty record for the window.
         */
        public List<String> suggestions = List.of();
        public int selected;
        public int suggestAt;
        public String ghost = "";
        public String paint = "";
        /** Client-side view position (lines above the live point). */
        public int scrollBack;
    }

    public static final class Win {
        public int id;
        public String title = "";
        public String icon = "app";
        public int x, y, w, h;
        /**
         * 1 means minimized and 2 maximized; any other value is neither.
         */
        public int state;
        public boolean resizable;
        public boolean tty;
        /** Negative sentinels mean the principal window color / TTY background. */
        public int background;
        public int minW, minH;
        /** Eye state, as the server sends it. */
        public int eye;
        /**
         * Replaced by canvas records; readWindows keeps both ops and term when a window's id
         * reappears.
         */
        public List<Op> ops = List.of();
        public Term term;

        public boolean minimized() {
            return state == 1;
        }

        public boolean maximized() {
            return state == 2;
        }
    }

    public int state = OFF;
    public float watts;
    public float stored;
    public float capacity;
    public float load;
    public boolean supplied;
    public long dayTime;
    /**
     * Set only once a header has been read through the acknowledgement.
     */
    public boolean received;

    public final List<String> post = new ArrayList<>();
    public List<App> apps = List.of();
    /** Bottom to top, as drawn. */
    public List<Win> windows = List.of();
    public List<String> toasts = List.of();
    /** The commands the server lists, with their summaries. */
    public List<Command> commands = List.of();
    /** Every theme the server offers. */
    public List<ThemeChoice> themes = List.of();
    /** The session palette, resolved from theme tokens and stock defaults. */
    public final Look look = new Look();

    /** The mirror's own typing guesses (see {@link LocalEcho}). */
    public final LocalEcho echo = new LocalEcho();

    /**
     * Bytes of a payload still being assembled; empty between payloads.
     */
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();

    public Win byId(int id) {
        for (Win w : windows) if (w.id == id) return w;
        // Null when the id is not in the current list, which every reader below tolerates.
        return null;
    }

    public Win focused() {
        // The topmost window that isn't minimized.
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (!windows.get(i).minimized()) return windows.get(i);
        }
        return null;
    }

    public int background(Win w) {
        // Example: -2 paints look.c("tty_bg"), while an ordinary colour such as 0x202020 is
        // returned unchanged.
        if (w.background == -1) return look.c("window");
        if (w.background == -2) return look.c("tty_bg");
        return w.background;
    }

    /** Feeds one packet in, joining the pieces of a payload split across packets. */
    public void accept(byte[] data, boolean more) {
        // Pieces A(more), B(more) and C(done) are applied once as A+B+C; a single packet with
        // nothing buffered skips the copy.
        if (more || partial.size() > 0) {
            partial.writeBytes(data);
            if (more) return;
            data = partial.toByteArray();
            partial.reset();
        }
        apply(data);
    }

    public void apply(byte[] data) {
        // read has already acknowledged the header's sequence number, so refresh replays only
        // edits that are still unconfirmed on top of the new input line.
        read(data);
        echo.refresh(this);
    }

    private void read(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int newState = in.readByte();
            // The comparison runs before assignment, so it sees the previous state.
            if (newState != state) {
                post.clear();
                if (newState != RUNNING) windows = List.of();
            }
            state = newState;
            watts = in.readFloat();
            stored = in.readFloat();
            capacity = in.readFloat();
            supplied = in.readBoolean();
            load = in.readFloat();
            dayTime = in.readLong();
            // Dropping confirmed edits here, before the records, keeps the later refresh from
            // replaying them.
            echo.acknowledge(in.readInt());
            received = true;

            int tag;
            // Each tag fixes the layout of the bytes after it, so an unknown tag ends parsing;
            // records read before it are kept.
            while ((tag = in.readByte()) != 0) {
                switch (tag) {
                    case 1 -> {
                        post.clear();
                        int n = in.readShort();
                        for (int i = 0; i < n; i++) post.add(in.readUTF());
                    }
                    case 2 -> {
                        int n = in.readShort();
                        List<App> next = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            next.add(new App(in.readUTF(), in.readUTF(), in.readUTF(), in.readShort(), in.readShort()));
                        }
                        apps = next;
                    }
                    case 3 -> readWindows(in);
                    case 4 -> readCanvas(in);
                    case 5 -> readTty(in);
                    case 6 -> {
                        int n = in.readByte();
                        List<String> next = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) next.add(in.readUTF());
                        toasts = next;
                    }
                    case 7 -> readTheme(in);
                    case 8 -> {
                        int n = in.readShort();
                        List<Command> next = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) next.add(new Command(in.readUTF(), in.readUTF()));
                        commands = next;
                    }
                    case 9 -> {
                        int n = in.readShort();
                        for (int i = 0; i < n; i++) {
                            Win w = byId(in.readInt());
                            int eye = in.readByte();
                            // The eye byte is consumed even for an unknown id, keeping the next
                            // entry aligned.
                            if (w != null) w.eye = eye;
                        }
                    }
                    default -> {
                        return; // unknown record: stop rather than misread the stream
                    }
                }
            }
        } catch (IOException ignored) {
            // A truncated payload keeps whatever was read before it ran out.
        }
    }

    private void readTheme(DataInputStream in) throws IOException {
        look.id = in.readUTF();
        look.name = in.readUTF();
        look.wallpaper = in.readUTF();
        look.flags = in.readUTF();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int color = in.readInt();
            // Colours beyond the known token list are read and discarded; tokens the server omits
            // keep their previous colour.
            if (i < Theme.TOKENS.size()) look.colors.put(Theme.TOKENS.get(i), color);
        }
        // Sixteen terminal colours are written into the existing array in place.
        for (int i = 0; i < 16; i++) look.tty[i] = in.readInt();
        int count = in.readUnsignedByte();
        List<ThemeChoice> next = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            next.add(new ThemeChoice(in.readUTF(), in.readUTF(), in.readInt(), in.readInt(), in.readInt(), in.readInt()));
        }
        themes = next;
    }

    private void readWindows(DataInputStream in) throws IOException {
        Map<Integer, Win> old = new HashMap<>();
        // Windows are indexed by id so matching entries are reused; ids missing from the new list
        // are dropped.
        for (Win w : windows) old.put(w.id, w);
        int n = in.readShort();
        List<Win> next = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = in.readInt();
            // Per-window data that survives a move or resize is carried over, not thrown away.
            Win w = old.getOrDefault(id, new Win());
            w.id = id;
            w.title = in.readUTF();
            w.icon = in.readUTF();
            w.x = in.readShort();
            w.y = in.readShort();
            w.w = in.readShort();
            w.h = in.readShort();
            w.state = in.readByte();
            w.resizable = in.readBoolean();
            w.tty = in.readBoolean();
            w.background = in.readInt();
            w.minW = in.readShort();
            w.minH = in.readShort();
            // Only a tty window without a Term gets a fresh one, so an existing log survives.
            if (w.tty && w.term == null) w.term = new Term();
            next.add(w);
        }
        windows = next;
    }

    private void readCanvas(DataInputStream in) throws IOException {
        Win w = byId(in.readInt());
        int n = in.readShort();
        List<Op> ops = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int kind = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            int width = in.readShort();
            int height = in.readShort();
            int color = in.readInt();
            String text = Window.DrawOp.hasText(kind) ? in.readUTF() : null;
            ops.add(new Op(kind, x, y, width, height, color, text));
        }
        // The ops are parsed even for an unknown window, so the stream stays aligned.
        if (w != null) w.ops = ops;
    }

    private void readTty(DataInputStream in) throws IOException {
        Win w = byId(in.readInt());
        // For an unknown window a throwaway Term absorbs the record; a known window lacking one
        // gets it attached.
        Term t = w == null ? new Term() : w.term == null ? w.term = new Term() : w.term;
        int generation = in.readInt();
        long firstLine = in.readLong();
        int count = in.readShort();

        // Lines the server no longer sends have scrolled away; lines new to the front arrive
        // blank. Either way the window keeps only what the sliding log still holds.
        if (generation != t.generation) {
            t.text.clear();
            t.colors.clear();
            t.generation = generation;
            t.firstLine = firstLine;
            t.scrollBack = 0;
        }
        int dropped = (int) Math.max(0, Math.min(t.text.size(), firstLine - t.firstLine));
        for (int i = 0; i < dropped; i++) {
            t.text.removeFirst();
            t.colors.removeFirst();
        }
        t.firstLine = firstLine;
        // Blank lines pad the log, or lines are trimmed off its end, until exactly count remain;
        // the changed-line list below fills the blanks.
        while (t.text.size() < count) {
            t.text.add("");
            t.colors.add("");
        }
        while (t.text.size() > count) {
            t.text.removeLast();
            t.colors.removeLast();
        }

        t.reading = in.readBoolean();
        t.input = in.readUTF();
        t.cursor = in.readShort();

        int options = in.readUnsignedByte();
        List<String> suggestions = new ArrayList<>(options);
        for (int i = 0; i < options; i++) suggestions.add(in.readUTF());
        t.suggestions = suggestions;
        t.selected = in.readUnsignedByte();
        t.suggestAt = in.readShort();
        t.ghost = in.readUTF();
        t.paint = in.readUTF();

        // Only changed lines travel, indexed from firstLine; indexes outside the log are read but
        // ignored.
        int changed = in.readShort();
        for (int i = 0; i < changed; i++) {
            int index = in.readShort();
            String text = in.readUTF();
            String colors = in.readUTF();
            if (index >= 0 && index < t.text.size()) {
                t.text.set(index, text);
                t.colors.set(index, colors);
            }
        }
    }
}
