/*
 * Wide Eyes for the goat species. A GUI layer below the crosshair redraws every frame and keeps no
 * state. It scans for Enemy mobs that are alive and visible to the player within RANGE of the eyes
 * and skips those already on screen. Each remaining mob gets an arrow at the inset-rectangle edge
 * along its horizontal bearing. Arrow size and opacity scale with nearness, and at most MAX_MARKS
 * arrows are drawn per frame.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Wide eyes: off-screen monsters inside {@link #RANGE} get small arrows pinned to the screen edge,
 * pointing toward them.
 */
public final class GoatFx {
    /** Blocks. */
    static final double RANGE = 16;
    /**
     * Per-frame cap. Which mobs make the cut follows query order, not distance.
     */
    static final int MAX_MARKS = 16;
    /** Screen-edge insets for the arrows. */
    static final int SIDE = 14, TOP = 14, BOTTOM = 64;

    public static void register(IEventBus modBus) {
        modBus.addListener(GoatFx::registerLayers);
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerBelow(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_adventure", "goat_wide_eyes"), GoatFx::draw);
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        // Nothing is drawn for other species or with the HUD hidden.
        if (mc.level == null || me == null || mc.gui.hud.isHidden() || !SpeciesData.is(me, Species.GOAT)) {
            return;
        }

        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        Matrix4f mvp = camera.getViewRotationProjectionMatrix(new Matrix4f());
        float partial = delta.getGameTimeDeltaPartialTick(false);
        Vec3 eye = me.getEyePosition(partial);
        float yaw = me.getViewYRot(partial);
        // Same inset rectangle as the deer marks, using this class's insets.
        float cx = g.guiWidth() / 2.0f, cy = (TOP + g.guiHeight() - BOTTOM) / 2.0f;
        float ex = cx - SIDE, ey = (g.guiHeight() - BOTTOM - TOP) / 2.0f;

        int shown = 0;
        // The inflated box is a cube, so its corners reach past RANGE. The distance check below
        // trims them.
        for (Mob mob : mc.level.getEntitiesOfClass(Mob.class,
                me.getBoundingBox().inflate(RANGE), m -> m instanceof Enemy && m.isAlive() && !m.isInvisibleTo(me))) {
            Vec3 at = mob.getPosition(partial).add(0.0, mob.getBbHeight() / 2.0f, 0.0);
            // Measured from the eyes to the mob's mid-height.
            double distance = at.distanceTo(eye);
            if (distance > RANGE) {
                continue;
            }

            // On screen already: no arrow.
            Vector4f clip = mvp.transform(new Vector4f((float) (at.x - cam.x), (float) (at.y - cam.y),
                    (float) (at.z - cam.z), 1.0f));
            // Behind the camera (w at or below 0.05) counts as off screen.
            if (clip.w > 0.05f && Math.abs(clip.x / clip.w) <= 1.0f && Math.abs(clip.y / clip.w) <= 1.0f) {
                continue;
            }

            // Horizontal bearing relative to where you're facing: 0 = dead ahead, ±90 = off to a side.
            float toward = (float) Math.toDegrees(Math.atan2(-(at.x - eye.x), at.z - eye.z));
            double rel = Math.toRadians(Mth.wrapDegrees(toward - yaw));
            float dx = (float) Math.sin(rel), dy = (float) -Math.cos(rel);

            // Push along the bearing out to the edge of the inset rectangle.
            float tx = Math.abs(dx) < 1.0e-4f ? Float.MAX_VALUE : ex / Math.abs(dx);
            float ty = Math.abs(dy) < 1.0e-4f ? Float.MAX_VALUE : ey / Math.abs(dy);
            // t reaches the nearer inset edge. A near-zero component yields MAX_VALUE and defers
            // to the other axis.
            float t = Math.min(tx, ty);

            // 1 at the eyes and 0 at 16 blocks. A mob 4 blocks away gives 0.75.
            float near = (float) Mth.clamp(1.0 - distance / RANGE, 0.0, 1.0);
            // The angle turns the arrow's +x tip toward the mob.
            mark(g, cx + dx * t, cy + dy * t, (float) Math.atan2(dy, dx), near);
            if (++shown >= MAX_MARKS) {
                break;
            }
        }
    }

    /** Shadow, outline, then fill; size and opacity grow with nearness. */
    private static void mark(GuiGraphicsExtractor g, float x, float y, float angle, float near) {
        // At near 0.75: len = 5 + round(2.25) = 7, half = 3 + round(1.5) = 5, and alpha is about
        // 0.89.
        int len = 5 + Math.round(3.0f * near), half = 3 + Math.round(2.0f * near);
        float alpha = 0.55f + 0.45f * near;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The shadow is offset 2 pixels down-right from the arrow.
        pose.translate(x + 2.0f, y + 2.0f);
        pose.rotate(angle);
        arrow(g, 1, len + 2, half + 1, Ui.alpha(0x99000000, alpha)); // soft drop shadow first
        pose.popMatrix();

        pose.pushMatrix();
        pose.translate(x, y);
        pose.rotate(angle);
        // The outline has its tip at 1, is 2 longer and 1 taller per side. It shows one pixel past
        // the fill at tip, base and both flanks.
        arrow(g, 1, len + 2, half + 1, Ui.alpha(0xFF0E0C0A, alpha));
        arrow(g, 0, len, half, Ui.alpha(0xFFFF4D4D, alpha));
        pose.popMatrix();
    }

    /** Pixel columns stepping from the base ({@code tip - len}) to the tip ({@code tip}), narrowing
     *  toward the tip. */
    private static void arrow(GuiGraphicsExtractor g, int tip, int len, int half, int color) {
        for (int i = 0; i < len; i++) {
            // Height falls linearly toward the tip but never below 1. With half 3 and len 5, the
            // first column is 3 and the last rounds 0.6 up to 1.
            int h = Math.max(1, Math.round(half * (len - i) / (float) len));
            int x = tip - len + i;
            // Each column spans -h to h, so it is 2h pixels tall and centred on the arrow's axis.
            g.fill(x, -h, x + 1, h, color);
        }
    }

    private GoatFx() {
    }
}
