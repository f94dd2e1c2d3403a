package com.melnevex.adventure.client;

import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Adventure's pixel-art icon sheets, drawn by cell index. {@code stat_icons.png}
 * holds the attribute glyphs in {@link AdventureStat} order, one 16×16 cell
 * apiece; {@code hud_icons.png} holds the {@link Hud} icons in 11×8 cells;
 * {@code rpg_icons.png} holds the {@link Rpg} icons in 16×16 cells.
 */
public final class AdventureIcons {
    private static final Identifier STATS =
            Identifier.fromNamespaceAndPath("melnevex_adventure", "textures/gui/stat_icons.png");
    private static final Identifier HUD =
            Identifier.fromNamespaceAndPath("melnevex_adventure", "textures/gui/hud_icons.png");
    /** GUI-scale glyphs for species, skills, gear and specializations; 16px
     *  cells, sixteen per row, in {@link Rpg} order. */
    private static final Identifier RPG =
            Identifier.fromNamespaceAndPath("melnevex_adventure", "textures/gui/rpg_icons.png");

    /** {@link #RPG} cells; an entry's ordinal is its cell index. */
    public enum Rpg {
        HELLCAT, GOAT, ARCTIC_FOX, BUNNY, CONSTRUCT, AXOLOTL, BAT, RACCOON,
        DEER, SNAKE, COMBAT, ARCHERY, MINING, FORAGING, FARMING, ARCANA,
        ENGINEERING, EXPLORING, RING, AMULET, BELT, TUFT, ABILITY, ELITE,
        BACKPACK, LOCK, DELVER, VANGUARD, RANGER, ARCANIST, ENGINEER,
        PATHFINDER, OMEN, TECHNIQUE, SIGHT, SPIDER, MOTH, SHARK, RED_PANDA,
        KOBOLD, DRAGON, RAT, FROG;

        /** Species below this ordinal start at HELLCAT; the rest continue from SPIDER. */
        private static final int FIRST_SPECIES = 10;

        public static Rpg species(Species species) {
            int n = species.ordinal();
            // Species are split across two runs of the sheet: ordinals 0 to 9 map to HELLCAT
            // through SNAKE, later ones continue from SPIDER, e.g. species ordinal 12 maps to
            // SPIDER + 2 = SHARK. Adding a species needs a matching Rpg entry after FROG.
            return n < FIRST_SPECIES ? values()[HELLCAT.ordinal() + n]
                    : values()[SPIDER.ordinal() + n - FIRST_SPECIES];
        }

        public static Rpg skill(Skill skill) {
            // SIGHT has its own cell apart from the COMBAT run; every other skill must keep the
            // same order as the COMBAT to EXPLORING entries, or the wrong icon is drawn.
            return skill == Skill.SIGHT ? SIGHT : values()[COMBAT.ordinal() + skill.ordinal()];
        }

        /** Sheet cell of a specialization badge. */
        public static Rpg spec(Specialization spec) {
            // Specialization order must match DELVER through PATHFINDER, since the cell is found
            // by offset from DELVER.
            return values()[DELVER.ordinal() + spec.ordinal()];
        }
    }

    /** Height of {@link #RPG}, derived from the number of {@link Rpg} cells. */
    private static final int RPG_HEIGHT = 16 * ((Rpg.values().length + 16 - 1) / 16);

    /** One {@link #RPG} cell at GUI scale, {@code cx}/{@code cy} being the
     *  sprite's center ({@link Ui#cellScaled}). */
    public static void rpg(GuiGraphicsExtractor g, Rpg icon, float cx, float cy, float size, int color) {
        // The sheet is read as 256px wide, sixteen 16px cells per row.
        Ui.cellScaled(g, RPG, 256, RPG_HEIGHT, 16, 16, icon.ordinal(), cx, cy, size, color);
    }

    /** {@link #HUD} cells. */
    public enum Hud { HEART, FOOD, ARMOR, AIR, MOUNT, CHARGE }

    /** One stat's sprite at GUI scale, {@code cx}/{@code cy} being the
     *  sprite's center ({@link Ui#cellScaled}). */
    public static void stat(GuiGraphicsExtractor g, AdventureStat stat, float cx, float cy, float size, int color) {
        // A single 16px row, so AdventureStat must stay at sixteen entries or fewer.
        Ui.cellScaled(g, STATS, 256, 16, 16, 16, stat.ordinal(), cx, cy, size, color);
    }

    public static void hud(GuiGraphicsExtractor g, Hud icon, int x, int y, int color) {
        // The HUD sheet is 88px wide, eight 11px cells in one 8px row, so Hud must stay at eight
        // entries or fewer.
        Ui.cell(g, HUD, 88, 11, 11, 8, icon.ordinal(), x, y, color);
    }

    private AdventureIcons() {
    }
}
