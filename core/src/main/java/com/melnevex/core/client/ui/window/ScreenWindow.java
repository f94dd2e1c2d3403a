package com.melnevex.core.client.ui.window;

import com.melnevex.core.client.ui.UiContainerScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.Slot;

/**
 * A container screen shown as a movable, scalable window. The screen keeps
 * its own logical coordinates (its home origin and image size); this class
 * maps points between that logical space and the visible window.
 */
final class ScreenWindow {

    final AbstractContainerScreen<?> screen;
    final String key;
    WindowLayout layout;
    boolean minimized;

    int homeX, homeY, w, h;     // logical origin + size
    int sw, sh;                 // resolved logical screen
    int vx, vy;                 // resolved visible origin
    double s = 1.0;             // resolved content scale
    WindowMath.Extras extras = WindowMath.Extras.NONE;
    /** Logical-space areas outside the image that belong to the screen
     *  (recipe book, a UiContainerScreen's extra areas). */
    final List<Rect2i> extraRects = new ArrayList<>();
    /** Logical-space regions this window also owns. */
    final List<Rect2i> claims = new ArrayList<>();

    ScreenWindow(AbstractContainerScreen<?> screen, String key, WindowLayout layout) {
        this.screen = screen;
        this.key = key;
        this.layout = layout;
        // The screen must already have its left, top and size set, because everything is read from
        // it here.
        resolve();
    }

    void resolve() {
        homeX = screen.getLeftPos();
        homeY = screen.getTopPos();
        w = screen.getImageWidth();
        h = screen.getImageHeight();
        sw = screen.width;
        sh = screen.height;
        // Extras are gathered before placement because their overhang feeds the placement budget.
        collectExtras();
        WindowMath.Placed p = WindowMath.resolve(layout, sw, sh,
                w, h, homeX, homeY, extras);
        vx = p.x();
        vy = p.y();
        s = p.scale();
    }

    /** Gathers UI that sits OUTSIDE {@code imageWidth × imageHeight} so the
     *  window's placement leaves room for it: how far those rects overhang
     *  the home rect on each side joins the budget. */
    private void collectExtras() {
        extraRects.clear();
        for (GuiEventListener listener : screen.children()) {
            if (listener instanceof RecipeBookComponent<?> rb && rb.isVisible()) {
                // The recipe book's area, derived from the screen size.
                int bookX = (sw - 147) / 2 - (sw < 379 ? 0 : 86);
                int bookY = (sh - 166) / 2;
                // The rect starts 32 left of the book, which reaches out to its tabs and adds that
                // width: 147 + 32 = 179.
                extraRects.add(new Rect2i(bookX - 32, bookY, 179, 166));
            }
        }
        if (screen instanceof UiContainerScreen<?> ui) {
            extraRects.addAll(ui.extraAreas());
        }
        // Overhangs start at 0, so a rect lying inside the home rect adds nothing on any side.
        int top = 0, left = 0, right = 0, bottom = 0;
        for (Rect2i r : extraRects) {
            // Each side keeps the largest overhang of any extra. A book 40 left of the home origin
            // gives left 40.
            top = Math.max(top, homeY - r.getY());
            left = Math.max(left, homeX - r.getX());
            right = Math.max(right, r.getX() + r.getWidth() - (homeX + w));
            bottom = Math.max(bottom, r.getY() + r.getHeight() - (homeY + h));
        }
        extras = new WindowMath.Extras(left, top, right, bottom);
    }

    /** Whether the window sits at its home position at scale 1. */
    boolean identity() { return vx == homeX && vy == homeY && s == 1.0; }

    /** Map visible → logical. */
    double lx(double x) { return WindowMath.toLogical(x, vx, homeX, s); }
    double ly(double y) { return WindowMath.toLogical(y, vy, homeY, s); }

    /** Map logical → visible. */
    double rx(double x) { return WindowMath.toVisible(x, vx, homeX, s); }
    double ry(double y) { return WindowMath.toVisible(y, vy, homeY, s); }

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

    /** Does the LOGICAL point fall in this window: its home rect, the extra
     *  areas or the claims? */
    boolean owned(double lx, double ly) {
        // The home rect is tested on the unfloored point with half-open bounds; the list rects
        // test floored integer points.
        if (lx >= homeX && ly >= homeY && lx < homeX + w && ly < homeY + h) return true;
        for (Rect2i r : extraRects) {
            if (r.contains((int) Math.floor(lx), (int) Math.floor(ly))) return true;
        }
        for (Rect2i r : claims) {
            if (r.contains((int) Math.floor(lx), (int) Math.floor(ly))) return true;
        }
        return false;
    }

    /** Does the LOGICAL point fall on the home rect or an extra area, ignoring claims? */
    boolean ghost(double x, double y) {
        if (x >= homeX && y >= homeY && x < homeX + w && y < homeY + h) return true;
        for (Rect2i r : extraRects) {
            if (r.contains((int) Math.floor(x), (int) Math.floor(y))) return true;
        }
        return false;
    }

    /** Is a LOGICAL point on something operable — a claim, a visible widget
     *  child under it, or an active slot? */
    boolean busyAt(double lx, double ly) {
        for (Rect2i r : claims) {
            if (r.contains((int) Math.floor(lx), (int) Math.floor(ly))) return true;
        }
        for (GuiEventListener listener : screen.children()) {
            // Hidden widgets are skipped; any other listener is asked directly whether the point
            // is over it.
            if (listener instanceof AbstractWidget widget && !widget.visible) continue;
            if (listener.isMouseOver(lx, ly)) return true;
        }
        for (Slot slot : screen.getMenu().slots) {
            // Slot bounds are relative to the home origin and padded one pixel each way: 18
            // square, from slot.x - 1 to slot.x + 16.
            if (slot.isActive()
                    && lx - homeX >= slot.x - 1 && lx - homeX < slot.x + 17
                    && ly - homeY >= slot.y - 1 && ly - homeY < slot.y + 17) return true;
        }
        return false;
    }

}
