package com.melnevex.tech.computer.kernel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Incremental wire format for one viewer. The encoder remembers what each
 * viewer last saw — TTY lines by generation and revision, other content by
 * revision — and packs only what changed. A state change resets everything
 * and resends it in full. When nothing changed and no header is due, the
 * desktop encodes to nothing.
 *
 * <p>An update larger than {@link #MAX_PART} is split by {@link #next} into
 * parts; the caches advance at encode, before splitting.
 */
public final class DesktopSync {
    public static final byte END = 0;
    public static final byte POST = 1, APPS = 2, WINDOWS = 3, CANVAS = 4, TTY = 5, TOASTS = 6, THEME = 7,
            COMMANDS = 8, EYES = 9;
    /** Largest single part handed out by {@link #next}. */
    public static final int MAX_PART = 65536;

    /** One piece of an update; {@code more} is set while further parts follow. */
    public record Part(byte[] data, boolean more) {}

    /** What one viewer has already seen. */
    public static final class Viewer {
        private Kernel.State state;
        private int postCount = -1;
        private long displayRevision = -1, appsRevision = -1, toastRevision = -1, kernelRevision = -1;
        private int ticksSinceHeader;
        private long themeRevision = -1, commandsRevision = -1;
        private int[] eyes = new int[0];
        /** Canvas windows: id -> content revision already sent. */
        private final Map<Integer, Long> canvas = new HashMap<>();
        /** Tty windows: id -> generation and highest line revision already sent. */
        private final Map<Integer, long[]> ttys = new HashMap<>();
        /** The update being split into parts for this viewer; a new one is encoded once it finishes. */
        private byte[] sending;
        private int sent;
        /** Last sequence the viewer acknowledged, and the one last echoed back in a header. */
        private int acked, ackSent;

        /** Records the sequence number the viewer has acknowledged. */
        public void acknowledge(int sequence) {
            acked = sequence;
        }
    }

    private DesktopSync() {}

    /** Cap on TTY lines (and listed commands) sent in one update. */
    private static final int MAX_TTY_LINES_PER_UPDATE = 400;

    /** Longest string writeUTF accepts, in modified UTF-8 bytes. */
    private static final int MAX_UTF_BYTES = 65535;
    /** Byte budget for the draw ops of one canvas update. */
    public static final int MAX_CANVAS_BYTES = 512 * 1024;

    /**
     * Hands out the next part for this viewer: an update that fits in MAX_PART goes out whole with
     * more unset; a larger one is kept and sliced until its last part, and only then is a new
     * update encoded.
     */
    public static Part next(Kernel k, Viewer v) {
        if (v.sending == null) {
            byte[] snap = encode(k, v);
            if (snap == null) return null;
            if (snap.length <= MAX_PART) return new Part(snap, false);
            v.sending = snap;
            v.sent = 0;
        }
        // For example, a 150000-byte update goes out as 65536, 65536 and 18928 bytes, with more
        // set on the first two.
        int end = Math.min(v.sending.length, v.sent + MAX_PART);
        byte[] part = Arrays.copyOfRange(v.sending, v.sent, end);
        boolean more = end < v.sending.length;
        v.sent = end;
        if (!more) v.sending = null;
        return new Part(part, more);
    }

    /**
     * Returns null when there is nothing to send; otherwise a header followed by tagged sections
     * and a closing END byte. The viewer's caches are updated here, so bytes that are built but
     * never delivered are not resent.
     */
    public static byte[] encode(Kernel k, Viewer v) {
        boolean full = v.state != k.state();
        long kernelRevision = k.revision();
        // Nothing changed and no acknowledgement to echo: skip, but still send a header every HEADER_EVERY ticks.
        v.ticksSinceHeader++;
        // The tick counter rises on every call, so an idle viewer still gets a header on the tenth
        // call; a sequence not yet echoed also forces one out.
        if (!full && kernelRevision == v.kernelRevision && v.acked == v.ackSent && v.ticksSinceHeader < HEADER_EVERY) {
            return null;
        }
        v.ticksSinceHeader = 0;
        v.kernelRevision = kernelRevision;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            Machine m = k.machine();
            out.writeByte(k.state().ordinal());
            out.writeFloat((float) m.watts());
            out.writeFloat(m.storedMillijoules() / 1000f);
            out.writeFloat(m.capacityMillijoules() / 1000f);
            out.writeBoolean(m.supplied());
            out.writeFloat((float) k.load());
            out.writeLong(m.dayTime());
            // Echoes the latest acknowledgement; ackSent is updated so that the same sequence does
            // not force another send.
            out.writeInt(v.acked);
            v.ackSent = v.acked;
            // A state change forgets every cache, so each section below counts as changed and goes
            // out in full.
            if (full) {
                v.state = k.state();
                v.postCount = -1;
                v.displayRevision = -1;
                v.appsRevision = -1;
                v.toastRevision = -1;
                v.themeRevision = -1;
                v.commandsRevision = -1;
                v.eyes = new int[0];
                v.canvas.clear();
                v.ttys.clear();
            }
            if (k.themeRevision() != v.themeRevision) {
                v.themeRevision = k.themeRevision();
                writeTheme(out, k);
            }
            // POST lines are compared only by count, so a line changed in place without changing
            // the count is not resent.
            if (k.state() == Kernel.State.POST && k.post().size() != v.postCount) {
                v.postCount = k.post().size();
                out.writeByte(POST);
                out.writeShort(k.post().size());
                for (String line : k.post()) utf(out, line);
            }
            if (k.appsRevision() != v.appsRevision) {
                v.appsRevision = k.appsRevision();
                out.writeByte(APPS);
                out.writeShort(k.apps().size());
                for (Kernel.App app : k.apps()) {
                    utf(out, app.name());
                    utf(out, app.path());
                    utf(out, app.icon());
                    out.writeShort(app.x());
                    out.writeShort(app.y());
                }
            }
            List<Window> windows = k.display().windows();
            if (k.display().revision() != v.displayRevision) {
                v.displayRevision = k.display().revision();
                out.writeByte(WINDOWS);
                out.writeShort(windows.size());
                for (Window w : windows) {
                    out.writeInt(w.id());
                    utf(out, w.title() == null ? "" : w.title());
                    utf(out, w.icon() == null ? "app" : w.icon());
                    out.writeShort(w.x());
                    out.writeShort(w.y());
                    out.writeShort(w.w());
                    out.writeShort(w.h());
                    out.writeByte(w.state().ordinal());
                    out.writeBoolean(w.resizable());
                    out.writeBoolean(w.tty() != null);
                    out.writeInt(w.background());
                    out.writeShort(w.minW);
                    out.writeShort(w.minH);
                }
            }

            /**
             * Eyes are synced on their own, as (window id, eye) pairs, whenever
             * any pair differs from what the viewer last got.
             */
            int[] eyes = new int[windows.size() * 2];
            for (int i = 0; i < windows.size(); i++) {
                eyes[2 * i] = windows.get(i).id();
                eyes[2 * i + 1] = k.eye(windows.get(i));
            }
            if (!Arrays.equals(eyes, v.eyes)) {
                v.eyes = eyes;
                out.writeByte(EYES);
                out.writeShort(windows.size());
                for (int i = 0; i < eyes.length; i += 2) {
                    out.writeInt(eyes[i]);
                    out.writeByte(eyes[i + 1]);
                }
            }

            if (k.commandsRevision() != v.commandsRevision) {
                v.commandsRevision = k.commandsRevision();
                out.writeByte(COMMANDS);
                List<Kernel.Command> commands = k.commands();
                // Only the first 400 commands are listed; the count written is the number actually
                // sent.
                int sent = Math.min(commands.size(), MAX_TTY_LINES_PER_UPDATE);
                out.writeShort(sent);
                for (int i = 0; i < sent; i++) {
                    utf(out, commands.get(i).name());
                    utf(out, commands.get(i).summary());
                }
            }
            Set<Integer> open = new HashSet<>();
            for (Window w : windows) {
                open.add(w.id());
                if (w.tty() != null) writeTty(out, v, w);
                else writeCanvas(out, v, w);
            }
            // Drops cache entries for closed windows, so a window that reopens with the same id is
            // sent in full.
            v.canvas.keySet().retainAll(open);
            v.ttys.keySet().retainAll(open);

            if (k.toastRevision() != v.toastRevision) {
                v.toastRevision = k.toastRevision();
                out.writeByte(TOASTS);
                // The toast count is written as one byte, so it is only read correctly while it
                // stays under 256.
                out.writeByte(k.toasts().size());
                for (Kernel.Toast t : k.toasts()) utf(out, t.text());
            }
            out.writeByte(END);
        } catch (IOException e) {
            throw new IllegalStateException("desktop sync encoding failed", e);
        }
        return bytes.toByteArray();
    }

    private static final int HEADER_EVERY = 10;

    private static void writeTheme(DataOutputStream out, Kernel k) throws IOException {
        Theme t = k.theme();
        out.writeByte(THEME);
        utf(out, t.id());
        utf(out, t.name());
        utf(out, t.wallpaper());
        utf(out, t.flags());
        int[] tokens = t.tokens();
        out.writeShort(tokens.length);
        for (int c : tokens) out.writeInt(c);
        // The tty colours follow without a count, so the reader has to know how many to expect.
        for (int c : t.tty()) out.writeInt(c);

        /** The available themes, at most 64, each as a few swatch colours. */
        List<Theme> all = k.themes();
        // The count is written as one byte, which is why at most 64 themes are listed.
        int n = Math.min(all.size(), 64);
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            Theme o = all.get(i);
            utf(out, o.id());
            utf(out, o.name());
            out.writeInt(o.color("wall"));
            out.writeInt(o.color("window"));
            out.writeInt(o.color("accent"));
            out.writeInt(o.color("text"));
        }
    }

    private static void writeCanvas(DataOutputStream out, Viewer v, Window w) throws IOException {
        /** Resent only when the window's content revision moved since the viewer last got it. */
        Long seen = v.canvas.get(w.id());
        // Compares the unboxed value, so equal revisions match even when they are separate Long
        // objects.
        if (seen != null && seen == w.contentRevision()) return;
        v.canvas.put(w.id(), w.contentRevision());

        /**
         * Ops that would push the update past MAX_CANVAS_BYTES are skipped;
         * later, smaller ops may still fit and are kept.
         */
        List<Window.DrawOp> ops = w.front();
        int count = 0;
        int bytes = 0;
        // The size pass runs first because the op count has to be written before the ops
        // themselves.
        boolean[] sent = new boolean[ops.size()];
        for (int i = 0; i < ops.size(); i++) {
            int size = opBytes(ops.get(i));
            if (bytes + size > MAX_CANVAS_BYTES) continue;
            sent[i] = true;
            bytes += size;
            count++;
        }
        out.writeByte(CANVAS);
        out.writeInt(w.id());
        out.writeShort(count);
        for (int i = 0; i < ops.size(); i++) {
            if (!sent[i]) continue;
            Window.DrawOp op = ops.get(i);
            out.writeByte(op.kind());
            out.writeShort(op.x());
            out.writeShort(op.y());
            out.writeShort(op.w());
            out.writeShort(op.h());
            out.writeInt(op.color());
            if (op.hasText()) utf(out, op.text());
        }
    }

    /** Wire size of one op, UTF header included, for the MAX_CANVAS_BYTES budget. */
    private static int opBytes(Window.DrawOp op) {
        // 13 bytes cover kind, four shorts and the colour; text adds its 2-byte length plus the
        // body, capped at the length utf() will actually write.
        return 13 + (op.hasText() ? 2 + Math.min(MAX_UTF_BYTES, utfBytes(op.text())) : 0);
    }

    private static void writeTty(DataOutputStream out, Viewer v, Window w) throws IOException {
        Tty tty = w.tty();
        long[] seen = v.ttys.get(w.id());
        // A new generation, or no cache entry, means every line is resent, since since = -1 is
        // below any line revision.
        boolean full = seen == null || seen[0] != tty.generation();
        if (!full && seen[1] == tty.revision()) return;
        long since = full ? -1 : seen[1];

        List<Tty.Line> lines = tty.lines();
        long[] revs = new long[lines.size()];
        int changed = 0;
        for (Tty.Line line : lines) {
            if (line.revision() > since) revs[changed++] = line.revision();
        }
        // With more than 400 changed lines, the oldest revisions are sent first and the cache
        // records the last revision sent, so the rest follow in later updates. Lines sharing a
        // revision go out together.
        long upTo = tty.revision();
        if (changed > MAX_TTY_LINES_PER_UPDATE) {
            Arrays.sort(revs, 0, changed);
            upTo = revs[MAX_TTY_LINES_PER_UPDATE - 1];
            if (revs[MAX_TTY_LINES_PER_UPDATE] == upTo) {
                int j = MAX_TTY_LINES_PER_UPDATE - 1;
                while (j > 0 && revs[j - 1] == upTo) j--;
                if (j > 0) upTo = revs[j - 1];
            }
            changed = 0;
            for (Tty.Line line : lines) {
                if (line.revision() > since && line.revision() <= upTo) changed++;
            }
        }
        v.ttys.put(w.id(), new long[]{tty.generation(), upTo});

        out.writeByte(TTY);
        out.writeInt(w.id());
        out.writeInt(tty.generation());
        out.writeLong(tty.firstLine());
        out.writeShort(lines.size());
        out.writeBoolean(tty.reading());
        utf(out, tty.input());
        out.writeShort(tty.cursor());
        List<String> suggestions = tty.suggestions();
        out.writeByte(suggestions.size());
        for (String suggestion : suggestions) {
            // Suggestions are cut to 64 chars; only suggestions.size() is written as their count,
            // as a single byte.
            utf(out, suggestion.length() > 64 ? suggestion.substring(0, 64) : suggestion);
        }
        out.writeByte(tty.selected());
        out.writeShort(tty.suggestAt());
        utf(out, tty.ghost());
        utf(out, tty.paint());
        out.writeShort(changed);
        int written = 0;
        for (int i = 0; i < lines.size() && written < changed; i++) {
            Tty.Line line = lines.get(i);
            if (line.revision() <= since || line.revision() > upTo) continue;
            // Each line is sent with its index in the list, so the reader can place changed lines
            // among the ones it already has.
            out.writeShort(i);
            utf(out, line.text());
            utf(out, line.colors());
            written++;
        }
    }

    /**
     * writeUTF throws past 65535 bytes, so longer strings are truncated to
     * fit instead.
     */
    static void utf(DataOutputStream out, String s) throws IOException {
        /**
         * At three bytes per char at most, strings up to 65535 / 3 chars always
         * fit, so only longer ones are measured. Those over the limit are cut
         * to fit, without leaving a lone high surrogate at the end.
         */
        if (s.length() > (65535 / 3) && utfBytes(s) > 65535) {
            int bytes = 0;
            int end = 0;
            while (end < s.length()) {
                // Measures char by char so the cut lands on the last char whose bytes still fit
                // within 65535.
                int size = charBytes(s.charAt(end));
                if (bytes + size > 65535) break;
                bytes += size;
                end++;
            }
            // Stepping back one char keeps a surrogate pair from being split, which would
            // otherwise leave an unpaired high surrogate.
            if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1))) end--;
            s = s.substring(0, end);
        }
        out.writeUTF(s);
    }

    /** Modified-UTF-8 byte count of {@code s} — what writeUTF's limit measures. */
    static int utfBytes(String s) {
        int bytes = 0;
        for (int i = 0; i < s.length(); i++) bytes += charBytes(s.charAt(i));
        return bytes;
    }

    private static int charBytes(char c) {
        // modified UTF-8: NULs are two bytes, astral chars are full surrogates
        return (c >= 0x0001 && c <= 0x007F) ? 1 : (c <= 0x07FF ? 2 : 3);
    }
}
