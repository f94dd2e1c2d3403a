/*
 * Draws a two-pane journal of conditions on a fixed 440 by 240 design page: a scrolling list of
 * active states and recent ends on the left, and the scrolling detail of one selected state on the
 * right. Each frame, body pulls a fresh snapshot from the supplier, checks that the selection
 * still exists, rebuilds the list rows and the detail lines, then draws both panes and the footer.
 * The selection, the two scroll offsets, the smoothed timer value and the row list are shared
 * between drawing and input. Clicks, the mouse wheel and keys act on the rows laid out by the most
 * recent frame. The footer buttons flip ConditionConfig settings and then relabel themselves.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.condition.ConditionTime;
import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RecentEnd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffectInstance;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The condition journal: the list of active states and recent ends beside
 * the detail of the selected state, drawn on a scaled design page.
 */
public final class ConditionsScreen extends UiScaledScreen {

    /** Design width. */
    private static final int W = 440;
    /** Design height. */
    private static final int H = 240;

    // Page metrics — design pixels.
    private static final int LIST_X = 10;
    private static final int LIST_Y = 34;
    private static final int LIST_W = 174;
    private static final int LIST_H = 176;
    private static final int ROW_H = 18;
    private static final int HEAD_H = 13;
    /**
     * The detail pane starts 10 design pixels right of the list, so DX = 10 + 174 + 10 = 194 and
     * DW = 440 - 194 - 10 = 236; it shares the list's top and its 176-pixel height.
     */
    private static final int DX = LIST_X + LIST_W + 10;
    private static final int DY = LIST_Y;
    private static final int DW = W - DX - 10;
    private static final int DH = LIST_H;

    /** The journal's accent colour. */
    private static final int ACCENT = 0xFFFF4D4D;

    /**
     * Called once per frame in body, so every frame draws from a new snapshot; the
     * one-argument-pair constructor supplies ConditionViews::current.
     */
    private final Supplier<ConditionViews.Snapshot> source;
    /** The state the detail pane shows (its key) — focused on open when asked. */
    private @Nullable String selected;
    /**
     * Content offset in design pixels from the top of the list; the wheel and choose may push it
     * out of range, and drawList clamps it back each frame.
     */
    private float listScroll;
    /**
     * Same for the detail pane; detailLines recomputes the content height each frame and
     * drawDetail clamps this against it.
     */
    private float detailScroll;
    /** The smoothed fraction of the detail pane's timer bar. */
    private final UiValue timer = new UiValue();
    /** The state last narrated (key), so narration happens on change only. */
    private @Nullable String narrated;
    /** Laid-out list rows — recomputed each frame from the snapshot. */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Assigned in layout; each button's click handler reads its own field back to replace its
     * label after flipping the setting.
     */
    private UiButton stripButton;
    private UiButton timersButton;
    private UiButton motionButton;
    private UiButton fillButton;

    /** One laid-out list row; a non-null {@code heading} marks a section heading, a non-null {@code view} a state, a non-null {@code ended} a recent line. */
    private record Row(int y, int h, @Nullable String heading, @Nullable ConditionView view, @Nullable RecentEnd ended) { }

    /** One detail-pane line: a height and a painter at a design y. */
    private interface Line {

        /**
         * Used both to total the content height for scrolling and to step y from one line to the
         * next, so it must match what draw paints.
         */
        int height();

        /**
         * The y is the line's top in design coordinates after scrolling; mx and my are the pointer
         * in the same space.
         */
        void draw(GuiGraphicsExtractor g, int y, int mx, int my);
    }

    /**
     * @param parent what to reopen on close, or null
     * @param focus  the state key to select on open, or null for the first
     */
    public ConditionsScreen(@Nullable Screen parent, @Nullable String focus) {
        // Delegates with the live snapshot source.
        this(parent, focus, ConditionViews::current);
    }

    /** As above, over a given snapshot source. */
    public ConditionsScreen(@Nullable Screen parent, @Nullable String focus, Supplier<ConditionViews.Snapshot> source) {
        // Passes the design size and accent up, so the superclass scales the W by H page and hands
        // design coordinates to body and the input hooks.
        super(Component.translatable("melnevex_core.condition.title"), parent, W, H, ACCENT);
        this.source = source;
        this.selected = focus;
    }

    /** Reduced motion skips the open animation. */
    @Override
    protected float openSeconds() {
        // A zero duration means the page appears at once; the setting is read on each call, so
        // toggling it takes effect the next time the duration is asked for.
        return ConditionConfig.reducedMotion() ? 0.0f : super.openSeconds();
    }

    @Override
    protected void layout() {
        // All buttons sit on one row at y = 218, just below the footer rule at H - 26 = 214; the
        // three toggles run right to left at x = 344, 254 and 164, each 86 wide with a 4-pixel
        // gap.
        int y = H - 22;
        this.motionButton = addRenderableWidget(new UiButton(W - 96, y, 86, 14, motionLabel(),
                UiButton.Style.SECONDARY, () -> ACCENT, () -> {
            ConditionConfig.setReducedMotion(!ConditionConfig.reducedMotion());
            this.motionButton.setMessage(motionLabel());
        }));
        this.timersButton = addRenderableWidget(new UiButton(W - 186, y, 86, 14, timersLabel(),
                UiButton.Style.SECONDARY, () -> ACCENT, () -> {
            // Cycles the timers setting through three states: off to on (small), on to large,
            // large back to off; turning on also clears the large flag so the cycle always starts
            // at small.
            if (!ConditionConfig.timers()) {
                ConditionConfig.setTimers(true);
                ConditionConfig.setLargeTimers(false);
            } else if (!ConditionConfig.largeTimers()) {
                ConditionConfig.setLargeTimers(true);
            } else {
                ConditionConfig.setTimers(false);
                ConditionConfig.setLargeTimers(false);
            }
            this.timersButton.setMessage(timersLabel());
        }));
        this.stripButton = addRenderableWidget(new UiButton(W - 276, y, 86, 14, stripLabel(),
                UiButton.Style.SECONDARY, () -> ACCENT, () -> {
            ConditionConfig.setStrip(!ConditionConfig.strip());
            this.stripButton.setMessage(stripLabel());
        }));
        // Fill sits at the far left and is only shown while a bottle is held (see body).
        this.fillButton = addRenderableWidget(new UiButton(LIST_X, y, 44, 14,
                Component.translatable("melnevex_core.condition.fill"),
                UiButton.Style.SECONDARY, () -> ACCENT, this::fillBottle));
        // Hidden until body finds a bottle in hand; body re-evaluates this every frame.
        this.fillButton.visible = false;
    }

    /** Asks the server to fill the held bottle with the player's own milk. */
    private void fillBottle() {
        // Checks again at click time, because visibility only follows the held item once per
        // frame.
        if (holdingBottle()) {
            net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                    new com.melnevex.core.status.Milk.Fill());
        }
    }

    /** Whether you hold something the fill button could top up. */
    private boolean holdingBottle() {
        // False while there is no client or player, so the button stays hidden and the click sends
        // nothing.
        return minecraft != null && minecraft.player != null
                && com.melnevex.core.status.Milk.bottleHand(minecraft.player) != null;
    }

    private static Component stripLabel() {
        return Component.translatable("melnevex_core.condition.toggle.hud", Component.translatable(
                ConditionConfig.strip() ? "melnevex_core.condition.toggle.hud.strip"
                        : "melnevex_core.condition.toggle.hud.vanilla"));
    }

    private static Component timersLabel() {
        // Maps the two flags to one of three suffixes; large only counts when timers are on.
        String state = !ConditionConfig.timers() ? "off" : ConditionConfig.largeTimers() ? "large" : "on";
        return Component.translatable("melnevex_core.condition.toggle.timers",
                Component.translatable("melnevex_core.condition.toggle.timers." + state));
    }

    private static Component motionLabel() {
        return Component.translatable("melnevex_core.condition.toggle.motion", Component.translatable(
                ConditionConfig.reducedMotion() ? "melnevex_core.condition.toggle.motion.reduced"
                        : "melnevex_core.condition.toggle.motion.full"));
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        ConditionViews.Snapshot snap = source.get();
        // Falls back to the first active state when nothing is selected or the stored key no
        // longer resolves in this snapshot, and to null when there are no active states.
        if (selected == null || snap.find(selected).isEmpty()) {
            selected = snap.active().isEmpty() ? null : snap.active().getFirst().key();
        }
        // Resolved again through find, so the view is null only when no key could be chosen.
        ConditionView view = selected == null ? null : snap.find(selected).orElse(null);
        // Narration runs before any drawing and sees the selection as corrected above.
        narrate(view, snap);

        // Header: the eye (waiting while a bane is active), the title and
        //  the polarity counts.
        UiEye.draw(g, 14, 11, 1,
                snap.count(Polarity.BANE) > 0 ? UiEye.Mood.WAITING : UiEye.Mood.AWAKE, 0xFF2A2621, 0, 0);
        // The eye mood switches to waiting whenever the snapshot counts at least one bane.
        Ui.eyebrow(g, this.font, this.title.getString().toUpperCase(Locale.ROOT), 30, 11, ACCENT);
        Component summary = Component.translatable("melnevex_core.condition.summary",
                snap.count(Polarity.BANE), snap.count(Polarity.BOON), snap.count(Polarity.NEUTRAL));
        Ui.textRight(g, this.font, summary, W - 30, 11, 0xFFCDBFA5, false);

        // The list and the detail pane, divided by a faint rule.
        drawList(g, snap, mx, my);
        // A one-pixel vertical divider at x = 188, six pixels left of the detail pane, spanning
        // the pane's height.
        g.fill(DX - 6, DY, DX - 5, DY + DH, 0xFF3A342C);
        if (view != null) {
            drawDetail(g, view, snap, mx, my);
        } else {
            drawEmpty(g);
        }

        // Footer: the divider and the key hints.
        Ui.rule(g, 10, H - 26, W - 20, 0xFF3A342C);
        // The field is null if body runs before layout has built the buttons.
        if (this.fillButton != null) {
            this.fillButton.visible = holdingBottle();
        }
        String hints = Component.translatable("melnevex_core.condition.hints",
                ConditionsClient.keyName()).getString();
        // The hint text starts right of the fill button when it shows (10 + 50 = 60) and at 12
        // otherwise; the width passed below shrinks by the same shift, so 146 pixels at x = 12
        // become 98 at x = 60.
        int hintX = this.fillButton != null && this.fillButton.visible ? LIST_X + 50 : 12;
        line(g, hints, hintX, H - 19, DW - 90 - (hintX - 12), 0xFFA0937D);
    }

    /** A clipped line under reduced motion, a scrolling ticker otherwise. */
    private void line(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        // Reduced motion swaps the scrolling ticker for a static clip to the same width.
        if (ConditionConfig.reducedMotion()) {
            g.text(this.font, Ui.clip(this.font, text, width), x, y, color, false);
        } else {
            Ui.ticker(g, this.font, text, x, y, width, color);
        }
    }

    /** The nothing-selected state, with wrapped hint copy. */
    private void drawEmpty(GuiGraphicsExtractor g) {
        Component none = Component.translatable("melnevex_core.condition.empty");
        Ui.textCentered(g, this.font, none, DX + DW / 2, DY + 78, 0xFFCDBFA5, false);
        Component hint = Component.translatable("melnevex_core.condition.empty.hint");
        int hy = DY + 92;
        // Wraps the hint to DW - 20 = 216 pixels and centres each wrapped row in the pane,
        // stepping 10 pixels per row.
        for (FormattedCharSequence line : this.font.split(hint, DW - 20)) {
            g.text(this.font, line, DX + (DW - this.font.width(line)) / 2, hy, 0xFFA0937D, false);
            hy += 10;
        }
    }

    // -- Rows ---------------------------------------------------------

    private void layoutRows(ConditionViews.Snapshot snap) {
        // Rows get content y positions starting at 0, with no scroll applied; drawList,
        // clickedDesign and choose all add or remove listScroll against these.
        this.rows.clear();
        int y = 0;
        String section = null;
        for (ConditionView v : snap.active()) {
            String s = sectionOf(v);
            // A heading is emitted whenever the section changes from the previous state, so
            // grouping relies on snap.active() already keeping each section together; a section
            // that came back later would get a second heading.
            if (!s.equals(section)) {
                this.rows.add(new Row(y, HEAD_H, s, null, null));
                y += HEAD_H;
                section = s;
            }
            this.rows.add(new Row(y, ROW_H, null, v, null));
            y += ROW_H;
        }
        if (!snap.recent().isEmpty()) {
            if (!this.rows.isEmpty()) {
                // A 4-pixel gap separates the recent block only when something is above it.
                y += 4;
            }
            // Example: two banes, one boon and two recent ends give a heading at 0, rows at 13 and
            // 31, a heading at 49, a row at 62, then after the gap a heading at 84 and recent rows
            // at 97 and 117, for a list height of 137.
            this.rows.add(new Row(y, HEAD_H, "recent", null, null));
            y += HEAD_H;
            for (RecentEnd e : snap.recent()) {
                // Recent rows are 20 tall to fit two text lines, drawn at y + 1 and y + 10 in
                // drawEnded.
                this.rows.add(new Row(y, 20, null, null, e));
                y += 20;
            }
        }
    }

    /** The section a state is filed under. */
    private static String sectionOf(ConditionView v) {
        // Ranks 0 and 1 file under banes, 2 under boons, and any other value, negative ones
        // included, under states.
        return switch (ConditionViews.rank(v)) {
            case 0, 1 -> "banes";
            case 2 -> "boons";
            default -> "states";
        };
    }

    private int listHeight() {
        // The bottom edge of the last row is the content height, which holds because layoutRows
        // appends rows in increasing y; an empty list has height 0.
        return this.rows.isEmpty() ? 0 : this.rows.getLast().y() + this.rows.getLast().h();
    }

    private void drawList(GuiGraphicsExtractor g, ConditionViews.Snapshot snap, int mx, int my) {
        layoutRows(snap);
        // Keeps the offset in [0, max(0, height - 176)], so a list that fits is always drawn
        // unscrolled.
        this.listScroll = Math.clamp(this.listScroll, 0, Math.max(0, listHeight() - LIST_H));

        if (this.rows.isEmpty()) {
            Ui.textCentered(g, this.font, Component.translatable("melnevex_core.condition.empty.list"),
                    LIST_X + LIST_W / 2, LIST_Y + 20, 0xFFA0937D, false);
            return;
        }

        // Rows that straddle the viewport edge are clipped here instead of being skipped.
        g.enableScissor(LIST_X, LIST_Y, LIST_X + LIST_W, LIST_Y + LIST_H);
        for (Row row : this.rows) {
            int y = LIST_Y + row.y() - Math.round(this.listScroll);
            // Rows wholly above or below the viewport are not drawn at all.
            if (y + row.h() < LIST_Y || y > LIST_Y + LIST_H) {
                continue;
            }
            if (row.heading() != null) {
                String label = Component.translatable("melnevex_core.condition.section." + row.heading())
                        .getString().toUpperCase(Locale.ROOT);
                int lw = Ui.eyebrow(g, this.font, label, LIST_X + 2, y + 3, 0xFFA0937D);
                Ui.rule(g, LIST_X + 6 + lw, y + 7, LIST_W - 10 - lw, 0xFF3A342C);
            } else if (row.view() != null) {
                drawRow(g, row.view(), y, snap, mx, my);
            } else if (row.ended() != null) {
                drawEnded(g, row.ended(), y, snap);
            }
        }
        g.disableScissor();

        // Thin scroll thumb, only when the list overflows.
        if (listHeight() > LIST_H) {
            // The thumb's length is the visible share of the content, never below 12; a 352-pixel
            // list gives 176 * 176 / 352 = 88.
            int barH = Math.max(12, LIST_H * LIST_H / listHeight());
            // The thumb travels the track in step with the scroll: at the maximum offset of 352 -
            // 176 = 176 that list puts it at 34 + round(88 * 176 / 176) = 122, so its bottom lands
            // on 210, the viewport's bottom.
            int barY = LIST_Y + Math.round((LIST_H - barH) * this.listScroll / (listHeight() - LIST_H));
            g.fill(LIST_X + LIST_W + 1, barY, LIST_X + LIST_W + 3, barY + barH, 0xFF5A5046);
        }
    }

    /** One state row: icon, name, stage pips, cure mark and clock. */
    private void drawRow(GuiGraphicsExtractor g, ConditionView v, int y, ConditionViews.Snapshot snap,
                         int mx, int my) {
        // Highlighting follows the stored key, not the pointer, so keyboard selection shows the
        // same way as a click.
        boolean chosen = v.key().equals(this.selected);
        // Hover also needs the pointer inside the viewport, so a row clipped at an edge does not
        // light up from the hidden part.
        boolean hover = mx >= LIST_X && mx < LIST_X + LIST_W && my >= y && my < y + ROW_H
                && my >= LIST_Y && my < LIST_Y + LIST_H;
        if (chosen || hover) {
            Ui.chamfer(g, LIST_X, y, LIST_W, ROW_H - 1, 1,
                    chosen ? 0xFF3A342C : Ui.alpha(0xFF3A342C, 0.5f));
            if (chosen) {
                g.fill(LIST_X, y + 2, LIST_X + 2, y + ROW_H - 3, v.accent());
            }
        }

        ConditionIcons.plate(g, LIST_X + 4, y + 1, 15, 15, v.polarity(), v.accent(), 1.0f, 1.0f);
        ConditionIcons.icon(g, v, LIST_X + 5, y + 2, 13, 1.0f);

        // Time first (fixed from the right edge), then the stage pips, then the name fills whatever's left.
        String time = rowTime(v, snap);
        int timeW = this.font.width(time);
        boolean cure = v.carriesCure();
        // Space left for the name after the 26-pixel icon margin, the clock, a 6-pixel gap, 8
        // pixels for a cure mark, and 4 pixels per pip (at most 6) plus 2; for example 174 - 26 -
        // 24 - 6 - 8 - 14 = 96 with a 24-pixel clock, a cure, and three stages.
        int nameRoom = LIST_W - 26 - timeW - 6 - (cure ? 8 : 0) - (v.stages() > 1 ? 4 * Math.min(v.stages(), 6) + 2 : 0);
        String name = Ui.clip(this.font, v.name().getString(), nameRoom);
        int tx = LIST_X + 24;
        g.text(this.font, name, tx, y + 5, chosen ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
        // Pips follow the clipped name's actual width plus 3 pixels, not a fixed column.
        int px = tx + this.font.width(name) + 3;
        if (v.stages() > 1) {
            for (int i = 0; i < Math.min(v.stages(), 6); i++) {
                // Pips with an index below the current stage take the accent; only the first six
                // stages get a pip.
                g.fill(px + i * 4, y + 8, px + i * 4 + 3, y + 11,
                        i < v.stage() ? v.accent() : 0xFF3A342C);
            }
        }

        if (cure) {
            // The cure mark sits 8 pixels left of the clock, in the room reserved in nameRoom.
            g.text(this.font, "+", LIST_X + LIST_W - 6 - timeW - 8, y + 5, 0xFFFFB319, false);
        }
        g.text(this.font, time, LIST_X + LIST_W - 4 - timeW, y + 5,
                v.polarity() == Polarity.BANE ? 0xFFF1E6D0 : 0xFFA0937D, false);

        if (hover && cure) {
            // The tooltip hot zone is the 8-pixel cure column over the row's full height, and only
            // while the row is hovered.
            tip(LIST_X + LIST_W - 6 - timeW - 8, y, 8, ROW_H, mx, my, 0xFFFFB319,
                    Component.translatable("melnevex_core.condition.cure.carried.tip"));
        }
    }

    /** A row's time text: the ambient timer, the meter percent, "until", or the remaining clock. */
    private String rowTime(ConditionView v, ConditionViews.Snapshot snap) {
        // Ambient states use the HUD strip's own timer text, so both show the same value.
        if (v.ambient()) {
            return ConditionStrip.timerText(v, snap);
        }
        // With no end tick but an until condition, a meter shows its severity as a percent (0.374
        // gives 37%), and otherwise the word for until is shown.
        if (v.endsAt() < 0 && v.until().isPresent()) {
            return v.hasMeter() ? Math.round(v.severity() * 100f) + "%"
                    : Component.translatable("melnevex_core.condition.hud.until").getString();
        }
        // Every other case formats the remaining ticks at the snapshot's tick rate.
        return ConditionTime.clock(v.remaining(snap.now()), snap.tickRate());
    }

    /** A recent line: what ended, when, and how. */
    private void drawEnded(GuiGraphicsExtractor g, RecentEnd e, int y, ConditionViews.Snapshot snap) {
        Component name = ConditionViews.endedName(e);
        // Elapsed time is the snapshot's now minus the end tick, at the snapshot's tick rate.
        String ago = ConditionTime.ago(snap.now() - e.at(), snap.tickRate()).getString();
        int agoW = this.font.width(ago);
        // The name is clipped to leave room for the right-aligned age plus 14 pixels of margins.
        g.text(this.font, Ui.clip(this.font, name.getString(), LIST_W - 14 - agoW), LIST_X + 6, y + 1, 0xFFA0937D, false);
        g.text(this.font, ago, LIST_X + LIST_W - 4 - agoW, y + 1, 0xFFA0937D, false);
        // A named curer takes precedence; otherwise the end reason's own language key describes
        // how it ended.
        Component how = e.by().isPresent()
                ? Component.translatable("melnevex_core.condition.ended.cured_by", e.by().get())
                : Component.translatable(e.reason().langKey());
        g.text(this.font, Ui.clip(this.font, how.getString(), LIST_W - 12), LIST_X + 10, y + 10, Ui.alpha(0xFFA0937D, 0.8f), false);
    }

    // -- Detail -------------------------------------------------------

    private void drawDetail(GuiGraphicsExtractor g, ConditionView v, ConditionViews.Snapshot snap,
                            int mx, int my) {
        // Header: large icon, name, polarity · family, magnitude.
        ConditionIcons.plate(g, DX, DY, 22, 22, v.polarity(), v.accent(), 1.0f, 1.0f);
        ConditionIcons.icon(g, v, DX + 2, DY + 2, 18, 1.0f);
        // The polarity and family text is right-aligned, and the name line gets DW - 34 - kindW,
        // so it ends 6 pixels before the kind starts.
        String kind = Component.translatable(v.polarity().langKey()).getString()
                + " \u00b7 " + Component.translatable(v.family().langKey()).getString();
        int kindW = this.font.width(kind);
        line(g, v.name().getString().toUpperCase(Locale.ROOT),
                DX + 28, DY + 3, DW - 34 - kindW, 0xFFF1E6D0);
        g.text(this.font, kind, DX + DW - kindW, DY + 3, v.accent(), false);
        // An absent magnitude and one that renders as empty text both skip the second header line.
        String magnitude = v.magnitude().map(Component::getString).orElse("");
        if (!magnitude.isEmpty()) {
            g.text(this.font, Ui.clip(this.font, magnitude, DW - 30), DX + 28, DY + 13, 0xFFCDBFA5, false);
        }

        // The scrolling area starts below the 22-pixel header plus a gap, leaving 148 pixels down
        // to the pane's bottom.
        int top = DY + 28;
        int bottom = DY + DH;
        List<Line> lines = detailLines(v, snap);
        int total = lines.stream().mapToInt(Line::height).sum();
        // Clamped against the freshly summed content height, so a shorter state after a switch
        // never leaves the pane scrolled past its end.
        this.detailScroll = Math.clamp(this.detailScroll, 0, Math.max(0, total - (bottom - top)));

        g.enableScissor(DX, top, DX + DW + 2, bottom);
        int y = top - Math.round(this.detailScroll);
        for (Line line : lines) {
            // Only lines overlapping the viewport are drawn, but y advances past every line so
            // positions stay correct.
            if (y + line.height() >= top && y <= bottom) {
                line.draw(g, y, mx, my);
            }
            y += line.height();
        }
        g.disableScissor();

        if (total > bottom - top) {
            // The same thumb sizing and placement as the list's, using the detail viewport and
            // content height.
            int barH = Math.max(12, (bottom - top) * (bottom - top) / total);
            int barY = top + Math.round((bottom - top - barH) * this.detailScroll / (total - (bottom - top)));
            g.fill(DX + DW + 3, barY, DX + DW + 5, barY + barH, 0xFF5A5046);
        }
    }

    /** The detail pane's lines, top to bottom. */
    private List<Line> detailLines(ConditionView v, ConditionViews.Snapshot snap) {
        // Lines are rebuilt on every frame, so changes in the snapshot, and in the shift key, show
        // on the next frame.
        List<Line> out = new ArrayList<>();

        // The description, if any.
        v.desc().ifPresent(d -> wrapped(out, d, 0xFFCDBFA5, 0));

        // What it does.
        if (!v.does().isEmpty()) {
            section(out, "does");
            for (Component c : v.does()) {
                wrapped(out, c, 0xFFF1E6D0, 0);
            }
        }

        // The stage, the meter, what changes next.
        if (v.stages() > 1 || v.hasMeter()) {
            // Shown when the state has several stages, a meter, or both; the next-change line
            // appears only inside this section.
            section(out, "stage");
            if (v.stages() > 1) {
                // A stage of zero or below reads as still building instead of a numbered stage.
                Component stageName = v.stage() <= 0
                        ? Component.translatable("melnevex_core.condition.building")
                        : Component.translatable("melnevex_core.condition.stage_of", v.stage(), v.stages());
                wrapped(out, stageName, 0xFFF1E6D0, 0);
            }
            if (v.hasMeter()) {
                wrapped(out, Component.translatable("melnevex_core.condition.meter",
                        Math.round(v.severity() * 100f)), 0xFFCDBFA5, 0);
            }
            v.next().ifPresent(n -> wrapped(out, n, 0xFFCDBFA5, 0));
        }

        // How it ends.
        section(out, "ends");
        // The ends section is always present, whatever kind of ending the state has.
        endsLines(out, v, snap);

        // Effects held underneath this one.
        if (!v.underneath().isEmpty()) {
            for (EffectOrigin e : v.underneath()) {
                // Infinite effects pass -1 to the clock; finite ones count down from the
                // snapshot's now and never go below zero.
                long left = e.infinite() ? -1 : Math.max(0, e.endsAt() - snap.now());
                MutableComponent name = ConditionViews.effectName(
                        new MobEffectInstance(v.effect().orElseThrow(), 1, e.amplifier())).copy();
                wrapped(out, Component.translatable("melnevex_core.condition.underneath",
                        name, ConditionTime.clock(left, snap.tickRate()), who(e.origin())), 0xFFCDBFA5, 0);
            }
        }

        // Where it came from.
        section(out, "from");
        // An unknown origin is drawn in the dimmer grey.
        wrapped(out, who(v.origin()), v.origin().known() ? 0xFFF1E6D0 : 0xFFA0937D, 0);
        Component how = howWhereWhen(v.origin(), snap, v.ambient());
        // The how, where and when line is left out when none of its parts exist.
        if (!how.getString().isEmpty()) {
            wrapped(out, how, 0xFFCDBFA5, 0);
        }

        // Cures, when any exist.
        if (!v.cures().isEmpty()) {
            section(out, "cure");
            for (ConditionView.Cure cure : v.cures()) {
                out.add(cureLine(cure));
            }
        }

        // Whether it spreads.
        if (v.contagious()) {
            section(out, "spreads");
            wrapped(out, Component.translatable("melnevex_core.condition.contagious"), 0xFFFF6B2C, 0);
        }

        // Advanced details while shift is held.
        if (minecraft.hasShiftDown()) {
            // Holding shift swaps the hint for the advanced lines on the next frame, since the
            // lines are rebuilt every frame.
            section(out, "advanced");
            for (Component c : v.advanced()) {
                wrapped(out, c, 0xFFA0937D, 0);
            }
        } else {
            out.add(spacer(4));
            wrapped(out, Component.translatable("melnevex_core.condition.shift"), Ui.alpha(0xFFA0937D, 0.7f), 0);
        }
        return out;
    }

    /** The "ends" section: the ambient source, an until trigger, never, or a timer bar. */
    private void endsLines(List<Line> out, ConditionView v, ConditionViews.Snapshot snap) {
        // Computed before the branches but used only by the timer bar.
        long left = v.remaining(snap.now());
        if (v.ambient()) {
            // Ambient states name their source: worn items and blocks each get their own wording,
            // and every other origin type reads as renewed.
            String key = v.origin().type() == Origin.Type.WORN
                    ? "melnevex_core.condition.ends.worn"
                    : v.origin().type() == Origin.Type.BLOCK
                    ? "melnevex_core.condition.ends.near"
                    : "melnevex_core.condition.ends.renewed";
            wrapped(out, Component.translatable(key, who(v.origin())), 0xFFF1E6D0, 0);
            return;
        }
        // A negative end tick means no timer: the until condition when one exists, otherwise
        // never.
        if (v.endsAt() < 0) {
            wrapped(out, v.until()
                    .map(u -> Component.translatable("melnevex_core.condition.ends.until", u))
                    .orElse(Component.translatable("melnevex_core.condition.ends.never")), 0xFFF1E6D0, 0);
            return;
        }
        wrapped(out, Component.translatable("melnevex_core.condition.ends.timer"), 0xFFCDBFA5, 0);
        // Taking the larger of left and the stated total keeps the fraction at most 1 when left is
        // non-negative; 600 of 1200 ticks gives 0.5, and a total of 0 gives a full bar while time
        // is left.
        long total = Math.max(left, v.total());
        // Guards the division when both values are zero, giving an empty bar.
        float fraction = total <= 0 ? 0f : (float) left / total;
        out.add(new Line() {
            @Override public int height() { return 16; }
            @Override public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                // The shared UiValue eases toward the fraction only when this line is drawn, so a
                // bar scrolled out of view does not advance.
                timer.update(fraction);
                UiBar.draw(g, DX, y + 3, DW - 2, 7, timer, 1.0f, v.accent(), false, 0f, false, 0f, 0);
                // The "left of total" wording is used only when the view states a real total;
                // otherwise only the time left is shown.
                String label = total > 0 && v.total() > 0
                        ? Component.translatable("melnevex_core.condition.left_of",
                        ConditionTime.clock(left, snap.tickRate()), ConditionTime.clock(total, snap.tickRate())).getString()
                        : Component.translatable("melnevex_core.condition.left",
                        ConditionTime.clock(left, snap.tickRate())).getString();
                UiBar.label(g, font, Component.literal(label), DX + DW / 2 - 1, y + 2, 0xFFF1E6D0);
            }
        });
    }

    /** The source line for an origin. */
    static Component who(Origin o) {
        // The display name prefers the origin's own name, then the registry name of its id, then
        // empty text.
        Component name = o.name().orElseGet(() -> o.what().map(ConditionsScreen::nameOf).orElse(Component.empty()));
        return switch (o.type()) {
            case UNKNOWN -> Component.translatable("melnevex_core.condition.from.unknown");
            case SELF -> Component.translatable("melnevex_core.condition.from.self");
            case COMMAND -> Component.translatable("melnevex_core.condition.from.command");
            case SPELL -> o.detail().isPresent()
                    ? Component.translatable("melnevex_core.condition.from.spell_by", name, o.detail().get())
                    : Component.translatable("melnevex_core.condition.from.spell", name);
            // Entity sources show the name, then the level when it is above zero, then any detail
            // after a space.
            case ENTITY -> {
                MutableComponent line = name.copy();
                if (o.level() > 0) {
                    line.append(Component.translatable("melnevex_core.condition.from.level", o.level()));
                }
                o.detail().ifPresent(d -> line.append(" ").append(d));
                yield line;
            }
            case WORN -> Component.translatable("melnevex_core.condition.from.worn", name);
            case ABILITY -> Component.translatable("melnevex_core.condition.from.ability", name);
            // Environment sources prefer their detail text over the name.
            case ENVIRONMENT -> o.detail().orElse(name);
            // Any type not listed above shows the bare name.
            default -> name;
        };
    }

    /** An id as a player-facing name: entity, then block, then the raw id last. */
    private static Component nameOf(Identifier id) {
        // Entity types are tried before blocks, so an id registered as both reads as the entity;
        // an unregistered id shows as its raw string.
        var type = BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (type.isPresent()) {
            return type.get().getDescription();
        }
        var block = BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isPresent()) {
            return block.get().getName();
        }
        return Component.literal(id.toString());
    }

    /** How / where / when, joined with dots for the parts the origin has. */
    private Component howWhereWhen(Origin o, ConditionViews.Snapshot snap, boolean since) {
        List<Component> parts = new ArrayList<>();
        o.via().ifPresent(via -> parts.add(Component.translatable("melnevex_core.condition.from.via", nameOf(via))));
        o.where().ifPresent(where -> parts.add(where(where)));
        // The time part needs a known origin, a positive tick, and a tick no later than the
        // snapshot's now; for ambient states it reads as "since".
        if (o.known() && o.when() > 0 && snap.now() >= o.when()) {
            Component ago = ConditionTime.ago(snap.now() - o.when(), snap.tickRate());
            parts.add(since ? Component.translatable("melnevex_core.condition.from.since", ago) : ago);
        }
        MutableComponent out = Component.empty();
        // Parts are joined with a spaced middle dot, so one part gives no separator and none gives
        // empty text, which detailLines then skips.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(" \u00b7 ");
            }
            out.append(parts.get(i));
        }
        return out;
    }

    /** A spot — coordinates when it is in this dimension, naming the dimension only when it is not. */
    private Component where(GlobalPos where) {
        BlockPos p = where.pos();
        // Coordinates alone are enough when the spot is in the player's current dimension; with no
        // level loaded the dimension is always named.
        boolean here = minecraft.level != null && minecraft.level.dimension().equals(where.dimension());
        if (here) {
            return Component.translatable("melnevex_core.condition.from.at", p.getX(), p.getY(), p.getZ());
        }
        Identifier dim = where.dimension().identifier();
        // A translated name is looked up by namespace and path; without one, the path is shown
        // with underscores as spaces, so "deep_caves" reads "deep caves".
        String key = "melnevex_core.condition.dimension." + dim.getNamespace() + "." + dim.getPath();
        Component dimName = Language.getInstance().has(key)
                ? Component.translatable(key)
                : Component.literal(dim.getPath().replace('_', ' '));
        return Component.translatable("melnevex_core.condition.from.at_in",
                p.getX(), p.getY(), p.getZ(), dimName);
    }

    /** A cure line: the cure, the carried count, and what it ends. */
    private Line cureLine(ConditionView.Cure cure) {
        return new Line() {
            @Override public int height() { return 10; }
            @Override public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                // The right-hand label says whether the cure ends everything or only this state.
                String right = Component.translatable(cure.endsAll()
                        ? "melnevex_core.condition.cure.ends_all_short"
                        : "melnevex_core.condition.cure.ends").getString();
                String text = cure.text().getString();
                if (cure.carried() > 0) {
                    text += " " + Component.translatable("melnevex_core.condition.cure.have", cure.carried()).getString();
                }
                int rw = font.width(right);
                // The cure text is clipped to leave the right label's width plus 16 pixels for the
                // leader.
                String shown = Ui.clip(font, text, DW - rw - 16);
                int tw = font.width(shown);
                g.text(font, shown, DX, y, cure.carried() > 0 ? 0xFFFFE0A0 : 0xFFF1E6D0, false);
                int x = DX + tw + 3;
                // A dotted leader, one pixel every 3, runs from 3 pixels past the text to 4 pixels
                // before the right label, and is empty when the text fills the space.
                while (x < DX + DW - rw - 4) {
                    g.fill(x, y + 6, x + 1, y + 7, 0xFF5A5046);
                    x += 3;
                }
                g.text(font, right, DX + DW - rw, y, 0xFFA0937D, false);
            }
        };
    }

    /** A section heading line in the detail pane. */
    private void section(List<Line> out, String name) {
        // Headings are 14 tall with the label 4 pixels down, which puts a gap above each section.
        out.add(new Line() {
            @Override public int height() { return 14; }
            @Override public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                String label = Component.translatable("melnevex_core.condition.part." + name)
                        .getString().toUpperCase(Locale.ROOT);
                int lw = Ui.eyebrow(g, font, label, DX, y + 4, 0xFFA0937D);
                Ui.rule(g, DX + lw + 4, y + 8, DW - lw - 4, 0xFF3A342C);
            }
        });
    }

    /** Wrapped text in the detail pane, one line per wrapped row. */
    private void wrapped(List<Line> out, Component text, int color, int indent) {
        // Each wrapped row becomes its own 10-pixel line, so scrolling and culling work row by
        // row; the indent narrows the wrap width and shifts x by the same amount.
        for (FormattedCharSequence seq : this.font.split(text, DW - indent)) {
            out.add(new Line() {
                @Override public int height() { return 10; }
                @Override public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                    g.text(font, seq, DX + indent, y, color, false);
                }
            });
        }
    }

    /**
     * Adds vertical space that draws nothing.
     */
    private static Line spacer(int h) {
        return new Line() {
            @Override public int height() { return h; }
            @Override public void draw(GuiGraphicsExtractor g, int y, int mx, int my) { }
        };
    }

    /** Narrates the newly selected state, once per change. */
    private void narrate(@Nullable ConditionView v, ConditionViews.Snapshot snap) {
        String key = v == null ? "" : v.key();
        // Narration fires only when the key differs from the last one recorded, so a state stays
        // quiet across frames.
        if (key.equals(this.narrated)) {
            return;
        }
        // Recorded before the narrator check, so a state selected while narration is off is not
        // announced once it turns on.
        this.narrated = key;
        if (v == null || !minecraft.getNarrator().isActive()) {
            return;
        }
        Component line = Component.translatable("melnevex_core.condition.narrate",
                v.name(), rowTime(v, snap), who(v.origin()));
        minecraft.getNarrator().saySystemNow(line);
    }

    // -- Input --------------------------------------------------------

    private List<ConditionView> order() {
        // Selectable states in list order from the last layout; headings and recent lines are left
        // out.
        return this.rows.stream().filter(r -> r.view() != null).map(Row::view).toList();
    }

    private void move(int by) {
        List<ConditionView> list = order();
        if (list.isEmpty()) {
            return;
        }
        // If the selected key is not in the list, movement counts from the first state.
        int at = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).key().equals(this.selected)) {
                at = i;
            }
        }
        // The target is clamped to the list, so with five states at index 3, move(6) lands on
        // index 4.
        choose(list.get(Math.clamp(at + by, 0, list.size() - 1)).key());
    }

    /**
     * Scroll and timer resets happen only on a real change; the list is adjusted either way so the
     * chosen row comes into view.
     */
    private void choose(String key) {
        if (!key.equals(this.selected)) {
            this.selected = key;
            this.detailScroll = 0f;
            this.timer.shown = -1f; // reset the bar for the new state
        }
        for (Row r : this.rows) {
            if (r.view() != null && r.view().key().equals(key)) {
                if (r.y() < this.listScroll) {
                    // A row above the viewport scrolls to its top; one below scrolls so its bottom
                    // meets the viewport's bottom, so a row at 190 with height 18 and scroll 0
                    // sets the scroll to 32.
                    this.listScroll = r.y();
                }
                if (r.y() + r.h() > this.listScroll + LIST_H) {
                    this.listScroll = r.y() + r.h() - LIST_H;
                }
            }
        }
    }

    @Override
    protected boolean clickedDesign(double x, double y, int button) {
        // Only button 0, pressed inside the list viewport, selects. Anything else is passed back
        // to the caller.
        if (button != 0 || x < LIST_X || x >= LIST_X + LIST_W || y < LIST_Y || y >= LIST_Y + LIST_H) {
            return false;
        }
        // Converts the click to content y so it can be compared with the row positions.
        double at = y - LIST_Y + this.listScroll;
        for (Row r : this.rows) {
            // Only state rows select; a click on a heading or a recent line falls through and
            // returns false.
            if (r.view() != null && at >= r.y() && at < r.y() + r.h()) {
                choose(r.view().key());
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean scrolledDesign(double x, double y, double amount) {
        if (x >= LIST_X && x < LIST_X + LIST_W && y >= LIST_Y && y < LIST_Y + LIST_H) {
            if (listHeight() > LIST_H) {
                // An overflowing list scrolls 18 pixels per wheel step, clamped on the next frame;
                // a list that fits moves the selection instead, one state per event, with a
                // positive amount moving up.
                this.listScroll -= (float) amount * ROW_H;
            } else {
                move(amount > 0 ? -1 : 1);
            }
            return true;
        }
        // The detail hit area reaches 6 pixels past the pane to cover its scroll thumb, and
        // scrolls 10 pixels per wheel step.
        if (x >= DX && x < DX + DW + 6 && y >= DY && y < DY + DH) {
            this.detailScroll -= (float) amount * 10f;
            return true;
        }
        return false;
    }

    /**
     * The opening key closes the screen; S/W, the up/down arrows, Home/End
     * and Page Up/Page Down move the selection (the key values are GLFW key codes).
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens the journal also closes it, by clearing the screen directly.
        if (ConditionsClient.KEY.matches(event)) {
            minecraft.gui.setScreen(null);
            return true;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> { // S, Down
                move(1);
                return true;
            }
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> { // W, Up
                move(-1);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> { // Home
                // A very large step clamps to the first or last state in move, and is small enough
                // that adding an index to it cannot overflow an int.
                move(-1_073_741_823);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> { // Page Up
                // Page keys move six states at a time, clamped at the ends.
                move(-6);
                return true;
            }
            case GLFW.GLFW_KEY_END -> { // End
                move(1_073_741_823);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { // Page Down
                move(6);
                return true;
            }
            default -> {
                // Keys not handled here go to the superclass.
                return super.keyPressed(event);
            }
        }
    }

    /** The key of the state the detail pane shows, if any. */
    Optional<String> selectedKey() {
        // Empty when nothing is selected, for example when there are no active states.
        return Optional.ofNullable(this.selected);
    }
}
