package com.melnevex.core.client.help;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/// The radial menu of [RadialMenu] entries.
///
/// Hovering a sector selects it. A left click on a sector, or the keys `1`-`9`, open an
/// entry; a left click outside the ring closes the menu. The arrow keys walk the selection and
/// Enter, Space or keypad Enter open it.
public final class MelneVexRadialScreen extends Screen {

    /// Ring geometry in GUI px (the open animation scales on top).
    private static final float R_IN = 42f;
    private static final float R_OUT = 84f;
    /// Angle in radians trimmed from each side of a sector when there is more than one.
    private static final float GAP = 0.03f;

    /**
     * The entry list is copied once at construction; entries registered while the menu is open do
     * not appear.
     */
    private final List<RadialMenu.Entry> entries = RadialMenu.entries();
    private final float[] hover;

    private int selected = -1;
    private long opened;
    private long lastFrame;
    private float centerFade;

    public MelneVexRadialScreen() {
        super(Component.translatable("radial.melnevex_core.title"));
        // At least one slot so the arrays stay valid with no entries.
        hover = new float[Math.max(1, entries.size())];
    }

    @Override
    protected void init() {
        // Init runs again on resize; keeping the first timestamp stops the open animation from
        // replaying.
        if (opened == 0) opened = System.nanoTime();
    }

    /* --- Sector geometry: one source of truth for drawing and hit-testing. --- */

    private float cx() {
        return width / 2f;
    }

    /// The center sits slightly above the middle of the screen.
    private float cy() {
        return height / 2f - 6f * fit();
    }

    /// Scale that keeps the menu on screen on short windows.
    private float fit() {
        // 272 is the full menu height in GUI px; e.g. a 200 px tall window gives fit 194/272,
        // about 0.71. Never above 1.
        return Math.min(1f, (height - 6) / 272f);
    }

    private int count() {
        return entries.size();
    }

    private double sectorSpan() {
        return Math.TAU / Math.max(1, count());
    }

    /// Mid-angle of sector {@code i}: sector 0 points straight up, clockwise order.
    private double sectorMid(final int i) {
        return -Math.PI / 2d + i * sectorSpan();
    }

    /// The sector under a cursor position, or {@code -1} inside the center or far outside.
    private int sectorAt(final double mx, final double my) {
        final var dx = (mx - cx()) / fit();
        final var dy = (my - cy()) / fit();
        final var dist = Math.hypot(dx, dy);
        // The hit band reaches 4 px inside the ring and 64 px past it, so labels and near misses
        // still select.
        if (count() == 0 || dist < R_IN - 4 || dist > R_OUT + 64) return -1;
        // Angle is measured from the leading edge of sector 0, half a span before straight up.
        var rel = Math.atan2(dy, dx) - (-Math.PI / 2d - sectorSpan() / 2d);
        // Wraps into 0..TAU, since Java's % keeps the sign of a negative angle.
        rel = ((rel % Math.TAU) + Math.TAU) % Math.TAU;
        // Clamped because float rounding at exactly TAU could give index count().
        return Math.min(count() - 1, (int) (rel / sectorSpan()));
    }

    /// Plays a click whenever the selection moves to a sector.
    private void select(final int index) {
        // Moving to -1 or staying on the same sector plays no sound.
        if (index != selected && index >= 0) {
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.12f));
        }
        selected = index;
    }

    private void open(final int index) {
        if (index < 0 || index >= count()) return;
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
        entries.get(index).open().accept(this);
    }

    /* --- Rendering --- */

    @Override
    public void extractBackground(final GuiGraphicsExtractor g, final int mx, final int my, final float partialTick) {
        /// Frame time, capped at 0.1 s.
        final var now = System.nanoTime();
        // First frame gets 0 so animations do not jump; the 0.1 s cap keeps a stall from snapping
        // them.
        final var dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;

        /// Open animation, driven by the time since the screen opened.
        final var age = (now - opened) / 1e9f;
        final var fade = Ui.easeOutCubic(age / 0.16f);
        // Grows from 0.86 to 1 with overshoot over 0.24 s, times fit so the whole ring shrinks on
        // short windows.
        final var grow = (0.86f + 0.14f * Ui.easeOutBack(age / 0.24f)) * fit();

        final var under = sectorAt(mx, my);
        // Hover only moves the selection onto a sector; leaving the ring keeps the last one, so
        // keyboard selection is not lost.
        if (under >= 0) select(under);

        if (minecraft.options.getMenuBackgroundBlurriness() >= 1) g.blurBeforeThisStratum();
        g.fill(0, 0, width, height, Ui.alpha(0xA805070B, fade));

        final var cx = cx();
        final var cy = cy();
        final var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(grow, grow);
        pose.translate(-cx, -cy);

        Ui.ring(g, cx + 3, cy + 3, R_IN - 1, R_OUT + 1, Ui.alpha(0x99000000, fade));

        for (var i = 0; i < count(); i++) {
            // Each sector eases toward 1 when selected and 0 otherwise; this value drives the
            // bulge, colors and label push.
            hover[i] = Ui.approach(hover[i], i == selected ? 1f : 0f, 14f, dt);
            drawSector(g, i, fade);
        }

        drawCenter(g, cx, cy, fade, dt);

        final var hint = count() > 1
                ? Component.translatable("radial.melnevex_core.hint_many", count()).getString()
                : Component.translatable("radial.melnevex_core.hint_one").getString();
        g.centeredText(font, hint, (int) cx, (int) (cy + R_OUT + 44), Ui.alpha(0xFFA0937D, fade));
        if (selected >= 0) {
            final var desc = entries.get(selected).description();
            g.centeredText(font, desc, (int) cx, (int) (cy + R_OUT + 30), Ui.alpha(0xFFCDBFA5, fade));
        }

        pose.popMatrix();
    }

    /// One sector: arcs, glyph, badge, key digit and label, all blended by the hover value.
    private void drawSector(final GuiGraphicsExtractor g, final int i, final float fade) {
        final var entry = entries.get(i);
        final var h = hover[i];
        final var cx = cx();
        final var cy = cy();
        final var mid = sectorMid(i);
        /// A lone entry keeps the full circle.
        final var half = sectorSpan() / 2 - (count() > 1 ? GAP : 0f);
        final var a0 = mid - half;
        final var a1 = mid + half;
        final var r0 = R_IN;
        final var r1 = R_OUT + 5 * h;
        final var acc = entry.accent();

        /// Outline, fill, and the accent strip along the outer edge.
        Ui.arc(g, cx, cy, r0 - 1, r1 + 1, a0, a1, Ui.alpha(0xFF0E0C0A, fade));
        // Inset by 0.01 rad so the dark outline shows at the sector edges.
        Ui.arc(g, cx, cy, r0, r1, a0 + 0.01, a1 - 0.01, Ui.alpha(Ui.mix(0xFF2A2621, Ui.mix(0xFF3A342C, acc, 0.22f), h), fade));
        Ui.arc(g, cx, cy, r1 - 3, r1, a0 + 0.01, a1 - 0.01, Ui.alpha(Ui.mix(0xFF3A342C, acc, h), fade));

        /// Glyph at mid-radius; hover tints it toward the accent.
        final var iconR = (r0 + r1) / 2f;
        final var ix = cx + (float) Math.cos(mid) * iconR;
        final var iy = cy + (float) Math.sin(mid) * iconR;
        entry.icon().draw(g, ix, iy, Ui.alpha(Ui.mix(0xFFCDBFA5, Ui.shade(acc, 1.25f), h), fade));

        /// Badge chip beside the glyph.
        final var badge = entry.badge().get();
        if (badge != null && !badge.text().isEmpty()) {
            final var bw = font.width(badge.text()) + 5;
            final var bx = Math.round(ix + 5);
            final var by = Math.round(iy - 13);
            Ui.chamfer(g, bx + 1, by + 1, bw, 11, 1, Ui.alpha(0x99000000, fade));
            Ui.chamfer(g, bx, by, bw, 11, 1, Ui.alpha(0xFF0E0C0A, fade));
            g.fill(bx + 1, by + 1, bx + bw - 1, by + 10, Ui.alpha(badge.color(), fade));
            g.text(font, badge.text(), bx + 3, by + 2, Ui.alpha(0xFF0E0C0A, fade), false);
        }

        /// Key digit near the inner edge of the first nine sectors.
        if (count() > 1 && i < 9) {
            final var kr = r0 + 7;
            final var key = String.valueOf(i + 1);
            g.text(font, key,
                    Math.round(cx + (float) Math.cos(mid) * kr - font.width(key) / 2f),
                    Math.round(cy + (float) Math.sin(mid) * kr - 4),
                    Ui.alpha(0xFFA0937D, fade), false);
        }

        /// Label outside the ring, aligned away from the center; hover pushes it outward.
        final var lr = R_OUT + 16 + 5 * h;
        final var lx = cx + (float) Math.cos(mid) * lr;
        var ly = cy + (float) Math.sin(mid) * lr - 4;
        final var label = entry.label();
        final var lw = font.width(label);
        final var c = Math.cos(mid);
        // Labels right of centre are left-aligned, left of centre right-aligned, and near-vertical
        // ones centred; 0.35 is the cosine threshold.
        final var tx = c > 0.35 ? Math.round(lx) : c < -0.35 ? Math.round(lx) - lw : Math.round(lx - lw / 2f);
        /// The label at the top gets a little extra room.
        if (Math.sin(mid) < -0.9) ly -= 2;
        g.text(font, label, tx, Math.round(ly), Ui.alpha(Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, h), fade), false);
    }

    /// Center plate: the eye looking toward the selection, and the brand or the selected
    /// entry's name below it.
    private void drawCenter(final GuiGraphicsExtractor g, final float cx, final float cy, final float fade, final float dt) {
        final var r = R_IN - 6;
        Ui.disk(g, cx, cy, r, Ui.alpha(0xFF0E0C0A, fade));
        Ui.disk(g, cx, cy, r - 1, Ui.alpha(0xFF231F1B, fade));

        centerFade = Ui.approach(centerFade, selected >= 0 ? 1f : 0f, 12f, dt);

        var look = 0;
        if (selected >= 0) {
            final var c = Math.cos(sectorMid(selected));
            // Same 0.35 threshold as the labels, so the eye turns toward the side the label sits
            // on.
            look = c > 0.35 ? 1 : c < -0.35 ? -1 : 0;
        }
        final var scale = 3;
        /// The eye is 11 x 7 px before scaling.
        final var ex = Math.round(cx - 11 * scale / 2f);
        final var ey = Math.round(cy - 7 * scale / 2f - 5);
        UiEye.draw(g, ex, ey, scale, UiEye.Mood.AWAKE, 0xFF231F1B, 0, look);

        final var label = selected >= 0
                ? entries.get(selected).label()
                : Component.translatable("radial.melnevex_core.brand");
        final var color = selected >= 0 ? Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, centerFade) : 0xFFFFB319;
        /// A name too wide for the plate falls back to clipped plain text.
        final var text = label.getString().toUpperCase(Locale.ROOT);
        final var w = Ui.eyebrowWidth(font, text);
        // Available width inside the plate: r is 36, so room is 62 px.
        final var room = Math.round(2 * r - 10);
        if (w <= room) {
            Ui.eyebrow(g, font, text, Math.round(cx - w / 2f), Math.round(cy + 8), Ui.alpha(color, fade));
        } else {
            // The fallback clips the original-case name, not the upper-cased text.
            Ui.textCentered(g, font, Component.literal(Ui.clip(font, label.getString(), room)),
                    Math.round(cx), Math.round(cy + 8), Ui.alpha(color, fade), false);
        }
    }

    /* --- Input --- */

    /// Button 0 (left) opens the sector under the cursor, or closes the menu far outside the ring.
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (event.button() == 0) {
            // Distance is divided by fit to match sectorAt, which works in unscaled ring units.
            final var dist = Math.hypot(event.x() - cx(), event.y() - cy()) / fit();
            final var index = sectorAt(event.x(), event.y());
            if (index >= 0) {
                open(index);
                return true;
            }
            // Clicks in the centre or just outside the ring do nothing; only far outside closes.
            if (dist > R_OUT + 64) {
                onClose();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final var key = event.key();

        /// Digit keys 1-9 (GLFW key codes 49-57) open the matching entry.
        if (key >= 49 && key <= 57) {
            final var index = key - 49;
            if (index < count()) {
                open(index);
                return true;
            }
        }

        if (count() > 0) {
            /// Right or down arrow: next entry.
            if (key == 262 || key == 264) {
                // From no selection (-1) this selects sector 0; from the last it wraps to 0.
                select((Math.max(selected, -1) + 1) % count());
                return true;
            }
            /// Left or up arrow: previous entry.
            if (key == 263 || key == 265) {
                // From no selection or sector 0 it wraps to the last sector.
                select(selected <= 0 ? count() - 1 : selected - 1);
                return true;
            }
            /// Enter, Space or keypad Enter: open the selection.
            if ((key == 257 || key == 32 || key == 335)
                && selected >= 0) {
                open(selected);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
