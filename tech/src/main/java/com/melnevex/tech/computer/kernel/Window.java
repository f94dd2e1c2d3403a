/*
 * Holds one window's frame geometry, display state and a double-buffered list of drawing ops.
 * Programs build a frame with clearBack() and add(), and present() publishes it as an unmodifiable
 * front list. contentRevision rises with each published frame, so readers of front() can tell that
 * something new is shown. The fields are package-private and set directly by other kernel code.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.volt.VoltException;

import java.util.ArrayList;
import java.util.List;

/**
 * One window on a computer's display. Its frame ({@code x, y, w, h}) includes a 1-pixel border
 * and a 14-pixel title bar, so the content is {@code w - 2} by {@code h - 15}. Drawing is
 * immediate-mode: programs add {@link DrawOp}s to a back list, and {@link #present()} shows it.
 */
public final class Window {

    public enum State { NORMAL, MINIMIZED, MAXIMIZED }

    /** The most ops one frame may hold. */
    public static final int MAX_OPS = 4096;

    /**
     * One drawing operation: kind 0 clear, 1 box, 2 text (w = scale), 3 icon, 4 line, 5 item,
     * 6 pixels (color = scale and mode); text-bearing kinds carry {@code text}.
     */
    public record DrawOp(int kind, int x, int y, int w, int h, int color, String text) {
        /** Whether ops of {@code kind} carry text. */
        public static boolean hasText(int kind) {
            // Kinds 2, 3, 5 and 6 carry text; 0, 1 and 4 do not.
            return kind == 2 || kind == 3 || kind == 5 || kind == 6;
        }

        public boolean hasText() {
            return hasText(kind);
        }
    }

    final int id;
    final Process owner;
    String title;
    String icon = "app";
    boolean resizable = true;
    boolean confirmClose;
    int minW = 60;
    int minH = 30;
    /** A colour, or -1 for the theme's window colour, -2 for the terminal background. */
    int background = -1;
    Tty tty;
    State state = State.NORMAL;
    int x;
    int y;
    int w;
    int h;
    /** The frame before maximizing, to restore to. */
    int normalX;
    int normalY;
    int normalW;
    int normalH;
    /**
     * Raised only by present(), and only when the back list was touched since the last present.
     */
    long contentRevision;

    private final List<DrawOp> back = new ArrayList<>();
    private List<DrawOp> front = List.of();
    /**
     * Set by add() and clearBack() alike, so a clear with nothing added still presents an empty
     * frame.
     */
    private boolean drawn;

    Window(int id, Process owner, String title, int x, int y, int w, int h) {
        this.id = id;
        this.owner = owner;
        this.title = title;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int id() { return id; }
    public String title() { return title; }
    public String icon() { return icon; }
    public int x() { return x; }
    public int y() { return y; }
    public int w() { return w; }
    public int h() { return h; }
    public State state() { return state; }
    public boolean resizable() { return resizable; }
    public Tty tty() { return tty; }
    public int background() { return background; }
    public long contentRevision() { return contentRevision; }
    public boolean maximized() { return state == State.MAXIMIZED; }
    public boolean minimized() { return state == State.MINIMIZED; }

    /** The owner's pid, 0 for none. */
    public int pid() {
        return owner == null ? 0 : owner.pid();
    }

    public int contentW() {
        // A 100 by 80 frame has a 98 by 65 content area; frames smaller than the border and title
        // bar clamp to 0.
        return Math.max(0, w - 2);
    }

    public int contentH() {
        return Math.max(0, h - 15);
    }

    /** The ops shown now. */
    public List<DrawOp> front() {
        return front;
    }

    /** Adds an op to the frame being drawn. */
    public Object add(DrawOp op) {
        if (back.size() >= MAX_OPS) {
            // present() does not empty the back list, so ops pile up across frames until
            // clearBack(); the limit counts all of them.
            throw new VoltException("too many drawing operations in one frame (limit " + MAX_OPS
                    + "); use draw.clear first", 0);
        }
        back.add(op);
        drawn = true;
        return true;
    }

    /** Starts the frame anew. */
    public void clearBack() {
        back.clear();
        drawn = true;
    }

    /** Shows the frame drawn so far; nothing changes when nothing was drawn since. */
    public Object present() {
        if (drawn) {
            // A snapshot, so later add() or clearBack() calls don't change the frame being shown.
            front = List.copyOf(back);
            contentRevision++;
            drawn = false;
        }
        return true;
    }
}
