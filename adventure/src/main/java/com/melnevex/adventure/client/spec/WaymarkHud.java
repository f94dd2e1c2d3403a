/*
 * Reads the Pathfinder's stored waymark from the player's species data on every frame and draws a
 * pin at its bearing along the top of the screen, with distance and reach text under it. read
 * combines the stored mark, the live exploring skill level and the offset to the mark into a
 * Reading. draw turns that Reading into a screen position and colour, and pin paints the box and
 * flag. Nothing is cached, so a changed mark or skill level shows on the next frame.
 */
package com.melnevex.adventure.client.spec;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.spec.kit.Pathfinder;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.planet.WorldWrap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

/**
 * The Pathfinder's waymark: one flag pin along the top of the screen at
 * the mark's bearing, with a line of text under it.
 *
 * An unreachable mark is not hidden: it is drawn in the warning colour.
 *
 * When the mark is in another dimension there is no bearing to draw; the
 * pin stays centred and the line says so instead.
 */
final class WaymarkHud {

    static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "waymark");

    /** The flag glyph drawn inside the pin. */
    private static final String[] FLAG = {"##....", "####..", "######", "####..", "##....", "#.....", "#....."};

    private WaymarkHud() {
    }

    static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, ID, WaymarkHud::draw);
    }

    /**
     * One waymark reading; the reach is the live one, from the current
     * exploring skill level.
     */
    record Reading(double distance, double reach, boolean here, double bearing) {
        /**
         * The dimension check comes first because a mark elsewhere gets distance 0, which would
         * otherwise pass the reach test.
         */
        boolean reachable() {
            return here && distance <= reach;
        }
    }

    /**
     * Returns null for anyone not a Pathfinder, or when no "waymark" compound is stored or it does
     * not load into a mark.
     */
    static @Nullable Reading read(LocalPlayer player) {
        SpeciesState state = SpeciesData.state(player);
        if (state.specOrNull() != Specialization.PATHFINDER) return null;

        Pathfinder.Mark mark = state.data().getCompound("waymark")
                .map(Pathfinder.Mark::load).orElse(null);
        if (mark == null) return null;

        // A player without RPG data is measured at RpgState.NEW's exploring level.
        RpgState rpg = player.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
        double reach = SpecMath.waymarkReach(rpg.level(Skill.EXPLORING));
        boolean here = mark.dimension().equals(player.level().dimension().identifier());
        // In another dimension the offset is zero, so the distance is 0 and the bearing is taken
        // from a zero vector.
        Vec3 to = here ? WorldWrap.between(player.level(), player.position(), mark.pos()) : Vec3.ZERO;

        // The distance is the full 3D length including height, while the bearing uses only the
        // horizontal x and z.
        return new Reading(to.length(), reach, here, SpecMath.bearing(0, 0, to.x, to.z));
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gui.hud.isHidden()) return;

        Reading r = read(player);
        if (r == null) return;

        int cx = g.guiWidth() / 2;
        int half = g.guiWidth() / 2 - 16;
        // The pin stays centred unless the mark is in this dimension.
        int x = cx;
        if (r.here()) {
            double rel = SpecMath.relative(r.bearing(), SpecMath.facing(player.getYRot()));
            x = cx + (int) Math.round(rel / 180.0 * half);
        }
        // Green only when reachable; an out-of-reach mark and any mark in another dimension are
        // red.
        int color = r.reachable() ? 0xFF9BE34A : 0xFFFF4D4D;

        pin(g, x, 3, color);

        Component text = r.here()
                ? Component.translatable("hud.melnevex_adventure.waymark.distance", Ui.grouped(Math.round(r.distance())), Ui.grouped(Math.round(r.reach())))
                : Component.translatable("hud.melnevex_adventure.waymark.elsewhere");
        int w = mc.font.width(text);
        // Text is kept two pixels inside the screen: on a 400-wide screen, 80-wide text under a
        // pin at 390 would start at 350 and is clamped to 318.
        Ui.textOutlined(g, mc.font, text, Math.clamp(x - w / 2, 2, g.guiWidth() - w - 2), 19, color, 0xFF0E0C0A);
    }

    private static void pin(GuiGraphicsExtractor g, int x, int y, int color) {
        Ui.chamfer(g, x - 6 + 2, y + 2, 13, 13, 1, 0x99000000);
        Ui.chamfer(g, x - 6, y, 13, 13, 1, 0xFF0E0C0A);
        g.fill(x - 5, y + 1, x + 6, y + 12, 0xFF1C1915);
        g.fill(x - 5, y + 1, x + 6, y + 2, color);
        for (int row = 0; row < FLAG.length; row++) {
            String line = FLAG[row];
            // The flag starts two pixels left of x, so its six columns span x-2 to x+3 inside the
            // box from x-5 to x+5.
            int gx = x - 2;
            for (int col = 0; col < line.length(); col++) {
                if (line.charAt(col) == '#') {
                    g.fill(gx + col, y + 4 + row, gx + col + 1, y + 5 + row, color);
                }
            }
        }
    }
}
