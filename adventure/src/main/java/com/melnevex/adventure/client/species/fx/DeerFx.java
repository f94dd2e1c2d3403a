/*
 * Keen Ears for the deer species. A "deer_ears" dispatch decodes a position from its first three
 * values and plays a local bamboo-break sound there. It then records a Heard entry keyed by the
 * dispatch data. A GUI layer reads and prunes the same HEARD list each frame. For a deer player
 * with the HUD visible, it pins a bracket on the screen edge for each recorded sound whose
 * position is off screen. Brackets fade out over MARK_TICKS.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.client.species.FxDispatch;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.core.client.ui.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Keen Ears: a sound heard off screen leaves a bracket pinned to the screen edge in the direction
 * of the sound, pointing toward it, for a short while. Drawn in a layer below the crosshair.
 */
public final class DeerFx {
    /** How long a bracket lingers. */
    static final int MARK_TICKS = 30;
    /** Screen-edge insets for the brackets. */
    static final int SIDE = 16, TOP = 16, BOTTOM = 66;

    /**
     * The source's entity id, where it was heard, and the game tick it was heard.
     */
    private record Heard(int id, Vec3 at, long tick) {
    }

    private static final List<Heard> HEARD = new ArrayList<>();

    public static void register(IEventBus modBus) {
        FxDispatch.register("deer_ears", fx -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || fx.values().size() < 3) {
                return;
            }
            Vec3 at = new Vec3(Double.longBitsToDouble(fx.values().get(0)),
                    Double.longBitsToDouble(fx.values().get(1)), Double.longBitsToDouble(fx.values().get(2)));
            // Play a local copy of the sound at its source.
            mc.getSoundManager().play(new SimpleSoundInstance(SoundEvents.BAMBOO_BREAK, SoundSource.HOSTILE,
                    0.9F, 1.55F, mc.level.getRandom(), at.x, at.y, at.z));
            // One mark per id. A new sound from the same source restarts its timer.
            HEARD.removeIf(h -> h.id() == fx.data());
            HEARD.add(new Heard(fx.data(), at, mc.level.getGameTime()));
        });
        // The layer is registered on the mod bus.
        modBus.addListener(DeerFx::registerLayers);
    }

    private static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerBelow(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_adventure", "deer_keen_ears"), DeerFx::draw);
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (mc.level == null || me == null) {
            // Cleared with no world, so marks never outlive their level.
            HEARD.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Drops marks older than 30 ticks and marks stamped later than now, which occurs if game
        // time went backwards. This runs before the species and HUD checks, so the list cannot
        // build up while nothing is drawn.
        HEARD.removeIf(h -> now - h.tick() > MARK_TICKS || now < h.tick());
        if (HEARD.isEmpty() || mc.gui.hud.isHidden() || !SpeciesData.is(me, Species.DEER)) {
            return;
        }

        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        Matrix4f mvp = camera.getViewRotationProjectionMatrix(new Matrix4f());
        float partial = delta.getGameTimeDeltaPartialTick(false);
        Vec3 eye = me.getEyePosition(partial);
        float yaw = me.getViewYRot(partial);
        // cy is the centre of the band between TOP and the screen height minus BOTTOM. ex and ey
        // are the half-extents of the inset rectangle. On a 480x270 GUI: cx=240, cy=110, ex=224,
        // ey=94.
        float cx = g.guiWidth() / 2.0f, cy = (TOP + g.guiHeight() - BOTTOM) / 2.0f;
        float ex = cx - SIDE, ey = (g.guiHeight() - BOTTOM - TOP) / 2.0f;

        for (Heard h : HEARD) {
            // Follow the source while it's loaded; otherwise use the spot where it was heard.
            Entity e = mc.level.getEntity(h.id());
            // Aims at mid-height of a live source.
            Vec3 at = e != null && e.isAlive() ? e.getPosition(partial).add(0.0, e.getBbHeight() / 2.0f, 0.0) : h.at();

            // Already on screen: no bracket needed.
            Vector4f clip = mvp.transform(new Vector4f((float) (at.x - cam.x), (float) (at.y - cam.y),
                    (float) (at.z - cam.z), 1.0f));
            // w at or below 0.05 means the point is behind or at the camera, so it counts as off
            // screen. Otherwise both normalised coordinates within plus or minus 1 mean it is
            // visible.
            if (clip.w > 0.05f && Math.abs(clip.x / clip.w) <= 1.0f && Math.abs(clip.y / clip.w) <= 1.0f) {
                continue;
            }

            // Pinned to the inset rectangle (ex/ey), along the line from the crosshair toward the sound.
            float toward = (float) Math.toDegrees(Math.atan2(-(at.x - eye.x), at.z - eye.z));
            double rel = Math.toRadians(Mth.wrapDegrees(toward - yaw));
            // A relative angle of 0 gives (0, -1), straight up the screen. A relative angle of 90
            // gives (1, 0), to the right.
            float dx = (float) Math.sin(rel), dy = (float) -Math.cos(rel);
            // Steps to each edge along the direction. A near-zero component gives MAX_VALUE, so
            // the other axis decides.
            float tx = Math.abs(dx) < 1.0e-4f ? Float.MAX_VALUE : ex / Math.abs(dx);
            float ty = Math.abs(dy) < 1.0e-4f ? Float.MAX_VALUE : ey / Math.abs(dy);
            // The nearer edge wins. For a relative angle of 90, t = ex and the mark sits at x =
            // width - SIDE.
            float t = Math.min(tx, ty);
            // Runs 0 to 1 over the mark's life, smoothed by the partial tick.
            float age = (now - h.tick() + partial) / MARK_TICKS;
            mark(g, cx + dx * t, cy + dy * t, (float) Math.atan2(dy, dx), age);
        }
    }

    /** Two concentric brackets pointed at the sound, fading in and out with age: a shadow pass
     *  down-right, a dark outline, then the deer colour. */
    private static void mark(GuiGraphicsExtractor g, float x, float y, float angle, float age) {
        // Fades in over the first 15% and out over the last 40%. Age 0.075 and age 0.8 both give
        // 0.5.
        float alpha = age < 0.15f ? age / 0.15f : 1.0f - Math.max(0.0f, (age - 0.6f) / 0.4f);
        if (alpha <= 0.0f) {
            return;
        }
        // Starts at 1.35 times size and shrinks to 1 by age 0.2.
        float flick = 1.0f + 0.35f * Math.max(0.0f, 1.0f - age / 0.2f);
        Matrix3x2fStack pose = g.pose();
        for (int layer = 0; layer < 3; layer++) {
            // Only the shadow layer is offset, 2 pixels down-right.
            int d = layer == 0 ? 2 : 0;
            int color = layer == 0 ? Ui.alpha(0x99000000, alpha)
                    : layer == 1 ? Ui.alpha(0xFF0E0C0A, alpha) : Ui.alpha(Species.DEER.color(), alpha);
            float width = layer == 2 ? 1.0f : 1.75f;
            pose.pushMatrix();
            pose.translate(x + d, y + d);
            pose.rotate(angle);
            for (int ring = 0; ring < 2; ring++) {
                float r = (4 + ring * 4) * flick;
                // Radii 4 and 8 are scaled by flick. Each ring is passed bounds of r plus or minus
                // width.
                Ui.arc(g, 0.0f, 0.0f, r - width, r + width, -0.9, 0.9, color);
            }
            // A 3x3 centre dot.
            Ui.fillF(g, -1.5f, -1.5f, 1.5f, 1.5f, color);
            pose.popMatrix();
        }
    }

    private DeerFx() {
    }
}
