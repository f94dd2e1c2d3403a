package com.melnevex.core.client.condition;

import com.melnevex.core.client.magic.NerveEye;
import com.melnevex.core.client.magic.NerveMeter;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiBar;
import com.melnevex.core.client.ui.UiButton;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.core.client.ui.UiValue;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.ConditionTime;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RecentEnd;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveChange;
import com.melnevex.core.nerve.NerveKinds;
import com.melnevex.core.nerve.NerveSource;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;
import com.melnevex.core.status.Milk;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The conditions screen: a grouped <em>list</em> of your conditions on the left and one
 * <em>detail</em> card for the selected one on the right. Both panes scroll on their own.
 */
public final class ConditionsScreen extends UiScaledScreen {

    private static final int W = 440, H = 240;
    /** Left pane: the clickable list. */
    private static final int LIST_X = 10, LIST_Y = 34, LIST_W = 174, LIST_H = 176;
    /** Height of one condition row. */
    private static final int ROW_H = 18;
    /** A section heading row. */
    private static final int HEAD_H = 13;
    /** Right pane: the detail card. */
    private static final int DX = 194, DY = 34, DW = 236, DH = 176;
    private static final int ACCENT = 0xFFFF4D4D;

    /** List-row key for the Nerve row, which sits above the sections. */
    static final String NERVE_KEY = "nerve";
    /** The Nerve row's fixed height. */
    private static final int NERVE_H = 24;

    private final java.util.function.Supplier<ConditionViews.Snapshot> source;
    private @Nullable String selected;
    /**
     * Both values are in pixels of pane space, clamped on each frame's draw.
     */
    private float listScroll, detailScroll;
    private final UiValue timer = new UiValue();
    /** The Nerve row's own bar — it lives in the list, not in the detail pane, so it needs its
     * own settle state rather than the detail meter's. */
    private final UiValue nerveRow = new UiValue();
    /** The Nerve detail pane's bar. */
    private final UiValue nerveDetail = new UiValue();
    private @Nullable String narrated;
    /** Rows laid out for the current list, as pane-space ys (header rows included). */
    private final List<Row> rows = new ArrayList<>();
    /** The three toggles at the bottom right and the fill button at the far left. */
    private UiButton stripButton, timersButton, motionButton, fillButton;

    /** One laid-out list row or header. */
    private record Row(int y, int h, @Nullable String heading, @Nullable ConditionView view,
                       @Nullable RecentEnd ended, boolean nerve) {
        Row(int y, int h, @Nullable String heading, @Nullable ConditionView view,
            @Nullable RecentEnd ended) {
            this(y, h, heading, view, ended, false);
        }

        @Nullable String key() {
            // Only Nerve and condition rows have keys. Headers and ended rows return null, which
            // order() and clickedDesign skip.
            return nerve ? NERVE_KEY : view != null ? view.key() : null;
        }
    }

    /** One line of the detail pane's scrolling list. */
    private interface Line {
        int height();

        void draw(GuiGraphicsExtractor g, int y, int mx, int my);
    }

    public ConditionsScreen(@Nullable Screen parent, @Nullable String focus) {
        this(parent, focus, ConditionViews::current);
    }

    /** Drives the screen from the given snapshot source. */
    public ConditionsScreen(@Nullable Screen parent, @Nullable String focus,
                            java.util.function.Supplier<ConditionViews.Snapshot> source) {
        super(Component.translatable("melnevex_core.condition.title"), parent, W, H, ACCENT);
        this.source = source;
        this.selected = focus;
    }

    /** Reduced motion also skips the opening animation. */
    @Override
    protected float openSeconds() {
        // The check is made whenever the open time is asked for, so a toggle affects the next
        // opening.
        return ConditionConfig.reducedMotion() ? 0f : super.openSeconds();
    }

    @Override
    protected void layout() {
        // The three toggles sit in a fixed cluster at the bottom right: strip, timers, and
        // reduced motion (rightmost).
        int y = H - 22;
        // The buttons are laid right to left from W - 10, each 86 wide with a 4 gap. The strip's x
        // must stay in step with the cluster edge used in body().
        motionButton = addRenderableWidget(new UiButton((W - 10) - 86, y, 86, 14, motionLabel(),
                UiButton.Style.SECONDARY, () -> ACCENT, () -> {
            ConditionConfig.setReducedMotion(!ConditionConfig.reducedMotion());
            motionButton.setMessage(motionLabel());
        }));
        // Three states, one button: off → on → large → off.
        timersButton = addRenderableWidget(new UiButton((W - 10) - 86 * 2 - 4, y, 86, 14,
                timersLabel(), UiButton.Style.SECONDARY, () -> ACCENT, () -> {
            // The cycle runs off, then on (small), then large, then back off. Both flags reset on
            // wrap so a stale large flag cannot survive off.
            if (!ConditionConfig.timers()) {
                ConditionConfig.setTimers(true);
                ConditionConfig.setLargeTimers(false);
            } else if (!ConditionConfig.largeTimers()) {
                ConditionConfig.setLargeTimers(true);
            } else {
                ConditionConfig.setTimers(false);
                ConditionConfig.setLargeTimers(false);
            }
            timersButton.setMessage(timersLabel());
        }));
        stripButton = addRenderableWidget(new UiButton((W - 10) - 86 * 3 - 8, y, 86, 14,
                stripLabel(), UiButton.Style.SECONDARY, () -> ACCENT, () -> {
            ConditionConfig.setStrip(!ConditionConfig.strip());
            stripButton.setMessage(stripLabel());
        }));
        // Fill sits at the far left and is only shown while a bottle is held (see body).
        fillButton = addRenderableWidget(new UiButton(LIST_X, y, 44, 14,
                Component.translatable("melnevex_core.condition.fill"),
                UiButton.Style.SECONDARY, () -> ACCENT, this::fillBottle));
        fillButton.visible = false;
    }

    /**
     * Asks the server to fill the held bottle. The screen follows the result on the next frame
     * ({@link #holdingBottle} is read live), so no local feedback is faked here.
     */
    private void fillBottle() {
        // This repeats the check at click time, since the button's visibility is set only once a
        // frame.
        if (!holdingBottle()) {
            return;
        }
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new Milk.Fill());
    }

    /** Whether you hold something the fill button could top up. */
    private boolean holdingBottle() {
        return minecraft != null && minecraft.player != null
                && Milk.bottleHand(minecraft.player) != null;
    }

    private static net.minecraft.network.chat.Component stripLabel() {
        return net.minecraft.network.chat.Component.translatable(
                "melnevex_core.condition.toggle.hud",
                net.minecraft.network.chat.Component.translatable(
                        ConditionConfig.strip()
                                ? "melnevex_core.condition.toggle.hud.strip"
                                : "melnevex_core.condition.toggle.hud.vanilla"));
    }

    /** The three-way button's current state names itself: off, shown, shown big. */
    private static net.minecraft.network.chat.Component timersLabel() {
        String state = !ConditionConfig.timers() ? "off"
                : ConditionConfig.largeTimers() ? "large" : "on";
        return net.minecraft.network.chat.Component.translatable(
                "melnevex_core.condition.toggle.timers",
                net.minecraft.network.chat.Component.translatable(
                        "melnevex_core.condition.toggle.timers." + state));
    }

    private static net.minecraft.network.chat.Component motionLabel() {
        return net.minecraft.network.chat.Component.translatable(
                "melnevex_core.condition.toggle.motion",
                net.minecraft.network.chat.Component.translatable(
                        ConditionConfig.reducedMotion()
                                ? "melnevex_core.condition.toggle.motion.reduced"
                                : "melnevex_core.condition.toggle.motion.full"));
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        var snap = source.get();
        boolean nerve = nerveShown();
        // A selection that no longer exists falls back to the first active condition, then to
        // the Nerve row.
        boolean stale = selected == null || (NERVE_KEY.equals(selected) ? !nerve : snap.find(selected).isEmpty());
        if (stale) {
            // Fallback order: the first active condition, then Nerve if shown, else nothing.
            selected = !snap.active().isEmpty() ? snap.active().getFirst().key() : nerve ? NERVE_KEY : null;
        }
        boolean nerveChosen = NERVE_KEY.equals(selected);
        ConditionView view = selected == null || nerveChosen ? null : snap.find(selected).orElse(null);
        // This runs every frame, but narrate returns early unless the selection key has changed.
        narrate(view, snap);

        // Header: mark, title, and the bane/boon/neutral counts on the right.
        UiEye.draw(g, 14, 11, 1, snap.count(Polarity.BANE) > 0 ? UiEye.Mood.WAITING : UiEye.Mood.AWAKE, 0xFF2A2621, 0, 0);
        Ui.eyebrow(g, font, title.getString().toUpperCase(java.util.Locale.ROOT), 30, 11, ACCENT);
        var tally = Component.translatable("melnevex_core.condition.summary",
                snap.count(Polarity.BANE), snap.count(Polarity.BOON), snap.count(Polarity.NEUTRAL));
        Ui.textRight(g, font, tally, W - 30, 11, 0xFFCDBFA5, false);

        drawList(g, snap, mx, my);
        g.fill(DX - 6, DY, DX - 5, DY + DH, 0xFF3A342C);
        if (nerveChosen) {
            drawNerveDetail(g, snap, mx, my);
        } else if (view != null) {
            drawDetail(g, view, snap, mx, my);
        } else {
            drawEmpty(g);
        }

        Ui.rule(g, 10, H - 26, W - 20, 0xFF3A342C);
        if (fillButton != null) {
            // Visibility is recomputed each frame from the live hand, so the fill button appears
            // and hides without any event.
            fillButton.visible = holdingBottle();
        }
        // The hint sits under the rule, right of the fill button when it shows, and its width is
        // capped so it never runs under the toggles.
        String hints = Component.translatable("melnevex_core.condition.hints",
                ConditionsClient.keyName()).getString();
        int hintX = fillButton != null && fillButton.visible ? LIST_X + 50 : 12;
        // This must match stripButton's x in layout(), the leftmost toggle, so the hint stops 6
        // short of it.
        int cluster = (W - 10) - 86 * 3 - 8; // left edge of the prefs cluster
        // The width floor of 20 keeps the hint area positive even when the fill button pushes
        // hintX close to the toggles.
        line(g, hints, hintX, H - 19, Math.max(20, cluster - hintX - 6), 0xFFA0937D);
    }

    /** One line that gives in to reduced motion: a clipped label instead of a ticker. Read per
     *  frame, so the toggle lands instantly. */
    private void line(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        if (ConditionConfig.reducedMotion()) {
            g.text(font, Ui.clip(font, text, width), x, y, color, false);
        } else {
            Ui.ticker(g, font, text, x, y, width, color);
        }
    }

    /** No selection: a friendly line with a fainter hint under it. */
    private void drawEmpty(GuiGraphicsExtractor g) {
        var t = Component.translatable("melnevex_core.condition.empty");
        Ui.textCentered(g, font, t, DX + DW / 2, DY + DH / 2 - 10, 0xFFCDBFA5, false);
        var hint = Component.translatable("melnevex_core.condition.empty.hint");
        int y = DY + DH / 2 + 4;
        for (var line : font.split(hint, DW - 20)) {
            g.text(font, line, DX + (DW - font.width(line)) / 2, y, 0xFFA0937D, false);
            y += 10;
        }
    }

    /** The laid-out rows for the list pane: Nerve first, then section headers between groups. */
    private void layoutRows(ConditionViews.Snapshot snap) {
        rows.clear();
        int y = 0;
        if (nerveShown()) {
            rows.add(new Row(y, NERVE_H, null, null, null, true));
            y += NERVE_H + 2;
        }
        String section = null;
        for (ConditionView v : snap.active()) {
            String s = sectionOf(v);
            // Snapshot order is assumed to group conditions by section; a section that recurs
            // later gets a second heading.
            if (!s.equals(section)) {
                rows.add(new Row(y, HEAD_H, s, null, null));
                y += HEAD_H;
                section = s;
            }
            rows.add(new Row(y, ROW_H, null, v, null));
            y += ROW_H;
        }
        // The ended sections are log lines below the living, not selectable rows.
        y = endedRows(y, "blocked", snap.blocked());
        // The return value is unused because the recent section is laid out last.
        endedRows(y, "recent", snap.recent());
    }

    private int endedRows(int y, String heading, java.util.List<RecentEnd> ended) {
        if (ended.isEmpty()) {
            return y;
        }
        // A 4-pixel gap separates an ended section from anything above it, but not when it is the
        // first thing in the list.
        if (!rows.isEmpty()) {
            y += 4;
        }
        rows.add(new Row(y, HEAD_H, heading, null, null));
        y += HEAD_H;
        for (var e : ended) {
            // Ended rows are 2 taller than condition rows to fit their second line. With no key,
            // they cannot be selected or clicked.
            rows.add(new Row(y, ROW_H + 2, null, null, e));
            y += ROW_H + 2;
        }
        return y;
    }

    /** Which list section a condition lives under, by its rank. */
    private static String sectionOf(ConditionView v) {
        // Rank 3 and any other rank fall to "states". Ranks 0 and 1 share the banes section.
        return switch (ConditionViews.rank(v)) {
            case 4 -> "class";
            case 5 -> "marks";
            case 0, 1 -> "banes";
            case 2 -> "boons";
            default -> "states";
        };
    }

    private int listHeight() {
        // The last row ends lowest, since rows are laid out top-down.
        return rows.isEmpty() ? 0 : rows.getLast().y() + rows.getLast().h();
    }

    private void drawList(GuiGraphicsExtractor g, ConditionViews.Snapshot snap, int mx, int my) {
        layoutRows(snap);
        // The list is re-laid out every frame, so the clamp keeps the scroll valid after rows
        // vanish. When the list fits, the upper bound is 0.
        listScroll = Math.clamp(listScroll, 0f, Math.max(0, listHeight() - LIST_H));
        if (rows.isEmpty()) {
            Ui.textCentered(g, font, Component.translatable("melnevex_core.condition.empty.list"),
                    LIST_X + LIST_W / 2, LIST_Y + 20, 0xFFA0937D, false);
            return;
        }
        g.enableScissor(LIST_X, LIST_Y, LIST_X + LIST_W, LIST_Y + LIST_H);
        for (Row row : rows) {
            int y = LIST_Y + row.y() - Math.round(listScroll);
            // Rows wholly outside the pane are skipped. The scissor still clips the rows that are
            // only partly visible.
            if (y + row.h() < LIST_Y || y > LIST_Y + LIST_H) {
                continue;
            }
            if (row.heading() != null) {
                // A quiet eyebrow with a rule running out to the row's edge.
                String label = Component.translatable("melnevex_core.condition.section." + row.heading())
                        .getString().toUpperCase(java.util.Locale.ROOT);
                int lw = Ui.eyebrow(g, font, label, LIST_X + 2, y + 3, 0xFFA0937D);
                Ui.rule(g, LIST_X + 6 + lw, y + 7, LIST_W - 10 - lw, 0xFF3A342C);
            } else if (row.nerve()) {
                drawNerveRow(g, y, mx, my);
            } else if (row.view() != null) {
                drawRow(g, row.view(), y, snap, mx, my);
            } else if (row.ended() != null) {
                drawEnded(g, row.ended(), y, snap);
            }
        }
        g.disableScissor();
        if (listHeight() > LIST_H) {
            // The thumb's length follows the visible share, but never drops below 12. For example,
            // 176 * 176 / 352 gives 88.
            int barH = Math.max(12, LIST_H * LIST_H / listHeight());
            // The thumb travels the track in proportion to scroll over max scroll. The divisor is
            // positive because this branch runs only when listHeight exceeds LIST_H.
            int barY = LIST_Y + Math.round((LIST_H - barH) * listScroll / (listHeight() - LIST_H));
            g.fill(LIST_X + LIST_W + 1, barY, LIST_X + LIST_W + 3, barY + barH, 0xFF5A5046);
        }
    }

    private void drawRow(GuiGraphicsExtractor g, ConditionView v, int y, ConditionViews.Snapshot snap,
                         int mx, int my) {
        boolean chosen = v.key().equals(selected);
        boolean hover = mx >= LIST_X && mx < LIST_X + LIST_W && my >= y && my < y + ROW_H
                && my >= LIST_Y && my < LIST_Y + LIST_H;
        if (chosen || hover) {
            Ui.chamfer(g, LIST_X, y, LIST_W, ROW_H - 1, 1,
                    chosen ? 0xFF3A342C : Ui.alpha(0xFF3A342C, 0.5f));
            if (chosen) {
                g.fill(LIST_X, y + 2, LIST_X + 2, y + ROW_H - 3, v.accent());
            }
        }
        // Plate + icon, name, school pips, stage, time.
        ConditionIcons.plate(g, LIST_X + 4, y + 1, 15, 15,
                v.polarity(), v.accent(), 1f, 1.0f);
        ConditionIcons.icon(g, v, LIST_X + 5, y + 2, 13, 1.0f);
        // School pips wear this condition's accent.
        v.school().ifPresent(id -> SchoolPips.draw(g, id,
                LIST_X + 14, y + 11, 6, v.accent(), 1.0f));
        String time = rowTime(v, snap);
        int timeW = font.width(time);
        // The cure mark's space is reserved only on rows that show it; the time stays
        // right-aligned in every state.
        boolean cure = v.carriesCure();
        // Name room is the row minus the icon column, the time, a 6 gap, 8 for the cure mark if
        // shown, and 4 per stage pip (at most 6) plus 2. With 3 stages and no cure, that is 148 -
        // timeW - 6 - 14.
        int nameRoom = (LIST_W - 26) - timeW - 6 - (cure ? 8 : 0)
                - (v.stages() > 1 ? 4 * Math.min(v.stages(), 6) + 2 : 0);
        int tx = LIST_X + 24;
        String full = v.name().getString();
        int px;
        // Only the chosen row scrolls an overlong name. Other rows, and all rows under reduced
        // motion, clip it.
        if (chosen && font.width(full) > nameRoom && !ConditionConfig.reducedMotion()) {
            Ui.ticker(g, font, full, tx, y + 5, nameRoom, 0xFFF1E6D0);
            px = tx + nameRoom + 3;
        } else {
            String name = Ui.clip(font, full, nameRoom);
            g.text(font, name, tx, y + 5, chosen ? 0xFFF1E6D0 : 0xFFCDBFA5, false);
            px = tx + font.width(name) + 3;
        }
        if (v.stages() > 1) {
            // At most 6 pips are drawn. Pips below stage() are lit, so stage 0 shows all pips
            // dark.
            for (int i = 0; i < Math.min(v.stages(), 6); i++) {
                g.fill(px + i * 4, y + 8, px + i * 4 + 3, y + 11, i < v.stage() ? v.accent() : 0xFF3A342C);
            }
        }
        if (cure) {
            // This sits in the 8 pixels reserved in nameRoom, just left of the right-aligned time.
            g.text(font, "+", LIST_X + LIST_W - 6 - timeW - 8, y + 5, 0xFFFFB319, false);
        }
        g.text(font, time, LIST_X + LIST_W - 4 - timeW, y + 5,
                v.polarity() == Polarity.BANE ? 0xFFF1E6D0 : 0xFFA0937D, false);
        if (hover && cure) {
            tip(LIST_X + LIST_W - 6 - timeW - 8, y, 8, ROW_H, mx, my, 0xFFFFB319,
                    Component.translatable("melnevex_core.condition.cure.carried.tip"));
        }
    }

    /** What the row's right-hand cell reads: a clock to when it ends, or the until-condition /
     * severity meter when it has no end to count to. Ambient beats both. */
    private String rowTime(ConditionView v, ConditionViews.Snapshot snap) {
        if (v.ambient()) {
            return ConditionStrip.timerText(v, snap);
        }
        // A negative endsAt marks a condition with no timed end. If it also has an until clause,
        // it shows severity or the until word instead of a clock.
        if (v.endsAt() < 0 && v.until().isPresent()) {
            return v.hasMeter()
                    ? Math.round(v.severity() * 100) + "%"
                    : Component.translatable("melnevex_core.condition.hud.until").getString();
        }
        return ConditionTime.clock(v.remaining(snap.now()), snap.tickRate());
    }

    /** One ended condition in the list's Blocked/Recent sections. */
    private void drawEnded(GuiGraphicsExtractor g, RecentEnd e,
                           int y, ConditionViews.Snapshot snap) {
        // Two lines: name and how long ago, then what ended it.
        var name = ConditionViews.endedName(e);
        String ago = ConditionTime.ago(snap.now() - e.at(), snap.tickRate()).getString();
        int agoW = font.width(ago);
        g.text(font, Ui.clip(font, name.getString(), LIST_W - 14 - agoW), LIST_X + 6, y + 1, 0xFFA0937D, false);
        g.text(font, ago, LIST_X + LIST_W - 4 - agoW, y + 1, 0xFFA0937D, false);
        // A blocked entry names its blocker, or the reason if none is recorded. A cured entry says
        // "cured by" only when a curer is present.
        var how = e.blocked()
                ? e.by().orElse(Component.translatable(e.reason().langKey()))
                : e.by().isPresent()
                        ? Component.translatable("melnevex_core.condition.ended.cured_by", e.by().get())
                        : Component.translatable(e.reason().langKey());
        int color = e.blocked() ? Ui.alpha(0xFF9BE34A, 0.85f) : Ui.alpha(0xFFA0937D, 0.8f);
        // The cause has its own line, so it may use nearly the full row width.
        g.text(font, Ui.clip(font, how.getString(), LIST_W - 12), LIST_X + 10, y + 10, color, false);
    }

    /** Should Nerve's own row be showing? A missing minecraft or player reads as no. */
    private boolean nerveShown() {
        return minecraft != null && minecraft.player != null
                && NerveMeter.enabled(minecraft.player);
    }

    /**
     * The Nerve list row: always first, selectable like a condition row.
     */
    private void drawNerveRow(GuiGraphicsExtractor g, int y, int mx, int my) {
        var player = minecraft.player;
        // Nerve rows are laid out only while a player exists. This guard covers the player leaving
        // between layout and draw.
        if (player == null) {
            return;
        }
        boolean chosen = NERVE_KEY.equals(selected);
        boolean hover = mx >= LIST_X && mx < LIST_X + LIST_W && my >= y && my < y + NERVE_H
                && my >= LIST_Y && my < LIST_Y + LIST_H;
        if (chosen || hover) {
            Ui.chamfer(g, LIST_X, y, LIST_W, NERVE_H - 1, 1,
                    chosen ? 0xFF3A342C : Ui.alpha(0xFF3A342C, 0.5f));
            if (chosen) {
                g.fill(LIST_X, y + 2, LIST_X + 2, y + NERVE_H - 3, 0xFF5ED0B4);
            }
        }
        var s = Nerve.state(player);
        var band = Nerve.band(player);
        // Top line: the name, the bar, the points and the band badge; below it, the band's name
        // and the rate.
        String name = net.minecraft.network.chat.Component
                .translatable("nerve.melnevex_core.name").getString().toUpperCase(java.util.Locale.ROOT);
        Ui.eyebrow(g, font, name, LIST_X + 4, y + 3, 0xFFA0937D, 36);
        NerveMeter.bar(g, LIST_X + 42, y + 3, 84, 7,
                nerveRow, Nerve.get(player), Nerve.max(player), true);
        g.text(font, String.valueOf(Nerve.points(player)),
                LIST_X + 131, y + 2, 0xFFF1E6D0, false);
        NerveMeter.badge(g, LIST_X + 159, y + 1, band, ConditionConfig.reducedMotion());
        g.text(font, net.minecraft.network.chat.Component.translatable(band.langKey()), LIST_X + 42, y + 13, 0xFFCDBFA5, false);
        Ui.textRight(g, font,
                NerveMeter.rate(s.rate()), LIST_X + LIST_W - 4, y + 13,
                NerveMeter.rateColor(s.rate()), false);
    }

    /**
     * The detail pane for Nerve: the same card grammar as any condition — header, then the
     * scrolling section list.
     */
    private void drawNerveDetail(GuiGraphicsExtractor g, ConditionViews.Snapshot snap, int mx, int my) {
        var player = minecraft.player;
        if (player == null) {
            drawEmpty(g);
            return;
        }
        var band = Nerve.band(player);
        Ui.chamfer(g, DX, DY, 22, 22, 1,
                Ui.mix(0xFF0E0C0A, 0xFF5ED0B4, 0.55f));
        g.fill(DX + 1, DY + 1, DX + 21, DY + 21, 0xFF231F1B);
        NerveEye.draw(g, DX + 6, DY + 8, 1, band, 0xFF231F1B,
                ConditionConfig.reducedMotion());

        String right = NerveMeter.valueAndBand(
                Nerve.points(player), band).getString();
        int rightW = font.width(right);
        String name = net.minecraft.network.chat.Component
                .translatable("nerve.melnevex_core.name").getString().toUpperCase(java.util.Locale.ROOT);
        line(g, name, DX + 28, DY + 3, DW - 34 - rightW, 0xFFF1E6D0);
        g.text(font, right, DX + DW - rightW, DY + 3, 0xFF5ED0B4, false);
        String what = net.minecraft.network.chat.Component
                .translatable("nerve.melnevex_core.desc").getString();
        g.text(font, Ui.clip(font, what, DW - 30),
                DX + 28, DY + 13, 0xFFCDBFA5, false);

        scrolled(g, nerveLines(player, snap), mx, my);
    }

    /** The Nerve detail lines: the meter, then its sections. */
    private java.util.List<Line> nerveLines(net.minecraft.world.entity.player.Player player,
                                            ConditionViews.Snapshot snap) {
        var out = new java.util.ArrayList<Line>();
        var s = Nerve.state(player);
        var band = Nerve.band(player);
        float value = Nerve.get(player);
        float max = Nerve.max(player);
        int points = Nerve.points(player);

        // The level, as a settling bar with a numeric readout.
        out.add(new Line() {
            @Override
            public int height() {
                return 16;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                NerveMeter.bar(g, DX, y + 3, DW - 2, 7,
                        nerveDetail, value, max, true);
                UiBar.label(g, font, net.minecraft.network.chat.Component
                                .translatable("nerve.melnevex_core.of", points, 100),
                        DX + (DW - 2) / 2, y + 2, 0xFFF1E6D0);
            }
        });

        section(out, "does");
        wrapped(out, net.minecraft.network.chat.Component.translatable(band.langKey() + ".does"),
                0xFFF1E6D0, 0);
        // While footing holds, say how long it has left.
        if (Nerve.footing(player)) {
            long left = Conditions
                    .get(player, NerveKinds.FOUND_FOOTING)
                    .map(c -> c.remaining(snap.now())).orElse(0L);
            wrapped(out, net.minecraft.network.chat.Component.translatable(
                    "nerve.melnevex_core.detail.footing",
                    ConditionTime.clock(left, snap.tickRate())), 0xFF9BE34A, 0);
        }

        section(out, "now");
        if (s.sources().isEmpty()) {
            wrapped(out, net.minecraft.network.chat.Component
                    .translatable("nerve.melnevex_core.detail.nothing"), 0xFFA0937D, 0);
        }
        for (var src : s.sources()) {
            out.add(sourceLine(src));
        }
        wrapped(out, forecast(value, max, s.rate(), band), 0xFFCDBFA5, 0);

        if (!s.recent().isEmpty()) {
            section(out, "changes");
            for (var c : s.recent()) {
                out.add(changeLine(c, snap));
                if (c.resisted() != 0) {
                    wrapped(out, net.minecraft.network.chat.Component.translatable(
                            c.resisted() > 0
                                    ? "nerve.melnevex_core.detail.softened"
                                    : "nerve.melnevex_core.detail.worsened",
                            Math.abs(c.resisted())),
                            c.resisted() > 0 ? Ui.alpha(0xFF9BE34A, 0.85f) : 0xFFFF6B2C, 8);
                }
            }
        }

        // Mind resistance, as a percentage and as its whole value.
        section(out, "resist");
        double mind = Resistances.value(player,
                ResistKind.MIND);
        // Sign picks the wording: positive is resist, negative is weakness with the number shown
        // unsigned, and zero is none.
        int pct = ResistMath.percent(mind);
        var resist = pct > 0
                ? net.minecraft.network.chat.Component.translatable(
                "nerve.melnevex_core.detail.resist", pct, ConditionResist.whole(mind))
                : pct < 0
                ? net.minecraft.network.chat.Component.translatable(
                "nerve.melnevex_core.detail.resist_weak", -pct, ConditionResist.whole(mind))
                : net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.resist_none");
        wrapped(out, resist, pct > 0 ? 0xFF9BE34A : pct < 0 ? 0xFFFF6B2C : 0xFFCDBFA5, 0);

        section(out, "helps");
        wrapped(out, net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.helps"),
                0xFFF1E6D0, 0);

        section(out, "bands");
        for (var b : NerveBand.VALUES) {
            out.add(bandLine(b, b == band));
        }

        // Raw figures show only while Shift is held; otherwise a faint hint says so.
        if (minecraft.hasShiftDown()) {
            section(out, "advanced");
            wrapped(out, net.minecraft.network.chat.Component.literal(
                    String.format(java.util.Locale.ROOT, "%.3f / %.1f · %+.3f/min", value, max, s.rate())),
                    0xFFA0937D, 0);
            for (var src : s.sources()) {
                wrapped(out, net.minecraft.network.chat.Component.literal(src.id() + " " + src.kind()),
                        0xFFA0937D, 0);
            }
        } else {
            out.add(spacer(4));
            wrapped(out, net.minecraft.network.chat.Component.translatable(
                    "melnevex_core.condition.shift"), Ui.alpha(0xFFA0937D, 0.7f), 0);
        }
        return out;
    }

    private Line sourceLine(NerveSource src) {
        return new Line() {
            @Override
            public int height() {
                return 10;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                boolean paused = src.kind() == NerveSource.Kind.PASSIVE
                        && java.lang.Math.round(src.perMinute() * 10) == 0;
                net.minecraft.network.chat.Component rate = paused
                        ? net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.paused")
                        : NerveMeter.rate(src.perMinute());
                leader(g, y, src.label().getString(), paused ? 0xFFA0937D : 0xFFF1E6D0,
                        rate.getString(),
                        paused ? 0xFFA0937D : NerveMeter.rateColor(src.perMinute()));
            }
        };
    }

    private Line changeLine(NerveChange c, ConditionViews.Snapshot snap) {
        return new Line() {
            @Override
            public int height() {
                return 10;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                String amount = String.format(java.util.Locale.ROOT,
                        java.lang.Math.abs(c.amount()) < 0.95f ? "%+.1f" : "%+.0f", c.amount())
                        .replace('-', '\u2212');
                // A change stamped after now has no honest age: leave the time off.
                String ago = snap.now() >= c.when()
                        ? ConditionTime.ago(snap.now() - c.when(), snap.tickRate()).getString() : "";
                String right = ago.isEmpty() ? amount : amount + " \u00b7 " + ago;
                leader(g, y, c.label().getString(), 0xFFF1E6D0, right, c.amount() < 0
                        ? 0xFFFF6B2C : 0xFF9BE34A);
            }
        };
    }

    private Line bandLine(NerveBand b, boolean current) {
        return new Line() {
            @Override
            public int height() {
                return 10;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                // Ranges read top-down (to–from), and a one-point band shows a single number.
                String range = b.from() == b.to()
                        ? String.valueOf(b.to()) : b.to() + "\u2013" + b.from();
                int color = current ? 0xFF5ED0B4 : 0xFFA0937D;
                leader(g, y, net.minecraft.network.chat.Component.translatable(b.langKey()).getString(),
                        color, range, color);
            }
        };
    }

    /** A label, a quiet dotted leader, and a value held to the right edge. */
    private void leader(GuiGraphicsExtractor g, int y, String left, int leftColor,
                        String right, int rightColor) {
        int rw = font.width(right);
        // 16 is left for the leader gap so the label can never meet the right-hand value.
        String shown = Ui.clip(font, left, DW - rw - 16);
        int tw = font.width(shown);
        g.text(font, shown, DX, y, leftColor, false);
        // Dots every 3 pixels fill the gap between the clipped label and the right value, stopping
        // 4 short of the value.
        for (int x = DX + tw + 3; x < DX + DW - rw - 4; x += 3) {
            g.fill(x, y + 6, x + 1, y + 7, 0xFF5A5046);
        }
        g.text(font, right, DX + DW - rw, y, rightColor, false);
    }

    /**
     * The sentence for the rate: holding, full, or how long until the next band is reached.
     */
    static net.minecraft.network.chat.Component forecast(float value, float max, float perMinute,
                                                         NerveBand band) {
        // The rate and the level are both scaled to 0..100 of max, and max is floored at 1 so a
        // zero or negative max never divides by zero.
        float pct = perMinute * 100f / java.lang.Math.max(1f, max);
        float p = java.lang.Math.clamp(value / java.lang.Math.max(1f, max), 0f, 1f) * 100f;
        // Overwhelmed runs its own course, so it gets its own sentence.
        if (band == NerveBand.OVERWHELMED) {
            return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.episode");
        }
        // A rate below 0.05 points a minute counts as still, so tiny drift does not print an
        // endless forecast.
        if (java.lang.Math.abs(pct) < 0.05f) {
            return net.minecraft.network.chat.Component.translatable(p >= 99.999f
                    ? "nerve.melnevex_core.detail.full"
                    : "nerve.melnevex_core.detail.holding");
        }
        if (pct < 0) {
            // The guard above returns early for OVERWHELMED, so indexing ordinal + 1 relies on
            // OVERWHELMED being the last value in VALUES.
            var next = NerveBand.VALUES[band.ordinal() + 1];
            // Falling heads toward the next higher ordinal, so the target is that band's top,
            // to(). With p = 70, next.to() = 50 and pct = -4, this gives (70 - 50) / 4 = 5
            // minutes.
            float minutes = (p - next.to()) / -pct;
            return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.falling",
                    net.minecraft.network.chat.Component.translatable(next.langKey()),
                    minutes(minutes));
        }
        if (band == NerveBand.STEADY) {
            if (p >= 99.999f) {
                return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.full");
            }
            return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.filling",
                    minutes((100f - p) / pct));
        }
        // STEADY returns above, so ordinal - 1 relies on STEADY being the first value in VALUES.
        var next = NerveBand.VALUES[band.ordinal() - 1];
        // Measure toward just past the next band's edge, never below zero minutes.
        float minutes = (next.from() - 1 - p + 0.01f) / pct;
        return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.rising",
                net.minecraft.network.chat.Component.translatable(next.langKey()),
                minutes(java.lang.Math.max(0f, minutes)));
    }

    private static net.minecraft.network.chat.Component minutes(float minutes) {
        if (minutes < 1f) {
            return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.under_minute");
        }
        // From 120 minutes on, the forecast switches to whole hours, so 150 minutes reads as 3
        // hours.
        if (minutes >= 120f) {
            return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.hours",
                    java.lang.Math.round(minutes / 60f));
        }
        return net.minecraft.network.chat.Component.translatable("nerve.melnevex_core.detail.minutes",
                java.lang.Math.round(minutes));
    }

    private void drawDetail(GuiGraphicsExtractor g, ConditionView v, ConditionViews.Snapshot snap, int mx, int my) {
        // Header: plate + icon + name; kind on the right; magnitude under.
        ConditionIcons.plate(g, DX, DY, 22, 22, v.polarity(), v.accent(), 1f, 1.0f);
        ConditionIcons.icon(g, v, DX + 2, DY + 2, 18, 1.0f);
        String kind = Component.translatable(v.polarity().langKey()).getString()
                + " · " + Component.translatable(v.family().langKey()).getString();
        int pipW = v.school().isPresent() ? 10 : 0;
        int kindW = font.width(kind) + pipW;
        line(g, v.name().getString().toUpperCase(java.util.Locale.ROOT), DX + 28, DY + 3, DW - 34 - kindW, 0xFFF1E6D0);
        g.text(font, kind, DX + DW - kindW, DY + 3, v.accent(), false);
        // School pips wear this condition's accent, with a tooltip naming the school.
        if (v.school().isPresent()) {
            // The pip takes the 10 reserved in kindW at the far right.
            int px = DX + DW - 7;
            SchoolPips.draw(g, v.school().get(), px, DY + 3, 7,
                    v.accent(), 1.0f);
            tip(px, DY + 2, 8, 9, mx, my, v.accent(), SchoolPips.name(v.school().get()));
        }
        String magnitude = v.magnitude().map(Component::getString).orElse("");
        // A magnitude line is shown only when present and not blank.
        if (!magnitude.isEmpty()) {
            g.text(font, Ui.clip(font, magnitude, DW - 30), DX + 28, DY + 13, 0xFFCDBFA5, false);
        }
        scrolled(g, detailLines(v, snap), mx, my);
    }

    /** The shared scrolling pane for a detail card: clip to the pane, offset by the wheel, and
     *  draw the thumb only when there is overflow. */
    private void scrolled(GuiGraphicsExtractor g, java.util.List<Line> lines, int mx, int my) {
        int top = DY + 28;
        int bottom = DY + DH;
        int total = lines.stream().mapToInt(Line::height).sum();
        // Detail content is rebuilt every frame, so the scroll is clamped to the current total
        // less the visible height (DH - 28 = 148).
        detailScroll = Math.clamp(detailScroll, 0f, Math.max(0, total - (bottom - top)));
        // The scissor is 2 wider than the pane so bars drawn at DW - 2 and the leader values are
        // not cut at the edge.
        g.enableScissor(DX, top, DX + DW + 2, bottom);
        int y = top - Math.round(detailScroll);
        for (var line : lines) {
            // Lines partly in view are drawn and the scissor trims them. Fully hidden lines are
            // skipped.
            if (y + line.height() >= top && y <= bottom) {
                line.draw(g, y, mx, my);
            }
            y += line.height();
        }
        g.disableScissor();
        if (total > bottom - top) {
            int barH = Math.max(12, (bottom - top) * (bottom - top) / total);
            int barY = top + Math.round((bottom - top - barH) * detailScroll / (total - (bottom - top)));
            g.fill(DX + DW + 3, barY, DX + DW + 5, barY + barH, 0xFF5A5046);
        }
    }

    /** Every line of the detail pane, first to last: description, does, resist, stage and its
     * Next, ends, underneath, origin, cures, contagious, advanced. Wrapping follows the pane
     * width. */
    private java.util.List<Line> detailLines(ConditionView v, ConditionViews.Snapshot snap) {
        var out = new java.util.ArrayList<Line>();
        v.desc().ifPresent(d -> wrapped(out, d, 0xFFCDBFA5, 0));
        if (ConditionKinds.get(v.id())
                .map(ConditionKind::secret).orElse(false)) {
            wrapped(out, Component.translatable("melnevex_core.condition.secret"), 0xFFFFB319, 0);
        }
        if (!v.does().isEmpty()) {
            section(out, "does");
            for (var c : v.does()) {
                wrapped(out, c, 0xFFF1E6D0, 0);
            }
        }
        v.resist().ifPresent(r -> {
            section(out, "resist");
            wrapped(out, resistLine(r), 0xFFF1E6D0, 0);
        });
        if (v.stages() > 1 || v.hasMeter()) {
            section(out, "stage");
            if (v.stages() > 1) {
                // Stage 0 is before the first threshold: the condition is building, not "0/N".
                var initial = v.stage() <= 0
                        ? Component.translatable("melnevex_core.condition.building")
                        : Component.translatable("melnevex_core.condition.stage_of",
                        v.stage(), v.stages());
                wrapped(out, initial, 0xFFF1E6D0, 0);
            }
            if (v.hasMeter()) {
                wrapped(out, Component.translatable("melnevex_core.condition.meter",
                                java.lang.Math.round(v.severity() * 100)),
                        0xFFCDBFA5, 0);
            }
            v.next().ifPresent(n -> wrapped(out, n, 0xFFCDBFA5, 0));
        }
        section(out, "ends");
        endsLines(out, v, snap);
        if (!v.underneath().isEmpty()) {
            for (var e : v.underneath()) {
                // -1 marks an infinite effect, the same sentinel convention as endsAt. Finite time
                // left never goes below zero.
                long left = e.infinite() ? -1 : java.lang.Math.max(0L, e.endsAt() - snap.now());
                var name = ConditionViews.effectName(new net.minecraft.world.effect.MobEffectInstance(
                        v.effect().orElseThrow(), 1, e.amplifier())).copy();
                wrapped(out, Component.translatable("melnevex_core.condition.underneath",
                                name, ConditionTime.clock(left, snap.tickRate()), who(e.origin())),
                        0xFFCDBFA5, 0);
            }
        }
        section(out, "from");
        wrapped(out, who(v.origin()),
                v.origin().known() ? 0xFFF1E6D0 : 0xFFA0937D, 0);
        // How, where and when, on its own line under who.
        var how = howWhereWhen(v.origin(), snap, v.ambient());
        if (!how.getString().isEmpty()) {
            wrapped(out, how, 0xFFCDBFA5, 0);
        }
        if (!v.cures().isEmpty()) {
            section(out, "cure");
            for (var cure : v.cures()) {
                out.add(cureLine(cure));
            }
        }
        if (v.contagious()) {
            section(out, "spreads");
            wrapped(out, Component.translatable("melnevex_core.condition.contagious"),
                    0xFFFF6B2C, 0);
        }
        if (minecraft.hasShiftDown()) {
            section(out, "advanced");
            for (var c : v.advanced()) {
                wrapped(out, c, 0xFFA0937D, 0);
            }
        } else {
            out.add(spacer(4));
            wrapped(out, Component.translatable("melnevex_core.condition.shift"),
                    Ui.alpha(0xFFA0937D, 0.7f), 0);
        }
        return out;
    }

    /** The Resist line: the verdict in its outcome's colour, then any immunity. */
    static net.minecraft.network.chat.Component resistLine(
            ConditionResist.Line r) {
        int color = switch (r.outcome()) {
            case RESISTED -> 0xFF9BE34A;
            case IMMUNE -> 0xFFFFB319;
            case WORSENED -> 0xFFFF6B2C;
            case NONE -> 0xFFCDBFA5;
        };
        var line = net.minecraft.network.chat.Component.empty().append(r.verdict().copy().withColor(color));
        r.immunity().ifPresent(imm -> line.append(net.minecraft.network.chat.Component.literal(" · ").withColor(0xFFA0937D))
                .append(imm.copy().withColor(0xFFCDBFA5)));
        return line;
    }

    /** The Ends section: ambient and open-ended conditions get a sentence, timed ones a bar with
     * the time left beside it. */
    private void endsLines(java.util.List<Line> out, ConditionView v, ConditionViews.Snapshot snap) {
        long left = v.remaining(snap.now());
        if (v.ambient()) {
            // Ambient conditions end when their source does, so name the source.
            var key = v.origin().type() == Origin.Type.WORN
                    ? "melnevex_core.condition.ends.worn"
                    : v.origin().type() == Origin.Type.BLOCK
                            ? "melnevex_core.condition.ends.near"
                            : "melnevex_core.condition.ends.renewed";
            wrapped(out, Component.translatable(key, who(v.origin())), 0xFFF1E6D0, 0);
        } else if (v.endsAt() < 0) {
            wrapped(out, v.until()
                            .map(u -> Component.translatable("melnevex_core.condition.ends.until", u))
                            .orElse(Component.translatable("melnevex_core.condition.ends.never")),
                    0xFFF1E6D0, 0);
        } else {
            wrapped(out, Component.translatable("melnevex_core.condition.ends.timer"),
                    0xFFCDBFA5, 0);
            // total is taken as at least left, so the fraction never exceeds 1 even if the
            // recorded total is short.
            long total = java.lang.Math.max(left, v.total());
            // A zero or negative total draws an empty bar rather than dividing by zero.
            float fraction = total <= 0 ? 0 : (float) left / total;
            out.add(new Line() {
                @Override
                public int height() {
                    return 16;
                }

                @Override
                public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                    // Each draw of this line feeds the shared timer its target, so the bar settles
                    // toward it across frames.
                    timer.update(fraction);
                    UiBar.draw(g, DX, y + 3, DW - 2, 7, timer,
                            1f, v.accent(), false, 0f, false, 0f, 0);
                    // "x of y" only appears when a real total was recorded. Otherwise only the
                    // time left is shown.
                    String label = total > 0 && v.total() > 0
                            ? Component.translatable("melnevex_core.condition.left_of",
                            ConditionTime.clock(left, snap.tickRate()),
                            ConditionTime.clock(total, snap.tickRate())).getString()
                            : Component.translatable("melnevex_core.condition.left",
                            ConditionTime.clock(left, snap.tickRate())).getString();
                    UiBar.label(g, font, Component.literal(label),
                            DX + (DW - 2) / 2, y + 2, 0xFFF1E6D0);
                }
            });
        }
    }

    /** Who or what caused a condition, phrased by origin type. */
    static Component who(Origin o) {
        // The explicit name wins, then a looked-up name for what, else an empty component.
        var name = o.name().orElseGet(() -> o.what().map(ConditionsScreen::nameOf).orElse(Component.empty()));
        return switch (o.type()) {
            case UNKNOWN -> Component.translatable("melnevex_core.condition.from.unknown");
            case SELF -> Component.translatable("melnevex_core.condition.from.self");
            case COMMAND -> Component.translatable("melnevex_core.condition.from.command");
            case SPELL -> o.detail().isPresent()
                    ? Component.translatable("melnevex_core.condition.from.spell_by", name, o.detail().get())
                    : Component.translatable("melnevex_core.condition.from.spell", name);
            case ABILITY -> Component.translatable("melnevex_core.condition.from.ability", name);
            case WORN -> Component.translatable("melnevex_core.condition.from.worn", name);
            case ENVIRONMENT -> o.detail().orElse(name);
            case ENTITY -> {
                // Level and detail after the name when present.
                var line = name.copy();
                if (o.level() > 0) {
                    line.append(Component.translatable("melnevex_core.condition.from.level", o.level()));
                }
                if (o.detail().isPresent()) {
                    line.append(" ").append(o.detail().get());
                }
                yield line;
            }
            default -> name;
        };
    }

    /** A display name for an origin id: an entity type, then a block, else the raw id. */
    private static Component nameOf(Identifier id) {
        // Entity types are tried before blocks, so an id present in both registries reads as the
        // entity.
        var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id);
        if (type.isPresent()) {
            return type.get().getDescription();
        }
        var block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isPresent()) {
            return block.get().getName();
        }
        return Component.literal(id.toString());
    }

    /** The origin's end clause: via, where, when, joined by dots. For a condition that still
     * holds (ambient), the time is labelled "since". */
    private Component howWhereWhen(Origin o, ConditionViews.Snapshot snap,
                                   boolean since) {
        var parts = new ArrayList<Component>();
        o.via().ifPresent(via -> parts.add(Component.translatable("melnevex_core.condition.from.via", nameOf(via))));
        o.where().ifPresent(where -> parts.add(where(where)));
        // A time is shown only for a known origin with a positive stamp that is not in the future,
        // so clock skew never prints a negative age.
        if (o.known() && o.when() > 0 && snap.now() >= o.when()) {
            var ago = ConditionTime.ago(snap.now() - o.when(), snap.tickRate());
            parts.add(since ? Component.translatable("melnevex_core.condition.from.since", ago) : ago);
        }
        var out = net.minecraft.network.chat.Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(" · ");
            }
            out.append(parts.get(i));
        }
        return out;
    }

    /** "where" — coordinates in the current dimension, coordinates plus its name otherwise. */
    private Component where(net.minecraft.core.GlobalPos where) {
        var p = where.pos();
        // A missing level counts as elsewhere, so the dimension name is included.
        boolean here = minecraft.level != null && minecraft.level.dimension().equals(where.dimension());
        if (here) {
            return Component.translatable("melnevex_core.condition.from.at", p.getX(), p.getY(), p.getZ());
        }
        // The dimension's name comes from the lang file when it has one, else from the id's path.
        var dim = where.dimension().identifier();
        String key = "melnevex_core.condition.dimension." + dim.getNamespace() + "." + dim.getPath();
        Component dimName = net.minecraft.locale.Language.getInstance().has(key)
                ? Component.translatable(key)
                : Component.literal(dim.getPath().replace('_', ' '));
        return Component.translatable("melnevex_core.condition.from.at_in",
                p.getX(), p.getY(), p.getZ(), dimName);
    }

    /** One cure line: the cure (and how many you carry), a dotted leader, and what it does at
     * the right edge. */
    private Line cureLine(ConditionView.Cure cure) {
        return new Line() {
            @Override
            public int height() {
                return 10;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                // A carried cure is drawn in a warm colour.
                String right = Component.translatable(cure.endsAll()
                        ? "melnevex_core.condition.cure.ends_all_short"
                        : cure.eases()
                                ? "melnevex_core.condition.cure.eases"
                                : "melnevex_core.condition.cure.ends").getString();
                String text = cure.text().getString();
                // Carried count is appended before clipping, so a long cure name may lose its
                // count first.
                if (cure.carried() > 0) {
                    text = text + " " + Component.translatable(
                            "melnevex_core.condition.cure.have", cure.carried()).getString();
                }
                int rw = font.width(right);
                String shown = Ui.clip(font, text, DW - rw - 16);
                int tw = font.width(shown);
                g.text(font, shown, DX, y,
                        cure.carried() > 0 ? 0xFFFFE0A0 : 0xFFF1E6D0, false);
                for (int x = DX + tw + 3; x < DX + DW - rw - 4; x += 3) {
                    g.fill(x, y + 6, x + 1, y + 7, 0xFF5A5046);
                }
                g.text(font, right, DX + DW - rw, y, 0xFFA0937D, false);
            }
        };
    }

    /** A section heading: a quiet caps line with a hairline beside it. The key names the part. */
    private void section(java.util.List<Line> out, String name) {
        out.add(new Line() {
            @Override
            public int height() {
                return 14;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                String label = Component.translatable("melnevex_core.condition.part." + name)
                        .getString().toUpperCase(java.util.Locale.ROOT);
                int lw = Ui.eyebrow(g, font, label, DX, y + 4, 0xFFA0937D);
                Ui.rule(g, DX + lw + 4, y + 8, DW - lw - 4, 0xFF3A342C);
            }
        });
    }

    /** Wrapped text, one line per wrapped row. */
    private void wrapped(java.util.List<Line> out, Component text, int color, int indent) {
        // Each wrapped row becomes its own 10-pixel Line, so scrolling works per visual line. The
        // indent narrows the wrap width by the same amount.
        for (var seq : font.split(text, DW - indent)) {
            out.add(new Line() {
                @Override
                public int height() {
                    return 10;
                }

                @Override
                public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
                    g.text(font, seq, DX + indent, y, color, false);
                }
            });
        }
    }

    private static Line spacer(int h) {
        return new Line() {
            @Override
            public int height() {
                return h;
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int y, int mx, int my) {
            }
        };
    }

    /** Narrates the selection once each time it changes: name, time and source, or for Nerve
     * its points, band and rate. */
    private void narrate(@Nullable ConditionView v, ConditionViews.Snapshot snap) {
        // The empty string stands for "nothing selected", so losing the selection is itself a
        // change and is narrated once.
        String key = NERVE_KEY.equals(selected) ? NERVE_KEY : v == null ? "" : v.key();
        if (key.equals(narrated)) {
            return;
        }
        // This is recorded before the narrator check, so turning the narrator on later does not
        // replay the current selection.
        narrated = key;
        if (!minecraft.getNarrator().isActive()) {
            return;
        }
        if (NERVE_KEY.equals(key) && minecraft.player != null) {
            var s = Nerve.state(minecraft.player);
            minecraft.getNarrator().saySystemNow(net.minecraft.network.chat.Component.translatable(
                    "nerve.melnevex_core.narrate",
                    Nerve.points(minecraft.player),
                    net.minecraft.network.chat.Component.translatable(
                            Nerve.band(minecraft.player).langKey()),
                    NerveMeter.rate(s.rate())));
            return;
        }
        if (v == null) {
            return;
        }
        // With a resist reading, the narration adds its verdict.
        var line = v.resist().isPresent()
                ? Component.translatable("melnevex_core.condition.narrate_resist",
                v.name(), rowTime(v, snap), who(v.origin()), v.resist().get().verdict())
                : Component.translatable("melnevex_core.condition.narrate",
                v.name(), rowTime(v, snap), who(v.origin()));
        minecraft.getNarrator().saySystemNow(line);
    }

    // ---- input -----------------------------------------------------------

    /** The selectable keys in list order, Nerve first. */
    private List<String> order() {
        var keys = new ArrayList<String>();
        for (var r : rows) {
            if (r.key() != null) {
                keys.add(r.key());
            }
        }
        return keys;
    }

    private void move(int by) {
        var list = order();
        if (list.isEmpty()) {
            return;
        }
        // If the selection is not in the list (stale or null), movement starts from the first key.
        int at = 0;
        // Keys are unique per row, so the last match is the only match.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(selected)) {
                at = i;
            }
        }
        choose(list.get(Math.clamp(at + by, 0, list.size() - 1)));
    }

    /** Selects a row and scrolls the list so it is visible. */
    private void choose(String key) {
        // Re-choosing the current key keeps its detail scroll. Only a real change resets the
        // scroll and the timer bar.
        if (!key.equals(selected)) {
            selected = key;
            detailScroll = 0;
            // -1 makes the timer bar settle from empty again, not slide over from the old
            // selection's fill.
            timer.shown = -1f; // a new left-time fill settles
        }
        for (var r : rows) {
            if (key.equals(r.key())) {
                // Scrolling only as far as needed brings the row into view, whether it sits above
                // or below the visible window.
                if (r.y() < listScroll) {
                    listScroll = r.y();
                }
                if (r.y() + r.h() > listScroll + LIST_H) {
                    listScroll = r.y() + r.h() - LIST_H;
                }
            }
        }
    }

    @Override
    protected boolean clickedDesign(double x, double y, int button) {
        // Only the left button (0) selects a row, and only inside the list pane. A click on a
        // header or an ended row matches no key and falls through to false.
        if (button != 0 || x < LIST_X || x >= LIST_X + LIST_W || y < LIST_Y || y >= LIST_Y + LIST_H) {
            return false;
        }
        // This converts the screen y to pane space, matching Row.y(), by undoing the list's scroll
        // offset.
        double at = y - LIST_Y + listScroll;
        for (var r : rows) {
            if (r.key() != null && at >= r.y() && at < r.y() + r.h()) {
                choose(r.key());
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean scrolledDesign(double x, double y, double amount) {
        if (x >= LIST_X && x < LIST_X + LIST_W && y >= LIST_Y && y < LIST_Y + LIST_H) {
            if (listHeight() > LIST_H) {
                // One wheel notch scrolls one condition row. drawList clamps the value on the next
                // frame, so overshooting here does no harm.
                listScroll -= (float) amount * ROW_H;
            } else {
                // If the list already fits there is nothing to scroll, so the wheel steps the
                // selection instead. A positive amount (wheel up) moves up by one row.
                move(amount > 0 ? -1 : 1);
            }
            return true;
        }
        // The hit area reaches 6 past the pane, so the wheel also works over the scrollbar thumb
        // drawn at DX + DW + 3.
        if (x >= DX && x < DX + DW + 6 && y >= DY && y < DY + DH) {
            detailScroll -= (float) amount * 10;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens the screen also closes it, checked before the navigation keys so a
        // bound W or S still closes.
        if (ConditionsClient.KEY.matches(event)) {
            minecraft.gui.setScreen(null);
            return true;
        }
        // These are GLFW key codes, mapped as noted. Anything else goes to the base screen.
        return switch (event.key()) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> { // Up, W
                move(-1);
                yield true;
            }
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> { // Down, S
                move(1);
                yield true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> { // Page Up
                move(-6);
                yield true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { // Page Down
                move(6);
                yield true;
            }
            case GLFW.GLFW_KEY_HOME -> { // Home
                // Half of Integer.MAX_VALUE, not the full value, so at + by cannot overflow inside
                // move; the clamp then lands on the first or last key.
                move(-Integer.MAX_VALUE / 2);
                yield true;
            }
            case GLFW.GLFW_KEY_END -> { // End
                // Same halving as Home: at + MAX_VALUE / 2 stays in int range for any list index,
                // and the clamp picks the last key.
                move(Integer.MAX_VALUE / 2);
                yield true;
            }
            default -> super.keyPressed(event);
        };
    }

    /** The selected row's key, if any. */
    Optional<String> selectedKey() {
        return Optional.ofNullable(selected);
    }
}
