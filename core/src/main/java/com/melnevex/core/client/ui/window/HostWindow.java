package com.melnevex.core.client.ui.window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

/**
 * One window hosted inside an inventory pane, with its own layout and scale;
 * maps points between logical and visible coordinates.
 */
final class HostWindow {

    /**
     * The section number is fixed per window; a negative value marks the inventory window.
     */
    final int section;            // negative ⇒ the inventory
    final String key;
    final Component title;
    int ox, oy, w, h;             // logical origin + size
    int dx, dy;
    WindowLayout layout;
    boolean minimized;

    int vx, vy, sw, sh;           // resolved visible origin + screen
    double s = 1.0;               // resolved content scale
    /** Logical-space regions this window owns besides its visible rect. */
    final List<Rect2i> claims = new ArrayList<>();

    HostWindow(int section, String key, Component title, int w, int h) {
        this.section = section;
        this.key = key;
        this.title = title;
        this.w = w;
        this.h = h;
        // The layout is read from stored config by key once, at construction.
        this.layout = ScreenWindowConfig.layout(key);
    }

    boolean inventory() { return section < 0; }

    /** Resolve the visible origin and scale for the given screen size. */
    void resolve(int screenW, int screenH) {
        sw = screenW;
        sh = screenH;
        // Positioning feeds the drag offset dx, dy in place of a home origin, and reserves no
        // extras.
        WindowMath.Placed p = WindowMath.resolve(layout, sw, sh, w, h, dx, dy,
                WindowMath.Extras.NONE);
        vx = p.x();
        vy = p.y();
        s = p.scale();
    }

    /**
     * Exact equality on the scale is intended: only an unscaled, unmoved window maps points
     * one-to-one.
     */
    boolean identity() { return vx == ox && vy == oy && s == 1.0; }

    /** Map visible → logical. */
    double lx(double x) { return WindowMath.toLogical(x, vx, ox, s); }
    double ly(double y) { return WindowMath.toLogical(y, vy, oy, s); }

    /** Map logical → visible. */
    double rx(double x) { return WindowMath.toVisible(x, vx, ox, s); }
    double ry(double y) { return WindowMath.toVisible(y, vy, oy, s); }

    /**
     * Visible size rounds to the nearest pixel, so at scale 1.5 a width of 175 becomes 263.
     */
    int vw() { return (int) Math.round(w * s); }
    int vh() { return (int) Math.round(h * s); }

    WindowMath.Rect visible() { return new WindowMath.Rect(vx, vy, vw(), vh()); }

    /** A logical rect mapped into VISIBLE space: floor the origin, ceil the far
     *  corner, so the rect covers its fitted area at any fractional scale. */
    Rect2i toVisible(Rect2i r) {
        int x0 = (int) Math.floor(rx(r.getX()));
        int y0 = (int) Math.floor(ry(r.getY()));
        int x1 = (int) Math.ceil(rx(r.getX() + r.getWidth()));
        int y1 = (int) Math.ceil(ry(r.getY() + r.getHeight()));
        return new Rect2i(x0, y0, x1 - x0, y1 - y0);
    }

    /** Does this window own a VISIBLE point? Its whole visible rect plus its
     *  claim regions. Minimised windows own nothing. */
    boolean owns(double x, double y) {
        if (minimized) return false;
        // The visible rect is tested in visible space; claims are logical, so the point is mapped
        // back and floored first.
        if (visible().contains(x, y)) return true;
        int lx = (int) Math.floor(lx(x));
        int ly = (int) Math.floor(ly(y));
        for (Rect2i r : claims) if (r.contains(lx, ly)) return true;
        return false;
    }

    /** Whether a VISIBLE point falls on the title band. */
    boolean onTitle(double x, double y) {
        WindowMath.Rect v = visible();
        // The title band is 12 logical pixels tall, scaled with the window.
        return x >= v.x() && x < v.right() && y >= v.y() && y < v.y() + 12.0 * s;
    }
}
