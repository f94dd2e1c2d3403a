/*
 * Holds a desktop's windows in stacking order, together with every rule for placing them on the
 * 480 by 254 screen. Each change goes through touch(), which bumps the revision so callers can
 * tell the windows changed without comparing them. Window ids come from a counter that adopt()
 * keeps ahead of restored ids.
 */
package com.melnevex.tech.computer.kernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** A computer's screen: 480 by 254 pixels and its windows, bottom first. */
public final class Display {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 254;
    /** Frame added around a window's content: a border each side, a title bar and a bottom border. */
    static final int FRAME_W = 2;
    static final int FRAME_H = 15;

    private final List<Window> windows = new ArrayList<>();
    private int nextId = 1;
    private long revision = 1;

    /** The windows, bottom first; the last one is on top. */
    public List<Window> windows() {
        return Collections.unmodifiableList(windows);
    }

    public long revision() {
        return revision;
    }

    /** Something about the windows changed. */
    public void touch() {
        revision++;
    }

    public @Nullable Window byId(int id) {
        for (Window w : windows) {
            if (w.id == id) {
                return w;
            }
        }
        return null;
    }

    /** Opens a window with {@code w} by {@code h} of content, cascaded from the top-left. */
    public Window open(Process owner, String title, int w, int h) {
        // Frames are at least 20 by 16 and at most the screen size. Content of 100 by 50 gives a
        // 102 by 65 frame.
        int fw = clamp(w + FRAME_W, 20, WIDTH);
        int fh = clamp(h + FRAME_H, 16, HEIGHT);
        // Each new window steps 16 right and 14 down, wrapping after 8. With 3 open, the next one
        // sits at 68, 54, pulled back if needed so the frame stays on screen.
        int step = windows.size() % 8;
        Window win = new Window(nextId++, owner, title,
                clamp(20 + 16 * step, 0, WIDTH - fw), clamp(12 + 14 * step, 0, HEIGHT - fh), fw, fh);
        windows.add(win);
        touch();
        return win;
    }

    /** Puts back a window restored from an image, keeping its id. */
    void adopt(Window w) {
        windows.add(w);
        // Keeps ids unique: after adopting window 7, the next opened window gets 8 or more.
        nextId = Math.max(nextId, w.id + 1);
        touch();
    }

    public void close(Window w) {
        if (windows.remove(w)) {
            touch();
        }
    }

    /** Puts a window on top, showing it again if it was minimized. */
    public void raise(Window w) {
        if (windows.remove(w)) {
            windows.add(w);
            if (w.state == Window.State.MINIMIZED) {
                w.state = Window.State.NORMAL;
            }
            touch();
        }
    }

    /** Moves a window's top-left, keeping its title bar on the screen. */
    public void move(Window w, int x, int y) {
        if (w.state == Window.State.MAXIMIZED) {
            return;
        }
        // x may run from 20 - w to WIDTH - 20, so at least 20 pixels of the frame stay on screen
        // across. y keeps the top 14 rows on screen. A maximized window is not moved.
        w.x = clamp(x, 20 - w.w, WIDTH - 20);
        w.y = clamp(y, 0, HEIGHT - 14);
        touch();
    }

    /** Sets a window's whole frame, held to its minimum size and the screen. */
    public void resize(Window w, int x, int y, int width, int height) {
        if (w.state == Window.State.MAXIMIZED) {
            w.state = Window.State.NORMAL;
        }
        // The size cannot go below the window's content minimum plus the frame.
        w.w = clamp(width, w.minW + FRAME_W, WIDTH);
        w.h = clamp(height, w.minH + FRAME_H, HEIGHT);
        w.x = clamp(x, 20 - w.w, WIDTH - 20);
        w.y = clamp(y, 0, HEIGHT - 14);
        touch();
    }

    public void minimize(Window w) {
        w.state = Window.State.MINIMIZED;
        touch();
    }

    /** Fills the screen, remembering the frame to restore. */
    public void maximize(Window w) {
        // The normal frame is saved only on the first maximize, so maximizing again does not
        // overwrite it with the full screen.
        if (w.state != Window.State.MAXIMIZED) {
            w.normalX = w.x;
            w.normalY = w.y;
            w.normalW = w.w;
            w.normalH = w.h;
            w.x = 0;
            w.y = 0;
            w.w = WIDTH;
            w.h = HEIGHT;
            w.state = Window.State.MAXIMIZED;
        }
        raise(w);
        touch();
    }

    /** Back to the normal frame from minimized or maximized. */
    public void restore(Window w) {
        if (w.state == Window.State.MAXIMIZED) {
            w.x = w.normalX;
            w.y = w.normalY;
            w.w = w.normalW;
            w.h = w.normalH;
        }
        // From minimized, the current frame is kept and only the state changes.
        w.state = Window.State.NORMAL;
        touch();
    }

    /** {@code v} held to {@code lo..hi}; when the range is empty, {@code lo}. */
    public static int clamp(int v, int lo, int hi) {
        // When lo > hi the result is lo: clamp(5, 10, 0) gives 10.
        return Math.max(lo, Math.min(hi, v));
    }
}
