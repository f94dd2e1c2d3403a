package com.melnevex.core.client.help;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * A radial selection wheel: geometry, hit-testing, cursor tracking and drawing.
 */
public final class RadialWheel {

    public static final float R_IN  = 42;
    public static final float R_OUT = 84;

    /** Breathing room between the outer ends of adjacent segments, in radians. */
    private static final float GAP = 0.03f;

    /**
     * One wedge. {@code accent} is a packed colour, ignored when {@code locked}. {@code badge}
     * is drawn next to the icon when it has text.
     */
    public record Slice(Component label, int accent, RadialMenu.Icon icon, RadialMenu.@Nullable Badge badge, boolean alternate, boolean locked) {
        public Slice(Component label, int accent, RadialMenu.Icon icon) {
            this(label, accent, icon, null, false, false);
        }
    }

    private List<Slice> slices;
    private float[]     hover; // eased 0..1 per slice

    private int selected = -1;

    /** {@code nanoTime} when the wheel opened - the open animation keys off it. */
    private long opened;
    private long lastFrame;
    private float centerFade;

    // Last seen mouse position; the selection only follows the cursor when it moves.
    private int lastMx = Integer.MIN_VALUE;
    private int lastMy = Integer.MIN_VALUE;

    private int   width;
    private int   height;
    private float dt;

    public RadialWheel(List<Slice> slices) {
        this.slices = slices;
        // Kept at length 1 or more, and it only grows, so hover[i] stays valid for every index
        // below count().
        this.hover  = new float[Math.max(1, slices.size())];
        this.opened = System.nanoTime();
    }

    /** Swap the wedges without closing: the eased hover array grows to match, the selection is dropped if it fell off the end. */
    public void slices(List<Slice> next) {
        this.slices = next;
        // Eased values for wedges that already exist are kept, so a swap does not restart their
        // animation.
        if (hover.length < next.size()) hover = Arrays.copyOf(hover, next.size());
        if (selected >= next.size()) selected = -1;
    }

    public int count() { return slices.size(); }

    /** The selected wedge, or -1 when none is selected. */
    public int selected() { return selected; }

    public Slice slice(int i) { return slices.get(i); }

    public float cx() { return width / 2f; }
    /**
     * Lifted by 6 scaled units, which leaves room below for the description and hint.
     */
    public float cy() { return height / 2f - 6 * fit(); }

    /**
     * Scale the wheel down when the screen is shorter than the wheel plus its labels and hint.
     */
    public float fit() { return Math.min(1f, (height - 6) / 272f); }

    private double sectorSpan() { return Math.PI * 2 / Math.max(1, count()); }

    /** Where the wedge is centred, clockwise from straight up. */
    public double sectorMid(int i) { return -Math.PI / 2 + i * sectorSpan(); }

    public void size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The wedge under the screen point, or -1 when it is the deadzone / off the ring. */
    public int sectorAt(double mx, double my) {
        // Work in unscaled wheel space so the hit rings match the drawn ring after fit().
        double dx = (mx - cx()) / fit(), dy = (my - cy()) / fit();
        double dist = Math.hypot(dx, dy);
        // The deadzone reaches 4 units inside R_IN, and hits are still taken up to 64 units past
        // R_OUT so the labels count as part of their wedge.
        if (count() == 0 || dist < R_IN - 4 || dist > R_OUT + 64) return -1;   // over the centre note / off canvas
        double rel = Math.atan2(dy, dx) - (-Math.PI / 2 - sectorSpan() / 2);
        // Shift so wedge 0 starts half a span before straight up, then wrap into 0..2π; e.g. with
        // 4 wedges a point straight up gives rel = π/4 and index 0.
        rel = ((rel % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
        // Clamped because rounding can land rel exactly on 2π and give an index equal to count().
        return Math.min(count() - 1, (int) (rel / sectorSpan()));
    }

    public boolean farOutside(double mx, double my) {
        // Uses the same outer bound as sectorAt, measured in unscaled wheel space.
        return Math.hypot(mx - cx(), my - cy()) / fit() > R_OUT + 64;
    }

    /** Plays a click when the selection actually changes to a wedge. */
    public void select(int index) {
        // No click plays for a deselect (-1) or when the same wedge is chosen again.
        if (index != selected && index >= 0) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.12f));
        }
        selected = index;
    }

    public void draw(GuiGraphicsExtractor g, Font font, int mx, int my, Component hint, @Nullable Component description, Component brand, boolean blur) {
        long now = System.nanoTime();
        // The first frame gets dt 0, and later frames are capped at 0.1 s so a stall cannot make
        // the eased values jump.
        dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        float age = (now - opened) / 1e9f;
        float fade = Ui.easeOutCubic(age / 0.16f);
        // Pops slightly from 86% to full size over 0.24 s, on top of the fit() scale; fade
        // finishes sooner, at 0.16 s.
        float grow = (0.86f + 0.14f * Ui.easeOutBack(age / 0.24f)) * fit();

        // Follow the cursor when it moves, but only onto a sector - the deadzone keeps the
        // last highlight.
        if (mx != lastMx || my != lastMy) {
            int under = sectorAt(mx, my);
            if (under >= 0) select(under);
            lastMx = mx;
            lastMy = my;
        }

        // Optionally blur, then dim the world behind the wheel.
        if (blur) g.blurBeforeThisStratum();
        g.fill(0, 0, width, height, Ui.alpha(0xA805070B, fade));
        float cx = cx(), cy = cy();
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Scale about the wheel centre, so the grow animation expands outward from the middle and
        // does not drift.
        pose.translate(cx, cy);
        pose.scale(grow, grow);
        pose.translate(-cx, -cy);
        Ui.ring(g, cx + 3, cy + 3, R_IN - 1, R_OUT + 1, Ui.alpha(0x99000000, fade));

        for (int i = 0; i < count(); i++) {
            // Only the selected wedge eases toward 1; all the others ease back to 0.
            hover[i] = Ui.approach(hover[i], i == selected ? 1 : 0, 14, dt);
            drawSector(g, font, i, fade);
        }

        drawCenter(g, font, cx, cy, fade, brand);
        g.centeredText(font, hint, (int) cx, (int) (cy + R_OUT + 44), Ui.alpha(0xFFA0937D, fade));

        // Description sits just above the hint.
        if (description != null) {
            g.centeredText(font, description, (int) cx, (int) (cy + R_OUT + 30), Ui.alpha(0xFFCDBFA5, fade));
        }
        pose.popMatrix();
    }

    private void drawSector(GuiGraphicsExtractor g, Font font, int i, float fade) {
        Slice s = slices.get(i);
        // Locked wedges never show the hover highlight or the push-out on the rim.
        float h = s.locked() ? 0 : hover[i];
        float cx = cx(), cy = cy();
        double mid = sectorMid(i);
        // The gap is left out when there is a single wedge, so that one wedge closes into a full
        // ring.
        double half = sectorSpan() / 2 - (count() > 1 ? GAP : 0);
        double a0 = mid - half, a1 = mid + half;
        float r0 = R_IN, r1 = R_OUT + 5 * h;
        int acc = s.locked() ? 0xFFA0937D : s.accent();

        Ui.arc(g, cx, cy, r0 - 1, r1 + 1, a0, a1, Ui.alpha(0xFF0E0C0A, fade));
        Ui.arc(g, cx, cy, r0, r1, a0 + 0.01, a1 - 0.01, Ui.alpha(s.locked() ? 0xFF231F1B : Ui.mix(0xFF2A2621, Ui.mix(0xFF3A342C, acc, 0.22f), h), fade));
        Ui.arc(g, cx, cy, r1 - 3, r1, a0 + 0.01, a1 - 0.01, Ui.alpha(Ui.mix(0xFF3A342C, acc, h), fade));

        float iconR = (r0 + r1) / 2;
        float ix = cx + (float) Math.cos(mid) * iconR;
        float iy = cy + (float) Math.sin(mid) * iconR;
        s.icon().draw(g, ix, iy, Ui.alpha(s.locked() ? 0xFFA0937D : Ui.mix(0xFFCDBFA5, Ui.shade(acc, 1.25f), h), fade));

        RadialMenu.Badge badge = s.badge();
        if (badge != null && !badge.text().isEmpty()) {
            int bw = font.width(badge.text()) + 5, bx = Math.round(ix + 5), by = Math.round(iy - 13);
            Ui.chamfer(g, bx + 1, by + 1, bw, 11, 1, Ui.alpha(0x99000000, fade));
            Ui.chamfer(g, bx, by, bw, 11, 1, Ui.alpha(0xFF0E0C0A, fade));
            g.fill(bx + 1, by + 1, bx + bw - 1, by + 10, Ui.alpha(badge.color(), fade));
            g.text(font, badge.text(), bx + 3, by + 2, Ui.alpha(0xFF0E0C0A, fade), false);
        }

        // Three pips near the rim mark an alternate slice.
        if (s.alternate()) {
            float dr = r1 - 6, tx = -(float) Math.sin(mid), ty = (float) Math.cos(mid);
            float dx = cx + (float) Math.cos(mid) * dr, dy = cy + (float) Math.sin(mid) * dr;
            int dot = Ui.alpha(Ui.mix(0xFFA0937D, acc, h), fade);
            for (int k = -1; k <= 1; k++) Ui.disk(g, dx + tx * 3.5f * k, dy + ty * 3.5f * k, 1.1f, dot);
        }

        // Number keys 1 to 9 are labelled only; later wedges and a lone wedge get no number.
        if (count() > 1 && i < 9) {
            float kr = r0 + 7;
            String key = String.valueOf(i + 1);
            g.text(font, key, Math.round(cx + (float) Math.cos(mid) * kr - font.width(key) / 2f), Math.round(cy + (float) Math.sin(mid) * kr - 4), Ui.alpha(0xFFA0937D, fade), false);
        }

        // Labels sit outside the ring; each is anchored at its nearer end so it grows away from
        // the wheel, and labels near the top or bottom are centred.
        float lr = 100 + 5 * h;
        float lx = cx + (float) Math.cos(mid) * lr, ly = cy + (float) Math.sin(mid) * lr - 4;
        Component label = s.label();
        int lw = font.width(label);
        double c = Math.cos(mid);
        // |cos| above 0.35 means the label sits to the side: the right side anchors at its left
        // edge, the left side at its right edge.
        int tx = c > 0.35 ? Math.round(lx) : c < -0.35 ? Math.round(lx) - lw : Math.round(lx - lw / 2f);
        // Labels close to straight up get an extra 2 pixels of clearance above the ring.
        if (Math.sin(mid) < -0.9) ly -= 2;
        int labelColor = s.locked() ? 0xFFA0937D : Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, h);
        g.text(font, label, tx, Math.round(ly), Ui.alpha(labelColor, fade), false);
    }

    private void drawCenter(GuiGraphicsExtractor g, Font font, float cx, float cy, float fade, Component brand) {
        float r = R_IN - 6;
        Ui.disk(g, cx, cy, r, Ui.alpha(0xFF0E0C0A, fade));
        Ui.disk(g, cx, cy, r - 1, Ui.alpha(0xFF231F1B, fade));
        // Colour eases in only while something is selected; with no selection the brand shows in a
        // fixed colour.
        centerFade = Ui.approach(centerFade, selected >= 0 ? 1 : 0, 12, dt);
        // The little eye glances toward the highlighted slice.
        int look = 0;
        if (selected >= 0) {
            double c = Math.cos(sectorMid(selected));
            look = c > 0.35 ? 1 : c < -0.35 ? -1 : 0;
        }
        int scale = 3;
        UiEye.draw(g, Math.round(cx - 11 * scale / 2f), Math.round(cy - 7 * scale / 2f - 5), scale, UiEye.Mood.AWAKE, 0xFF231F1B, 0, look);
        Component label = selected >= 0 ? slices.get(selected).label() : brand;
        int color = selected >= 0 ? Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, centerFade) : 0xFFFFB319;
        // Drawn as an upper-case eyebrow when it fits, as plain centred text next, otherwise as a
        // scrolling ticker.
        String text = label.getString().toUpperCase(Locale.ROOT);
        int w = Ui.eyebrowWidth(font, text);
        // Width available inside the centre disk: its diameter less 10 pixels of padding.
        int room = Math.round(2 * r - 10);
        if (w <= room) {
            Ui.eyebrow(g, font, text, Math.round(cx - w / 2f), Math.round(cy + 8), Ui.alpha(color, fade));
        } else if (font.width(label) <= room) {
            Ui.textCentered(g, font, label, Math.round(cx), Math.round(cy + 8), Ui.alpha(color, fade), false);
        } else {
            Ui.ticker(g, font, label.getString(), Math.round(cx - room / 2f), Math.round(cy + 8), room, Ui.alpha(color, fade));
        }
    }
}
