/*
 * Paints the skill board each frame from the local player's RPG state, falling back to
 * RpgState.NEW when there is no player or the player has no such data attached. For each skill in
 * Skill.VALUES it draws one tile row. That row's mastery bar eases toward the real progress
 * fraction, so the bar animates rather than jumps. The row also registers hover tooltips for each
 * milestone node and for the row itself. The screen places no widgets, so the only state it keeps
 * between frames is the eased bar fraction per skill.
 */
package com.melnevex.adventure.client.screen;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.ui.Ui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The skill board. Each row is a skill tile with its band-coloured accent line, the skill mark, the
 * level, a mastery bar, the perk currently realised (scrolling when it will not fit), the way to gain
 * more of it, and its milestone nodes; a milestone not yet reached is drawn as a dark node.
 */
public final class SkillsScreen extends ScaledScreen {
    private static final int W = 440, H = 264;
    private static final int ROW_Y = 34, ROW_H = 25, PLATE_H = 22, MID_X = 150, MILE_X = 376;

    /**
     * Eased bar fraction per skill, indexed by ordinal; it starts at 0, so bars grow from empty
     * when the screen opens and then follow changes smoothly.
     */
    private final float[] shown = new float[Skill.COUNT];

    public SkillsScreen(Screen parent) {
        super(Component.translatable("gui.melnevex_adventure.skills"), parent, W, H, -6560950);
    }

    /**
     * Intentionally empty: nothing is positioned ahead of time because every element is painted in
     * body.
     */
    @Override
    protected void layout() {
    }

    @Override
    protected void body(GuiGraphicsExtractor g, int mx, int my) {
        RpgState state = minecraft.player == null ? RpgState.NEW
            : minecraft.player.getExistingData(RpgData.RPG).orElse(RpgState.NEW);

        Ui.eyebrow(g, font, title.getString().toUpperCase(Locale.ROOT), 14, 9, -6560950);
        Ui.textRight(g, font, Component.translatable("gui.melnevex_adventure.skills.note"), 408, 10, -6253699, false);

        // Width of the perk and how-to lines, stopping short of the milestone nodes.
        int midRoom = MILE_X - MID_X - 12;

        for (Skill skill : Skill.VALUES) {
            int index = skill.ordinal();
            // Rows stack by ordinal; the third skill (index 2) starts at 34 + 2 * 25 = 84, and the
            // 22-pixel plate leaves a 3-pixel gap before the next row.
            int y = ROW_Y + index * ROW_H;
            int color = skill.color();
            int level = state.level(skill);
            float fraction = Skill.progress(state.xp(skill));
            // Moves the displayed fraction toward the target at rate 4, scaled by the frame delta
            // dt, and stores it back for the next frame.
            shown[index] = Ui.approach(shown[index], fraction, 4F, dt);
            // Hovering anywhere on the 424-wide plate strengthens the skill colour in both the
            // border mix and the face mix.
            boolean hover = my >= y && my < y + PLATE_H && mx >= 8 && mx < 432;

            Ui.roundRect(g, 8, y, 424, PLATE_H, 5, Ui.mix(-12962772, color, hover ? 0.45F : 0.15F));
            Ui.roundRect(g, 9, y + 1, 422, PLATE_H - 2, 4, Ui.mix(-14014943, color, hover ? 0.07F : 0.03F));
            // Band-coloured accent line down the tile's left edge.
            g.fill(10, y + 3, 12, y + PLATE_H - 3, color);

            AdventureIcons.rpg(g, AdventureIcons.Rpg.skill(skill), 25, y + PLATE_H / 2f, 16, color);

            g.text(font, Component.translatable(skill.langKey()), 40, y + 3, -923952, false);
            Ui.textRight(g, font, Component.literal(Integer.toString(level)), 141, y + 3,
                level > 0 ? color : -6253699, false);

            int bx = 40, by = y + 14, bw = 100;
            Ui.roundRect(g, bx - 1, by - 1, bw + 2, 6, 2, -12962772);
            g.fill(bx, by, bx + bw, by + 4, -15396081);
            // At level 50 or more the bar is drawn full regardless of XP; otherwise with bw 100
            // and a shown value of 0.374 the fill is round(37.4) = 37 pixels.
            int fill = Math.round(bw * (level >= 50 ? 1F : shown[index]));
            if (fill > 0) {
                g.fill(bx, by, bx + fill, by + 4, color);
                // Overdraws the bar's bottom pixel row in a darker shade of the skill colour.
                g.fill(bx, by + 3, bx + fill, by + 4, Ui.shade(color, 0.7F));
            }

            Component perk = Component.translatable(skill.langKey() + ".perk", Ui.grouped(skill.perkShown(level)));
            Ui.ticker(g, font, perk.getString(), MID_X, y + 3, midRoom, level > 0 ? -3293275 : -6253699);
            Ui.ticker(g, font, Component.translatable(skill.langKey() + ".how").getString(), MID_X, y + 12, midRoom, -6253699);

            for (int m = 0; m < Skill.MILESTONES.length; m++) {
                int milestone = Skill.MILESTONES[m];
                // The first node is centred at x 376, and each later milestone sits 20 pixels
                // further right.
                int cx = MILE_X + m * 20, cy = y + PLATE_H / 2;
                boolean reached = level >= milestone;
                Ui.disk(g, cx, cy, 8, reached ? Ui.shade(color, 0.6F) : -14014943);
                Ui.ring(g, cx, cy, 7, 8, reached ? color : -15856630);
                String number = Integer.toString(milestone);
                g.text(font, number, cx - font.width(number) / 2, cy - 4, reached ? -923952 : -6253699, false);
                // The node's tooltip hit box is the 16 by 16 square around its centre.
                tip(cx - 8, cy - 8, 16, 16, mx, my, color,
                    Component.translatable("gui.melnevex_adventure.skills.milestone", milestone).withColor(color),
                    Component.translatable(skill.langKey() + ".m" + milestone),
                    Component.translatable(reached ? "gui.melnevex_adventure.skills.reached"
                        : "gui.melnevex_adventure.skills.not_yet").withColor(-6253699));
            }

            // XP earned inside the current level: total XP minus the total needed to reach this
            // level. With 1250 total XP and 1000 needed for the level, that gives 250, shown
            // against the cost of the next level.
            long into = state.xp(skill) - Skill.totalForLevel(level);
            // The row tooltip spans x 8 to 363, ending before the first node's hit box at 368, so
            // the two never overlap.
            tip(8, y, 356, PLATE_H, mx, my, color,
                Component.translatable(skill.langKey()).withColor(color),
                Component.translatable(skill.langKey() + ".desc"),
                level >= 50
                    ? Component.translatable("gui.melnevex_adventure.skills.max")
                    : Component.translatable("gui.melnevex_adventure.skills.xp", into, Skill.costOfLevel(level + 1))
                        .withColor(-6253699));
        }
    }
}
