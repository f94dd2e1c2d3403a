/*
 * Lets the player pick a specialisation by holding a button, and sends that choice to the server.
 * Each frame body() takes one View snapshot of the player and draws, in order, the list of plates,
 * an eye beside the suggested plate, a card for the selected trade, the call button and the stamp
 * overlay. The input handlers only set selected, holdingMouse and holdingKey; button() reads them
 * every frame to grow or drain hold. When hold reaches 1, confirm() sets stamped, which blocks
 * further input and commits. stamp() then runs on real time and closes the screen once it
 * finishes.
 */
package com.melnevex.adventure.client.spec;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiEye;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.client.ui.UiScaledScreen;
import com.melnevex.core.client.ui.UiTrail;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Calling: the specialisation screen, open from adventure level 10.
 *
 * <p>The trades are listed as plates on the left, the selected one is shown on the card to the
 * right, and the call button below it commits the choice once held long enough
 * ({@link #HOLD_SECONDS}). On commit the trade's name is stamped over the card and the screen
 * closes after {@link #STAMP_SECONDS}.</p>
 */
public final class CallingScreen extends UiScaledScreen {

    /**
     * W and H are the design size handed to the scaled base screen, and all geometry below is in
     * those units. Holding fills the button over HOLD_SECONDS of frame time, since hold grows by
     * dt / 1.2 each frame.
     */
    static final int W = 470, H = 252;
    static final float HOLD_SECONDS = 1.2f;
    static final float STAMP_SECONDS = 0.9f;

    // ── Geometry ──
    private static final int LIST_X = 10, LIST_Y = 35, PLATE_W = 170, PLATE_H = 32, GAP = 3;
    /**
     * The eye's column falls in the gap between the plates' right edge (10 + 170 = 180) and the
     * card at 196.
     */
    private static final int EYE_X = 182;
    private static final int CARD_X = 196, CARD_Y = 35, CARD_W = 264, CARD_H = 208;
    /**
     * Card text wraps to CR - CX = 248 units, and right-aligned pieces end at CR.
     */
    private static final int CX = 204, CR = 452; // content x / right edge
    /**
     * The mastery block never starts above this row, so it keeps its place when the passive and
     * technique text is short.
     */
    private static final int MASTERY_Y = 160;
    private static final int ACTION_Y = 216, BUTTON_W = 124, BUTTON_H = 22, BUTTON_X = 328;
    private static final int TRAIL_W = 37; // the paw trail's width

    /**
     * Plate i shows trades[i], and hover[i] animates it. The eye and the Up/Down keys use
     * ordinal() as that index, so VALUES must list trades in ordinal order.
     */
    private final Specialization[] trades = Specialization.VALUES;
    private final float[] hover = new float[trades.length];
    private Specialization selected;
    private float hold; // the call button's fill, 0..1
    private float eyeY = Float.NaN; // the eye glides to the suggested plate's row, lazily seeded
    private boolean holdingMouse;
    private boolean holdingKey;
    private boolean frozen; // set by holding(); the fill stays where it was put

    /** When the choice was stamped (nanos) and which trade it was. */
    private long stampedAt;
    /**
     * A non-null value means the commit has happened. From then on hold stops updating, clicks and
     * arrow keys are ignored, and the button is no longer live.
     */
    private @Nullable Specialization stamped;

    /**
     * The first selection is the player's current trade, else the suggested one, else DELVER.
     */
    public CallingScreen(@Nullable Screen parent) {
        super(Component.translatable("gui.melnevex_adventure.calling"),
                parent, W, H, 0xFFFFB319);
        View view = view();
        selected = view.current != null ? view.current
                : view.suggestion != null ? view.suggestion : Specialization.DELVER;
    }

    /** Forces the selection. */
    CallingScreen select(Specialization spec) {
        selected = spec;
        return this;
    }

    /** Shows the fill at a fixed progress; it won't move after that. */
    CallingScreen holding(float progress) {
        hold = progress;
        // Freezing only stops button() from moving hold. If the choice is live and progress is 1
        // or more, button() still calls confirm() on the first frame.
        frozen = true;
        return this;
    }

    /**
     * Nothing is laid out here because every position is a design-space constant.
     */
    @Override protected void layout() { }

    /** What the screen reads from the player, once per frame. */
    private record View(int level, RpgState rpg, SpeciesState state,
            @Nullable Specialization current, @Nullable Specialization suggestion, long now) {
        /**
         * Level 10 is the same gate that the "opens" label and the locked hints print.
         */
        boolean open() {
            return level >= 10;
        }

        int skill(Specialization spec) {
            return rpg.level(spec.skill());
        }

        /** Ticks left before the technique is ready after a fresh Calling, else 0. */
        long resting() {
            // A positive count is returned only when the ready time is exactly 24000 ticks after
            // specSince. For example, specSince 1000, ready at 25000 and now 5000 gives 20000; a
            // ready time set any other way gives 0.
            long left = state.techniqueReadyAt() - now;
            boolean fresh = current != null && left > 0
                    && state.techniqueReadyAt() - state.specSince()
                    == 24000L;
            return fresh ? left : 0;
        }
    }

    private View view() {
        // Falls back to the global client because the screen's minecraft field can still be null
        // when the constructor calls view().
        LocalPlayer player = minecraft != null ? minecraft.player : Minecraft.getInstance().player;
        if (player == null) {
            // Without a player the level is 0, so open() is false and the button shows LOCKED.
            return new View(0, RpgState.NEW,
                    SpeciesState.NEW, null, null, 0);
        }
        RpgState rpg = RpgData.rpg(player);
        SpeciesState state = SpeciesData.state(player);
        return new View(AdventureData.get(player).level(), rpg, state, state.specOrNull(),
                suggestion(rpg), player.level().getGameTime());
    }

    /** The trade whose skill is trained highest, or {@code null} while none is trained. */
    static @Nullable Specialization suggestion(RpgState rpg) {
        // Only a strictly higher level replaces the best, so ties go to the trade earlier in
        // VALUES. For example, levels 3, 5, 5 suggest the second trade. When every level is 0 the
        // result is null, and then the eye and suggestion hints are skipped.
        Specialization best = null;
        int most = 0;
        for (Specialization spec : Specialization.VALUES) {
            int level = rpg.level(spec.skill());
            if (level > most) {
                most = level;
                best = spec;
            }
        }
        return best;
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        // One snapshot per frame keeps the plates, card and button in agreement.
        View view = view();

        // eyebrow returns the width it drew, which places the level label 8 units after the title.
        int tw = Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), 14,
                11, 0xFFFFB319);
        Component levelLabel = view.open() ? tr("level", view.level) : tr("opens", 10);
        Ui.eyebrow(g, font, levelLabel.getString().toUpperCase(Locale.ROOT), 14 + tw + 8,
                11, view.open() ? 0xFFA0937D : 0xFFFF6B2C);

        // Draw order matters: the stamp comes last so it lies over the card and button.
        for (int i = 0; i < trades.length; i++) {
            plate(g, view, i, mx, my);
        }
        eye(g, view, mx, my);
        card(g, view, mx, my);
        button(g, view, mx, my);
        stamp(g);
    }

    // ── The plates ──

    private static int plateY(int index) {
        // Plates are 35 units apart; for example, plateY(2) = 35 + 2 × 35 = 105.
        return LIST_Y + index * (PLATE_H + GAP);
    }

    private void plate(GuiGraphicsExtractor g, View view, int i, int mx, int my) {
        Specialization spec = trades[i];
        int x = LIST_X, y = plateY(i);
        boolean chosen = spec == selected, hovered = mx >= x && my >= y && mx < x + PLATE_W && my < y + PLATE_H;
        // The value eases toward 1 while the plate is hovered or chosen, and toward 0 otherwise.
        hover[i] = Ui.approach(hover[i], hovered || chosen ? 1 : 0, 18, dt);
        float h = hover[i];
        // Math.round(-h) becomes -1 once h passes 0.5, so a hovered plate rises one unit above its
        // fixed shadow.
        int lift = chosen ? 0 : Math.round(-h); // the chosen plate doesn't lift

        if (!chosen) {
            Ui.chamfer(g, x + 2, y + 2, PLATE_W, PLATE_H, 1, 0x99000000);
        }
        Ui.chamfer(g, x, y + lift, PLATE_W, PLATE_H, 1,
                chosen ? Ui.mix(0xFF0E0C0A, spec.color(), 0.9f) : 0xFF0E0C0A);
        int face = chosen ? Ui.mix(0xFF3A342C, spec.color(), 0.20f)
                : Ui.mix(0xFF2A2621, 0xFF3A342C, h);
        g.fill(x + 1, y + lift + 1, x + PLATE_W - 1, y + lift + PLATE_H - 1, face);
        if (chosen) {
            g.fill(x + 1, y + 2, x + 3, y + PLATE_H - 2, spec.color()); // the selection wears its colour
        }

        int top = y + lift;
        Ui.well(g, x + 5, top + 4, 24, 24, 2);
        AdventureIcons.rpg(g, AdventureIcons.Rpg.spec(spec), x + 17, top + 16, 16,
                chosen || hovered ? spec.color() : Ui.mix(spec.color(), 0xFFA0937D, 0.35f));

        int nameColor = chosen ? Ui.mix(0xFFF1E6D0, spec.color(), 0.45f)
                : Ui.mix(0xFFCDBFA5, 0xFFF1E6D0, h);
        g.text(font, Component.translatable(spec.langKey()), x + 34, top + 6, nameColor, false);
        if (spec == view.current) {
            // The check mark sits 4 units past the rendered width of the trade's name.
            int nx = x + 34 + font.width(Component.translatable(spec.langKey())) + 4;
            UiIcon.CHECK.drawScaled(g, nx + 4, top + 9.5f, 8, 0xFFFFB319); // the player's current trade
        }
        // The lore scrolls in a ticker under the name.
        Ui.ticker(g, font, Component.translatable(spec.langKey() + ".lore").getString(), x + 34, top + 18, 106, 0xFFA0937D);

        // The trade's skill level and how many of its milestones are reached.
        int level = view.skill(spec);
        // tier is the number of milestones reached, and it fills that many of the three pips.
        int tier = Skill.milestones(level);
        String number = Integer.toString(level);
        // The level number is right-aligned 6 units inside the plate's edge.
        Ui.stamp(g, font, Component.literal(number), x + PLATE_W - 6 - font.width(number), top + 5, 1f,
                level > 0 ? spec.skill().color() : 0xFFA0937D);
        for (int mile = 0; mile < 3; mile++) {
            // The three pips sit at 22, 16 and 10 units from the right edge, each 4 units wide.
            int px = x + PLATE_W - 22 + mile * 6, py = top + 20;
            if (mile < tier) {
                g.fill(px, py, px + 4, py + 3, 0xFFFFB319);
            } else {
                Ui.chamfer(g, px, py, 4, 3, 0, 0xFF3A342C);
            }
        }

        // The tooltip area uses the unlifted y, so a lift never moves the hover target.
        tip(x, y, PLATE_W, PLATE_H, mx, my, spec.color(), Component.translatable(spec.langKey()),
                tr("plate.skill", Component.translatable(spec.skill().langKey()), level, tier),
                Component.translatable(spec.langKey() + ".passive").append(" · ")
                        .append(Component.translatable(spec.langKey() + ".technique")));
    }

    /** The eye glides to the suggested plate's row. */
    private void eye(GuiGraphicsExtractor g, View view, int mx, int my) {
        if (view.suggestion == null) {
            return;
        }
        // The eye sits 12 units below the top of the suggested plate.
        int target = plateY(view.suggestion.ordinal()) + 12;
        // On the first frame, or under reduced motion, the eye snaps to its row; otherwise it
        // glides there at rate 10.
        eyeY = Float.isNaN(eyeY) || ConditionConfig.reducedMotion()
                ? target : Ui.approach(eyeY, target, 10, dt);
        int y = Math.round(eyeY);
        UiEye.draw(g, EYE_X, y, 1, UiEye.Mood.AWAKE, 0xFF2A2621, 7, 0xFFFFFFFF);
        tip(EYE_X - 1, y - 2, 13, 11, mx, my, 0xFFFFB319, tr("eye"),
                tr("eye.detail", Component.translatable(view.suggestion.skill().langKey()),
                        view.skill(view.suggestion), Component.translatable(view.suggestion.langKey())));
    }

    // ── The card ──

    private void card(GuiGraphicsExtractor g, View view, int mx, int my) {
        Specialization spec = selected;
        int color = spec.color();
        Ui.plate(g, CARD_X, CARD_Y, CARD_W, CARD_H, 0xFF231F1B, false);
        // A two-unit band along the card's top edge.
        g.fill(CARD_X + 1, CARD_Y + 1, CARD_X + CARD_W - 1, CARD_Y + 3, color); // the stroke takes the trade's colour

        Ui.well(g, CX, CARD_Y + 7, 22, 22, 2);
        AdventureIcons.rpg(g, AdventureIcons.Rpg.spec(spec), CX + 11, CARD_Y + 18, 16, color);
        Ui.stamp(g, font, Component.translatable(spec.langKey()), CX + 28, CARD_Y + 11, 1.5f, color);

        int level = view.skill(spec);
        Component skill = Component.translatable(spec.skill().langKey());
        // The skill chip is right-aligned at CR. Its icon and tooltip area reach 8 and 14 units
        // further left.
        String chip = skill.getString().toUpperCase(Locale.ROOT) + " " + level;
        int chipW = Ui.eyebrowWidth(font, chip);
        Ui.eyebrow(g, font, chip, CR - chipW, CARD_Y + 14, spec.skill().color());
        AdventureIcons.rpg(g, AdventureIcons.Rpg.skill(spec.skill()), CR - chipW - 8, CARD_Y + 17.5f, 10, spec.skill().color());
        tip(CR - chipW - 14, CARD_Y + 10, chipW + 14, 14, mx, my, spec.skill().color(),
                tr("skill.title", skill, level), tr("skill.how", skill));

        Ui.rule(g, CX, CARD_Y + 33, CR - CX, 0xFF3A342C);
        int y = CARD_Y + 38;
        y = section(g, "passive", Component.translatable(spec.langKey() + ".passive"), color, y);
        // lines() returns the y below what it drew. The passive text is capped at 4 lines and the
        // technique at 3, each followed by a 4-unit gap.
        y = lines(g, Component.translatable(spec.langKey() + ".passive.desc"), y, 4) + 4;

        // Keeps the technique heading's row so the cooldown and key badge line up with it on the
        // right.
        int ty = y;
        y = section(g, "technique", Component.translatable(spec.langKey() + ".technique"), color, y);
        // Cooldowns of 120 s or more show in whole minutes by integer division, so 150 s reads as
        // 2 minutes. Shorter ones show in seconds.
        Component cooldown = tr("cooldown", spec.cooldownSeconds() >= 120
                ? tr("minutes", spec.cooldownSeconds() / 60) : tr("seconds", spec.cooldownSeconds()));
        int cw = font.width(cooldown);
        g.text(font, cooldown, CR - cw, ty, 0xFFA0937D, false);
        Component key = Component.keybind("key.melnevex_adventure.technique");
        // The bound key's name is clipped to 40 units so a long binding can't run into the
        // heading.
        String keyText = Ui.clip(font, key.getString().toUpperCase(Locale.ROOT), 40);
        // The key badge sits 6 units left of the cooldown text, padded 3 units on each side.
        int kw = font.width(keyText) + 6, kx = CR - cw - 6 - kw;
        Ui.plate(g, kx, ty - 2, kw, 12, 0xFF3A342C, false);
        g.text(font, keyText, kx + 3, ty, 0xFFF1E6D0, false);
        y = lines(g, Component.translatable(spec.langKey() + ".technique.desc"), y, 3) + 4;

        y = Math.max(y, MASTERY_Y);
        int tier = Skill.milestones(level);
        Ui.eyebrow(g, font, tr("mastery").getString().toUpperCase(Locale.ROOT), CX, y,
                0xFFA0937D);
        for (int mile = 0; mile < 3; mile++) {
            // Milestone rows are 13 units apart. from is the previous threshold, or 0 for the
            // first row.
            int ry = y + 11 + mile * 13, at = Skill.MILESTONES[mile];
            int from = mile == 0 ? 0 : Skill.MILESTONES[mile - 1];
            boolean open = mile < tier;
            if (open) {
                Ui.plate(g, CX, ry - 1, 9, 9, 0xFFFFB319, false);
                UiIcon.CHECK.drawScaled(g, CX + 4.5f, ry + 3.5f, 7, 0xFF0E0C0A);
            } else {
                Ui.chamfer(g, CX, ry - 1, 9, 9, 1, 0xFF3A342C);
                g.fill(CX + 1, ry, CX + 8, ry + 7, 0xFF1C1915); // the empty seal, waiting to be pressed
            }
            g.text(font, Integer.toString(at), CX + 13, ry, open ? spec.skill().color() : 0xFFA0937D, false);
            int tx = CX + 31, tend = CR - TRAIL_W;
            Ui.ticker(g, font, Component.translatable(spec.langKey() + ".mastery" + (mile + 1)).getString(),
                    tx, ry, tend - 6 - tx, open ? 0xFFF1E6D0 : 0xFFCDBFA5);
            // walked is the share of the way from the previous threshold to this one. For example,
            // from 10 to 25 at level 16 gives 6/15 = 0.4; reached rows show 1.
            float walked = open ? 1 : Math.clamp((float) (level - from) / (at - from), 0, 1);
            // Only the first unreached milestone (mile == tier) gets the last flag set.
            UiTrail.draw(g, tend, ry + 1, TRAIL_W, walked, open ? 0xFFFFB319 : spec.skill().color(),
                    !open && mile == tier);
            tip(CX, ry - 2, CR - CX, 12, mx, my, spec.skill().color(),
                    tr("step", at, skill),
                    Component.translatable(spec.langKey() + ".mastery" + (mile + 1)),
                    open ? tr("step.open") : tr("step.to_go", at - level, skill));
        }
    }

    /**
     * Draws the grey label with the name 5 units after it, and returns the next row 11 units down.
     */
    private int section(GuiGraphicsExtractor g, String eyebrow, Component name, int color, int y) {
        int w = Ui.eyebrow(g, font, tr(eyebrow).getString().toUpperCase(Locale.ROOT), CX, y, 0xFFA0937D);
        g.text(font, name, CX + w + 5, y, Ui.mix(0xFFF1E6D0, color, 0.35f), false);
        return y + 11;
    }

    private int lines(GuiGraphicsExtractor g, Component text, int y, int most) {
        // Wraps to the card's content width; lines are 9 units apart.
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(text, CR - CX);
        int n = Math.min(most, lines.size());
        for (int i = 0; i < n; i++) {
            g.text(font, lines.get(i), CX, y + i * 9, 0xFFCDBFA5, false);
        }
        return y + n * 9;
    }

    // ── The call button ──

    /** What the call button does for the selected trade. */
    private enum Choice { LOCKED, YOURS, FIRST, CHANGE }

    /**
     * The checks run in order. A locked screen wins over everything, then re-selecting the current
     * trade, then a first choice versus a change.
     */
    private Choice choice(View view) {
        if (!view.open()) return Choice.LOCKED;
        if (selected == view.current) return Choice.YOURS;
        return view.current == null ? Choice.FIRST : Choice.CHANGE;
    }

    private void button(GuiGraphicsExtractor g, View view, int mx, int my) {
        Choice choice = choice(view);
        // Only a first choice or a change can be committed, and only once.
        boolean live = (choice == Choice.FIRST || choice == Choice.CHANGE) && stamped == null;
        int x = BUTTON_X, y = ACTION_Y;
        int color = selected.color();
        boolean over = mx >= x && my >= y && mx < x + BUTTON_W && my < y + BUTTON_H;
        // A held key counts wherever the pointer is, but a held mouse counts only while the
        // pointer is over the button.
        boolean active = live && (holdingKey || (holdingMouse && over));

        // A frozen hold never moves; otherwise it fills while held and drains once released.
        if (stamped == null && !frozen) {
            // At 60 fps the fill rises about 0.014 per frame. Once released it drains at 3 per
            // second, so a full bar empties in a third of a second. Holding the mouse off the
            // button keeps the fill where it is.
            hold = active ? Math.min(1, hold + dt / HOLD_SECONDS)
                    : holdingMouse || holdingKey ? hold : Math.max(0, hold - dt * 3);
        }
        // After confirm() sets stamped, live is false from the next frame, so only one packet is
        // sent.
        if (live && hold >= 1) {
            confirm();
        }

        Component hint = switch (choice) {
            case LOCKED -> tr("hint.locked", 10, view.level);
            case YOURS -> view.resting() > 0
                    ? tr("hint.resting", Component.translatable(selected.langKey() + ".technique"),
                            (view.resting() + 1199L)
                                    / 1200L)
                    : tr("hint.yours", Component.translatable(selected.langKey() + ".technique"));
            case FIRST -> view.suggestion != null
                    ? tr("hint.first", Component.translatable(view.suggestion.skill().langKey()),
                            view.skill(view.suggestion))
                    : tr("hint.first_blank");
            case CHANGE -> tr("hint.change", Component.translatable(selected.langKey() + ".technique"),
                    20L);
        };
        int hintColor = choice == Choice.CHANGE ? 0xFFFF6B2C
                : choice == Choice.LOCKED ? 0xFFA0937D : 0xFFCDBFA5;
        java.util.List<net.minecraft.util.FormattedCharSequence> hintLines = font.split(hint, 116);
        // Up to three hint lines are centred in the button's height; two lines start (22 - 18) / 2
        // + 1 = 3 units down.
        int hn = Math.min(3, hintLines.size());
        for (int i = 0; i < hn; i++) {
            // The hint wraps at 116 units from CX, ending at 320, just left of the button at 328.
            g.text(font, hintLines.get(i), CX, y + (BUTTON_H - hn * 9) / 2 + 1 + i * 9, hintColor, false);
        }

        Component label = switch (choice) {
            case LOCKED -> tr("button.locked", 10);
            case YOURS -> tr("button.yours");
            case FIRST -> tr("button.choose");
            case CHANGE -> tr("button.change");
        };

        // The button looks pressed while it fills under active input, or when frozen with some
        // fill.
        boolean sunk = (active || frozen) && hold > 0;
        if (live) {
            if (!sunk) {
                Ui.chamfer(g, x + 2, y + 2, BUTTON_W, BUTTON_H, 1, 0xCC000000); // drop shadow while raised
            }
            // When pressed, the body shifts one unit toward where its shadow was.
            int d = sunk ? 1 : 0;
            Ui.chamfer(g, x + d, y + d, BUTTON_W, BUTTON_H, 1, 0xFF0E0C0A);
            g.fill(x + d + 1, y + d + 1, x + d + BUTTON_W - 1, y + d + BUTTON_H - 1,
                    Ui.mix(color, 0xFFFFFFFF, over ? 0.14f : 0)); // the body takes the trade's colour
            g.fill(x + d + 1, y + d + 1, x + d + BUTTON_W - 1, y + d + 2, Ui.mix(color, 0xFFFFFFFF, 0.35f));

            if (hold > 0) {
                // The fill deepens and the paw prints walk across the bar.
                int filled = Math.round((BUTTON_W - 2) * hold);
                g.fill(x + d + 1, y + d + 2, x + d + 1 + filled, y + d + BUTTON_H - 1,
                        Ui.shade(color, 0.72f));
                prints(g, x + d + 9, y + d + 9, BUTTON_W - 18, hold);
            } else {
                // The label shows only while the fill is empty; once filling starts, paw prints
                // replace it.
                Ui.eyebrow(g, font, label.getString().toUpperCase(Locale.ROOT),
                        x + d + (BUTTON_W - Ui.eyebrowWidth(font, label.getString().toUpperCase(Locale.ROOT))) / 2,
                        y + d + 7, 0xFF0E0C0A);
            }
            tip(x, y, BUTTON_W, BUTTON_H, mx, my, color, label,
                    tr("button.tip", Component.translatable(selected.langKey())));
        } else {
            // A button that can't commit is flat and hatched. Its label is gold when the trade is
            // already the player's, grey otherwise.
            Ui.chamfer(g, x, y, BUTTON_W, BUTTON_H, 1, 0xFF0E0C0A);
            g.fill(x + 1, y + 1, x + BUTTON_W - 1, y + BUTTON_H - 1, 0xFF231F1B);
            Ui.hatch(g, x + 1, y + 1, BUTTON_W - 2, BUTTON_H - 2, 0x22FFFFFF, 4);
            String text = label.getString().toUpperCase(Locale.ROOT);
            Ui.eyebrow(g, font, text, x + (BUTTON_W - Ui.eyebrowWidth(font, text)) / 2, y + 7,
                    choice == Choice.YOURS ? 0xFFFFB319 : 0xFFA0937D);
        }
    }

    /** The fill as a row of paw prints, inked up to the progress. */
    private static void prints(GuiGraphicsExtractor g, int x, int y, int w, float progress) {
        // Prints are 8 units apart. For w = 106, n = 101 / 8 + 1 = 13 prints, and a progress of
        // 0.5 inks floor(6.5) = 6 of them.
        int n = Math.max(1, (w - 5) / 8 + 1);
        int done = (int) Math.floor(Math.clamp(progress, 0, 1) * n);
        for (int i = 0; i < n; i++) {
            // The prints alternate up and down as they walk.
            UiTrail.print(g, x + i * 8, y + (i % 2 == 0 ? 2 : 0),
                    i < done ? 0xFF0E0C0A : Ui.alpha(0xFF0E0C0A, 0.22f));
        }
    }

    // ── The confirm: the stamp, then gone ──

    private void confirm() {
        stamped = selected;
        // Marks the start of stamp()'s real-time animation.
        stampedAt = System.nanoTime();
        // Pinning hold at 1 keeps the bar full while the stamp plays, since button() stops
        // updating it once stamped is set.
        hold = 1;
        ClientPacketDistributor.sendToServer(new AdventureNetwork.ChooseSpec(selected.id()));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ANVIL_PLACE, 1.6f, 0.5f));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.35f));
    }

    /** The chosen trade's name stamps over the card, tilted, then the screen closes. */
    private void stamp(GuiGraphicsExtractor g) {
        if (stamped == null) {
            return;
        }
        // Real time, not dt: the stamp runs its course and then closes the screen.
        float t = (System.nanoTime() - stampedAt) / 1_000_000_000f;
        // The screen closes on the first frame drawn 0.9 s or more after the commit.
        if (t >= STAMP_SECONDS) {
            onClose();
            return;
        }
        g.nextStratum();
        // The stamp lands from a larger scale; under Reduced Motion it is shown landed.
        float land = ConditionConfig.reducedMotion() ? 1 : Ui.easeOutCubic(t / 0.16f);
        // So the text shrinks from 3.2× to 2.2× as it lands.
        float scale = 3.2f - 1.0f * land;
        Component said = Component.translatable(stamped.langKey());
        String text = said.getString().toUpperCase(Locale.ROOT);
        float tw = font.width(text) * scale, th = 8 * scale;

        // Moving the origin to the card's centre, then rotating, lets the badge be drawn around
        // (0, 0) with a slight tilt.
        float cx = CARD_X + CARD_W / 2f, cy = CARD_Y + CARD_H / 2f;
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.rotate(-0.07f);

        // The ink's alpha starts at 0.4 and reaches full once land is 0.6.
        int ink = Ui.alpha(stamped.color(), Math.min(1, 0.4f + land));
        // The backing box is 6 units larger than the scaled text on every side, with a 2-unit
        // border in the ink.
        int pad = 6, bx = Math.round(-tw / 2 - pad), by = Math.round(-th / 2 - pad);
        int bw = Math.round(tw + pad * 2), bh = Math.round(th + pad * 2);
        g.fill(bx, by, bx + bw, by + bh, Ui.alpha(0xFF1C1915, 0.85f));
        g.fill(bx, by, bx + bw, by + 2, ink);
        g.fill(bx, by + bh - 2, bx + bw, by + bh, ink);
        g.fill(bx, by, bx + 2, by + bh, ink);
        g.fill(bx + bw - 2, by, bx + bw, by + bh, ink);
        Ui.stamp(g, font, Component.literal(text), -tw / 2, -th / 2, scale, ink);

        pose.popMatrix();
    }

    // ── Input ──

    @Override
    protected boolean clickedDesign(double x, double y, int button) {
        // Only button index 0 is handled, and only before the choice is stamped, so no clicks
        // change the selection while the stamp is playing.
        if (button == 0 && stamped == null) {
            // Plates are tested before the button, and the first hit ends the click.
            for (int i = 0; i < trades.length; i++) {
                int py = plateY(i);
                if (x >= LIST_X && y >= py && x < LIST_X + PLATE_W && y < py + PLATE_H) {
                    pick(trades[i]);
                    return true;
                }
            }
            if (x >= BUTTON_X && y >= ACTION_Y && x < BUTTON_X + BUTTON_W && y < ACTION_Y + BUTTON_H) {
                // A press only starts the hold; button() advances the fill and needs the pointer
                // to stay over the button.
                holdingMouse = true;
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any mouse release ends a mouse hold, whichever button it was.
        holdingMouse = false;
        return super.mouseReleased(event);
    }

    private void pick(Specialization spec) {
        // Picking the same trade again keeps the fill. Any other pick clears it, so a partial hold
        // never carries over to a new trade.
        if (spec == selected) {
            return;
        }
        selected = spec;
        hold = 0;
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.5f, 0.35f));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Up steps the selection up, Down down.
        if (stamped == null && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN)) {
            // floorMod wraps the step, so Up from the first plate selects the last one.
            pick(trades[Math.floorMod(selected.ordinal() + (key == GLFW.GLFW_KEY_UP ? -1 : 1),
                    trades.length)]);
            return true;
        }
        // These keys hold the call button; the press alone charges nothing.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            // This also runs after the stamp, but by then the button is no longer live, so it has
            // no effect.
            holdingKey = true;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_SPACE) {
            holdingKey = false;
        }
        return super.keyReleased(event);
    }

    private static Component tr(String key, Object... args) {
        // Every key used on this screen is prefixed with gui.melnevex_adventure.calling.
        return Component.translatable("gui.melnevex_adventure.calling." + key, args);
    }
}
