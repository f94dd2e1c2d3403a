/*
 * Keeps a short static list of feed lines and draws it as a HUD layer above all others. The
 * network handlers xp and skill append lines, with a matching XP gain merged into the newest line,
 * and add trims the list to MOST. draw runs each frame: it drops expired lines, then lays the rest
 * out bottom-up with slide-in and fade driven by each line's age. Ages come from System.nanoTime,
 * not game ticks, so lines keep ageing whatever the game is doing.
 */
package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The side feed of gains: one line per character XP gain ("+41 XP Zombie Lv 12") and per skill
 * level-up. Lines slide in at the right edge, hold, and fade; a gain from the same source as the
 * newest line is added onto it instead of stacking a new line.
 */
public final class XpFeed {
    /** Seconds a line stays on screen, fade included. */
    private static final float LIFE = 4.0f;
    /** Seconds of the fade at the end of a line's life. */
    private static final float FADE = 0.8f;
    /** Seconds within which a gain from the same source joins the newest line. */
    private static final float MERGE = 1.5f;
    /** Lines shown at once; older ones drop off. */
    private static final int MOST = 5;
    /**
     * Height of a line's backing box; lines are spaced LINE_H + 2 apart.
     */
    private static final int LINE_H = 12;

    private static final int XP_COLOR = 0xFF9BE34A;
    private static final int ELITE_COLOR = 0xFFB78CFF;
    private static final int CHAMPION_COLOR = 0xFFFFB319;

    /** One line of the feed; XP lines keep their source so later gains can join them. */
    private static final class Line {
        /**
         * Translation key of the XP source; empty for a skill line.
         */
        final String source;
        /**
         * A value of 0 or less shows no level suffix.
         */
        final int level;
        /**
         * 1 picks the elite colour, 2 or more the champion colour, anything else the plain one.
         */
        final int elite;
        /**
         * Skill index, or -1 for an XP line; its sign alone decides which text is built.
         */
        final int skill;
        /**
         * The summed gain for an XP line, or the new level for a skill line.
         */
        long amount;
        /**
         * Reset when a gain merges, which restarts the line's life and its slide-in.
         */
        long startedAt;

        Line(String source, int level, int elite, int skill, long amount) {
            this.source = source;
            this.level = level;
            this.elite = elite;
            this.skill = skill;
            this.amount = amount;
            this.startedAt = System.nanoTime();
        }

        float age() {
            return (System.nanoTime() - startedAt) / 1_000_000_000f;
        }

        Component text() {
            if (skill >= 0) {
                Skill s = Skill.VALUES[skill];
                return Component.translatable("hud.melnevex_adventure.skill_up",
                        Component.translatable(s.langKey()), amount).withColor(s.color());
            }
            MutableComponent out = Component.literal("+" + amount + " XP ").withColor(XP_COLOR);
            out.append(Component.translatable(source).withColor(0xFFF1E6D0));
            if (level > 0) {
                out.append(Component.literal(" Lv " + level).withColor(
                        elite >= 2 ? CHAMPION_COLOR : elite == 1 ? ELITE_COLOR : 0xFFA0937D));
            }
            return out;
        }
    }

    /** Newest last. */
    private static final List<Line> LINES = new ArrayList<>();

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(Identifier.fromNamespaceAndPath("melnevex_adventure", "xp_feed"), (g, t) -> draw(g));
    }

    /** A character XP gain arrived. */
    public static void xp(AdventureNetwork.XpGain gain) {
        // Gains of zero or less add nothing.
        if (gain.amount() <= 0) return;
        Line last = LINES.isEmpty() ? null : LINES.getLast();
        // Merges only with the newest line, only for an XP line with the same source, level and
        // elite tier, and only within MERGE seconds. For example, two 20 XP gains from the same
        // source half a second apart show as one "+40 XP" line.
        if (last != null && last.skill < 0 && last.source.equals(gain.source()) && last.level == gain.level()
                && last.elite == gain.elite() && last.age() < MERGE) {
            last.amount += gain.amount();
            // Restarting the age means a steady run of matching gains, each within 1.5 seconds,
            // keeps one line alive.
            last.startedAt = System.nanoTime();
            return;
        }
        add(new Line(gain.source(), gain.level(), gain.elite(), -1, gain.amount()));
    }

    /** A skill reached a new level. */
    public static void skill(AdventureNetwork.SkillUp up) {
        // Indexes outside the skill table are dropped here, since text() reads Skill.VALUES with
        // them.
        if (up.skill() < 0 || up.skill() >= Skill.COUNT) return;
        add(new Line("", 0, 0, up.skill(), up.level()));
    }

    private static void add(Line line) {
        // Only the newest MOST lines are kept; the oldest go first.
        LINES.add(line);
        while (LINES.size() > MOST) LINES.removeFirst();
    }

    private static void draw(GuiGraphicsExtractor g) {
        // Expiry happens only here, so lines stay in the list while no frame draws.
        LINES.removeIf(line -> line.age() > LIFE);
        if (LINES.isEmpty() || Minecraft.getInstance().gui.hud.isHidden()) return;
        Font font = Minecraft.getInstance().font;
        int right = g.guiWidth() - 6;
        // Stacked upward from just above the middle of the right edge, newest at the bottom.
        int y = g.guiHeight() / 2;
        for (int i = LINES.size() - 1; i >= 0; i--) {
            Line line = LINES.get(i);
            float age = line.age();
            // age / 0.25 reaches 1 at a quarter second, which is when the slide-in completes.
            float in = Ui.easeOutCubic(age / 0.25f);
            // (age - 3.2) / 0.8 runs from 0 at 3.2 seconds to 1 at 4 seconds. Taking the minimum
            // lets the fade-in of the slide and the fade-out at the end share one value.
            float fade = Math.min(in, 1f - Ui.easeInOut((age - (LIFE - FADE)) / FADE));
            // Near-invisible lines are skipped without taking a row, so the lines above them drop
            // down into the gap.
            if (fade <= 0.02f) continue;
            Component text = line.text();
            int w = font.width(text);
            // Slides in 20 pixels from the right as it appears.
            int x = right - w + Math.round(20 * (1f - in));
            Ui.roundRect(g, x - 4, y - 2, w + 8, LINE_H, 3, Ui.alpha(0xFF0E0C0A, 0.6f * fade));
            g.text(font, text, x, y, Ui.alpha(0xFFFFFFFF, fade), false);
            y -= LINE_H + 2;
        }
    }

    private XpFeed() {
    }
}
