package com.melnevex.core.client.ui.window;

import com.melnevex.core.client.ui.Ui;
import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The drawn trim of a movable window: the title tab (move grip, minimize, maximize, close) and
 * its minimized form, the scale handle, the zone preview, the scale readout, and the hover
 * tooltips.
 */
final class WindowChrome {
    private WindowChrome() {}

    // ---- Chrome geometry.
    static final int TAB_W = 36;
    static final int CLOSE_TAB_W = 47;
    /** Tab height. */
    static final int TAB_H = 11;
    static final int GRIP_W = 14;
    static final int BUTTON_W = 11;
    /** Side length of the scale handle. */
    static final int HANDLE = 7;
    /** Height of the band below the tab. */
    static final int TITLE_BAND = 12;
    /** Minimum tab height. */
    static final int MIN_TAB_H = 14;

    /** The chrome part under the pointer. */
    enum Hit { NONE, GRIP, MINIMIZE, MAXIMIZE, CLOSE, HANDLE, TITLE, RESTORE_TAB, RESTORE_TAB_MAX }

    /** Tab width per window kind: fixed, wider when the window can be closed. */
    static int tabWidth(boolean closable) {
        return closable ? CLOSE_TAB_W : TAB_W;
    }

    /** Which tab part lies at {@code x}. */
    static Hit tabPart(WindowMath.Rect t, double x) {
        if (x < t.x() + GRIP_W) return Hit.GRIP;
        if (x < t.x() + GRIP_W + BUTTON_W) return Hit.MINIMIZE;
        if (x < t.x() + GRIP_W + 2 * BUTTON_W) return Hit.MAXIMIZE;
        // Past two buttons the part is CLOSE only on a closable tab; on the 36 px tab the
        // remaining px still count as maximize.
        return t.w() > TAB_W ? Hit.CLOSE : Hit.MAXIMIZE;
    }

    /** Which part of the restore tab lies at {@code x}: the maximize button at its right edge,
     *  or the tab body. */
    static Hit restorePart(WindowMath.Rect t, double x) {
        // The extra 1 px covers the divider line drawn at the button's left edge, so it belongs to
        // the button.
        return x >= t.right() - BUTTON_W - 1 ? Hit.RESTORE_TAB_MAX : Hit.RESTORE_TAB;
    }

    /** Width of a minimized screen's restore tab, derived from the title and clamped to at least
     *  60 px and at most {@code max} or 180 px, whichever is smaller. */
    static int restoreWidth(Font font, Component title, int max) {
        // The lower bound wins when max is below 60: Math.max keeps the upper bound at least 60,
        // so the tab never shrinks below that width.
        return Math.clamp(font.width(title) + GRIP_W + BUTTON_W + 6, 60, Math.max(60, Math.min(max, 180)));
    }

    // ---- Tooltips.

    static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_core.window." + key, args);
    }

    /** Two decimals, trailing zeros (and a bare dot) dropped: "1x", "0.5x", "0.75x". */
    static String scaleLabel(double s) {
        // Locale.ROOT keeps the dot as decimal separator so the trimming below works in every
        // locale; e.g. 0.50 becomes "0.5x", 1.00 becomes "1x".
        String text = String.format(Locale.ROOT, "%.2f", s);
        while (text.endsWith("0")) text = text.substring(0, text.length() - 1);
        if (text.endsWith(".")) text = text.substring(0, text.length() - 1);
        return text + "x";
    }

    /** Hover tooltip lines: a title line plus help lines. {@code title} is the screen's,
     *  {@code host} switches the grip and minimize help texts. */
    static List<Component> tips(
            Hit hover, boolean maximized, double scale, Component title, boolean host) {
        return switch (hover) {
            case GRIP -> List.of(tr("grip"), tr(host ? "grip.help.host" : "grip.help"),
                    tr("grip.keys"), tr("grip.reset"));
            case MINIMIZE -> List.of(tr("minimize"), tr(host ? "minimize.help.host" : "minimize.help"));
            case MAXIMIZE -> maximized
                    ? List.of(tr("restore"), tr("restore.help"))
                    : List.of(tr("maximize"), tr("maximize.help"));
            case CLOSE -> List.of(tr("close", title), tr("close.help"));
            case HANDLE -> List.of(tr("scale", scaleLabel(scale)), tr("scale.help"));
            case RESTORE_TAB -> List.of(tr("restore_tab", title), tr("restore_tab.help"));
            case RESTORE_TAB_MAX -> List.of(tr("maximize"), tr("maximize.help"));
            case TITLE, NONE -> List.of();
        };
    }

    /** Cursors: the move cursor for grip, title and scale handle, the pointing hand for the
     *  buttons. */
    static void cursor(GuiGraphicsExtractor g, Hit hover) {
        switch (hover) {
            case GRIP, HANDLE, TITLE -> g.requestCursor(CursorTypes.RESIZE_ALL);
            case MINIMIZE, MAXIMIZE, CLOSE, RESTORE_TAB, RESTORE_TAB_MAX -> g.requestCursor(
                    CursorTypes.POINTING_HAND);
            case NONE -> { }
        }
    }

    // ---- Zone preview.

    /** Tinted drop target of a placement zone. */
    static void zonePreview(GuiGraphicsExtractor g, WindowMath.Rect r) {
        // Same colour as the outline at alpha 0x33, so the fill is a faint tint of the border.
        g.fill(r.x(), r.y(), r.right(), r.bottom(), Ui.withAlpha(-10503937, 0x33));
        g.outline(r.x(), r.y(), r.w(), r.h(), -10503937);
        // The inner dark outline is skipped on rectangles too small to hold it.
        if (r.w() > 2 && r.h() > 2) g.outline(r.x() + 1, r.y() + 1, r.w() - 2, r.h() - 2, -15856630);
    }

    /** Small "1.25x" plate beside the scale handle. */
    static void scalePlate(GuiGraphicsExtractor g, Font font,
                                   WindowMath.Rect hd, double s, int sw, int sh) {
        String label = scaleLabel(s);
        // Puts the plate left of the handle, clamped so it neither leaves the screen's left edge
        // nor runs past its right edge.
        int lx = Math.clamp(hd.x() - font.width(label) - 6, 0, Math.max(0, sw - font.width(label) - 4));
        // Above the handle, kept between the screen top and the bottom row of an 11 px plate.
        int ly = Math.clamp(hd.y() - 12, 0, sh - 11);
        Ui.plate(g, lx, ly, font.width(label) + 5, 11, -14475493, true);
        g.text(font, label, lx + 3, ly + 2, -923952, false);
    }

    // ---- Chrome drawing.

    static void drawTab(GuiGraphicsExtractor g, WindowMath.Rect t, boolean maximized,
                                Hit hover, int accent) {
        // Closability is read from the tab width, matching tabWidth(): only the 47 px tab has a
        // close part.
        boolean closable = t.w() > TAB_W;
        // Tab plate.
        Ui.plate(g, t.x(), t.y(), t.w(), t.h() + 1, -14475493, false);
        // Part boundaries: grip, minimize, maximize, close.
        int gx = t.x() + 1;
        // mx, xx and cx are the separator columns; each button starts on its separator, so hover
        // fills cover it.
        int mx = gx + GRIP_W - 1;
        int xx = mx + BUTTON_W;
        int cx = xx + BUTTON_W;
        // Hover fill of the hovered part.
        if (hover == Hit.GRIP || hover == Hit.TITLE) g.fill(gx, t.y() + 1, mx, t.bottom(), -12962772);
        if (hover == Hit.MINIMIZE) g.fill(mx, t.y() + 1, xx, t.bottom(), -12962772);
        // Without a close button the maximize hover runs to the tab's right inner edge.
        if (hover == Hit.MAXIMIZE) g.fill(xx, t.y() + 1, closable ? cx : t.right() - 1, t.bottom(), -12962772);
        if (closable && hover == Hit.CLOSE) g.fill(cx, t.y() + 1, t.right() - 1, t.bottom(), -12962772);
        // Separators.
        g.fill(mx, t.y() + 2, mx + 1, t.bottom() - 1, -12962772);
        g.fill(xx, t.y() + 2, xx + 1, t.bottom() - 1, -12962772);
        if (closable) g.fill(cx, t.y() + 2, cx + 1, t.bottom() - 1, -12962772);
        // Accent line over the grip, if any.
        if (accent != 0) g.fill(gx + 1, t.y() + 1, mx - 1, t.y() + 2, accent);
        // Grip: two rows of three dots, highlighted while hovered.
        int dot = hover == Hit.GRIP || hover == Hit.TITLE ? -923952 : -6253699;
        for (int i = 0; i < 3; i++) {
            g.fill(gx + 3 + i * 3, t.y() + 3, gx + 4 + i * 3, t.y() + 4, dot);
            g.fill(gx + 3 + i * 3, t.y() + 6, gx + 4 + i * 3, t.y() + 7, dot);
        }
        // Buttons: minimize bar, maximize frame (two overlapping frames when maximized), close X.
        int c = hover == Hit.MINIMIZE ? -923952 : -3293275;
        g.fill(mx + 3, t.y() + 7, mx + 8, t.y() + 8, c);
        c = hover == Hit.MAXIMIZE ? -923952 : -3293275;
        int bx = xx + 3, by = t.y() + 3;
        if (maximized) {
            g.outline(bx + 1, by - 1, 4, 4, c); // back frame
            // Clears the back frame's lines behind the front frame so the two frames read as
            // stacked.
            g.fill(bx - 1, by + 1, bx + 3, by + 5, -14475493); // fill gap (tab color behind)
            g.outline(bx - 1, by + 1, 4, 4, c); // front frame
        } else {
            g.outline(bx, by, 5, 5, c);
            g.fill(bx, by, bx + 5, by + 1, c); // top bar: maximize marker
            g.fill(bx, by + 1, bx + 5, by + 2, c); // thicker top bar
        }
        if (closable) {
            c = hover == Hit.CLOSE ? -45747 : -3293275;
            int x0 = cx + 3, y0 = t.y() + 3;
            for (int i = 0; i < 5; i++) {
                g.fill(x0 + i, y0 + i, x0 + i + 1, y0 + i + 1, c);
                g.fill(x0 + 4 - i, y0 + i, x0 + 5 - i, y0 + i + 1, c);
            }
        }
    }

    static void drawHandle(GuiGraphicsExtractor g, WindowMath.Rect hd, boolean hot) {
        int c = hot ? -923952 : -6253699;
        // Dark triangle in the corner, then three diagonal grip lines clipped to the handle.
        for (int i = 0; i < HANDLE; i++) g.fill(hd.x() + HANDLE - 1 - i, hd.y() + i, hd.right(), hd.y() + i + 1, -15856630);
        for (int k = 0; k < 3; k++) {
            int off = 1 + k * 2;
            // Each line starts off px in from the left at the bottom row and climbs one px per
            // step; the check keeps every dot inside the handle.
            for (int i = 0; i <= (HANDLE - 1 - off); i++) {
                int px = hd.x() + off + i, py = hd.bottom() - 1 - i;
                if (px < hd.right() && py >= hd.y()) g.fill(px, py, px + 1, py + 1, c);
            }
        }
    }

    /** Minimized restore tab: restore square, truncated title, maximize button. */
    static void drawRestoreTab(GuiGraphicsExtractor g, Font font,
                                       WindowMath.Rect t, Component title, Hit hover) {
        Ui.plate(g, t.x(), t.y(), t.w(), t.h(), hover == Hit.RESTORE_TAB ? -12962772 : -14014943, true);
        // Restore square with a thick top bar.
        int c = hover == Hit.RESTORE_TAB ? -923952 : -3293275;
        g.outline(t.x() + 4, t.y() + 4, 6, 6, c);
        g.fill(t.x() + 4, t.y() + 4, t.x() + 10, t.y() + 6, c);
        // Width left after the restore square area, the maximize button and padding.
        String text = Ui.clip(font, title.getString(), t.w() - GRIP_W - BUTTON_W - 4);
        g.text(font, text, t.x() + GRIP_W - 1, t.y() + 3, c, false);
        // Divider plus maximize button.
        int bx = t.right() - BUTTON_W - 1;
        if (hover == Hit.RESTORE_TAB_MAX) g.fill(bx, t.y() + 1, t.right() - 1, t.bottom() - 1, -12962772);
        g.fill(bx, t.y() + 2, bx + 1, t.bottom() - 2, -12962772);
        int mc = hover == Hit.RESTORE_TAB_MAX ? -923952 : -3293275;
        g.outline(bx + 3, t.y() + 4, 5, 5, mc);
        g.fill(bx + 3, t.y() + 4, bx + 8, t.y() + 6, mc); // top bar: maximize marker
    }

}
