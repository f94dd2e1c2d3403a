package com.melnevex.tech.computer.client;

import com.melnevex.tech.computer.kernel.LineEditor;

import java.util.ArrayDeque;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Guesses the terminal's input line ahead of the server's answer.
 *
 * <p>Typed text and simple editing keys are applied locally with a {@link LineEditor} on top
 * of the last confirmed line, until the server acknowledges them. Guessing only happens in a
 * reading window with no suggestions open, with fewer than {@link #MAX_UNCONFIRMED} edits in
 * flight, and not while a key the simulation cannot follow still awaits its answer.
 */
public final class LocalEcho {

    /** How long an unconfirmed edit waits before painting underlined. */
    public static final long UNDERLINE_AFTER_MS = 80;

    private static final int MAX_UNCONFIRMED = 256;

    private static final Set<String> EDITING =
            Set.of("backspace", "delete", "left", "right", "home", "end");

    private record Edit(int seq, int win, String typed, String key, long at) {}

    private LongSupplier clock = () -> System.nanoTime() / 1_000_000;

    private final ArrayDeque<Edit> unconfirmed = new ArrayDeque<>();
    private int nextSeq = 1;
    private int acked;
    /** The last control key the simulation could not follow — the mirror waits for its answer. */
    private int waitFor;

    /** The local echo paces itself on this clock, in milliseconds. */
    public void useClock(LongSupplier millis) {
        clock = millis;
    }

    /** Records what the player typed and guesses it; returns the sequence number to stamp it with. */
    public int typed(DesktopModel.Win w, String text) {
        int seq = nextSeq++;
        // The sequence number is consumed even when not guessed, so numbering stays in step with
        // what is sent.
        if (guessing(w)) guess(w, new Edit(seq, w.id, text, null, clock.getAsLong()));
        return seq;
    }

    /** Records a control key: guessed when simple, noted when not. */
    public int key(DesktopModel.Win w, String name, int mods) {
        int seq = nextSeq++;
        // Keys outside a terminal still take a sequence number but touch no guess state.
        if (w == null || !w.tty || w.term == null) return seq;
        // Bit 1 of mods marks a modified key; it and any stopping key block new guesses until its
        // own sequence is acknowledged.
        if ((mods & 1) != 0 || stops(w, name)) {
            waitFor = seq; // modified keys and keys the server decides wait for the truth
        } else if (EDITING.contains(name) && guessing(w)) {
            guess(w, new Edit(seq, w.id, null, name, clock.getAsLong()));
        }
        return seq;
    }

    /** Drops the edits the server has now confirmed. */
    void acknowledge(int seq) {
        // Acks only move forward, so a stale or reordered ack never revives dropped edits.
        acked = Math.max(acked, seq);
        while (!unconfirmed.isEmpty() && unconfirmed.peekFirst().seq() <= acked) {
            unconfirmed.removeFirst();
        }
    }

    /** Re-derives every terminal's display — called after each payload lands. */
    void refresh(DesktopModel model) {
        for (DesktopModel.Win w : model.windows) {
            if (w.tty && w.term != null) refresh(w);
        }
    }

    private void refresh(DesktopModel.Win w) {
        DesktopModel.Term t = w.term;
        LineEditor line = new LineEditor();
        line.set(t.input, t.cursor);
        long since = -1;
        // Unconfirmed edits stay queued while not reading; they reappear if reading resumes before
        // they are acknowledged.
        if (t.reading) { // outside a reading window nothing may be guessed at
            for (Edit e : unconfirmed) {
                if (e.win() != w.id) continue;
                if (e.typed() != null) line.type(e.typed());
                else line.key(e.key(), false, "");
                // The first matching edit is the oldest, so its time marks when the guess began.
                if (since < 0) since = e.at();
            }
        }
        t.shown = line.text();
        t.shownCursor = line.cursor();
        t.guessedSince = since;
    }

    private boolean guessing(DesktopModel.Win w) {
        return w != null && w.tty && w.term != null && w.term.reading
                && w.term.suggestions.isEmpty() // open suggestions are driven by the server
                && acked >= waitFor && unconfirmed.size() < MAX_UNCONFIRMED;
    }

    private void guess(DesktopModel.Win w, Edit edit) {
        unconfirmed.addLast(edit);
        refresh(w);
    }

    /** Keys whose effect only the server knows — never guessed. */
    private static boolean stops(DesktopModel.Win w, String name) {
        DesktopModel.Term t = w.term;
        return switch (name) {
            case "enter", "tab", "up", "down", "escape" -> true;
            // Right/End at the end of the line may accept a ghost hint or depend on
            // edits not yet confirmed.
            case "right", "end" ->
                    t.shownCursor == t.shown.length()
                            && (!t.ghost.isEmpty() || !t.shown.equals(t.input) || t.guessedSince >= 0);
            default -> false;
        };
    }

    /** Whether a guess has waited past the threshold and should paint underlined. */
    public boolean overdue(DesktopModel.Term t) {
        return t.guessedSince >= 0 && clock.getAsLong() - t.guessedSince > UNDERLINE_AFTER_MS;
    }

    /** The span of {@code t.shown} that differs from the truth: [0] is its start, [1] the common suffix's start. */
    public static int[] guessed(DesktopModel.Term t) {
        String shown = t.shown;
        String input = t.input;
        int prefix = 0;
        while (prefix < shown.length() && prefix < input.length()
                && shown.charAt(prefix) == input.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The suffix is bounded by what the prefix left, so the two never overlap: for shown
        // "abXcd" and input "abcd" the span is [2, 3].
        while (suffix < shown.length() - prefix && suffix < input.length() - prefix
                && shown.charAt(shown.length() - 1 - suffix) == input.charAt(input.length() - 1 - suffix)) {
            suffix++;
        }
        return new int[] { prefix, shown.length() - suffix };
    }

    /** Per-character colour paint of {@code t.shown}; '?' holds what was guessed. */
    public static String paint(DesktopModel.Term t) {
        // The server's paint is used only when it matches the input length; otherwise every
        // character paints as guessed.
        boolean painted = t.paint.length() == t.input.length();
        if (t.shown.equals(t.input)) return painted ? t.paint : "?".repeat(t.input.length());
        int[] span = guessed(t);
        StringBuilder out = new StringBuilder(t.shown.length());
        // Suffix index i in shown sits at i + shift in input; with shown 5 and input 4 long, shown
        // index 3 maps to input index 2.
        int shift = t.input.length() - t.shown.length(); // maps a suffix index in shown onto input
        for (int i = 0; i < t.shown.length(); i++) {
            boolean common = i < span[0] || i >= span[1];
            out.append(painted && common ? t.paint.charAt(i < span[0] ? i : i + shift) : '?');
        }
        return out.toString();
    }
}
