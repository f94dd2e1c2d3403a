/*
 * Each frame, draws health bars for living entities within RANGE of the player, in a layer
 * registered below the vanilla crosshair. draw projects a point above each candidate's head
 * through the camera's view-projection matrix to screen coordinates, keeps only those on screen
 * and in cached line of sight, sorts them far to near and hands each to bar. Three maps keyed by
 * entity id carry state from frame to frame: eased health values, the time each bar was last
 * drawn, and line-of-sight results. All three are pruned at the end of each draw, and
 * line-of-sight checks are capped per frame by a budget.
 */
package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.rpg.Affix;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Health bars drawn above nearby mobs that are hostile, scaled, hurt or under the crosshair,
 * with the mob's level badge and, when close, elite or targeted, its affixes and name.
 * A bar is shown only while the player has line of sight to the mob, checked every few
 * ticks rather than every frame.
 */
public final class MobBarsHud {

    /** Bars appear out to here. */
    private static final double RANGE = 24.0;
    /**
     * Bar size in GUI units before the per-mob distance scale is applied.
     */
    private static final int BAR_W = 44;
    private static final int BAR_H = 5;

    /** Game ticks between line-of-sight checks for one mob. */
    static final int SIGHT_TICKS = 5;
    /** Most line-of-sight checks in one frame. */
    static final int SIGHT_CHECKS = 8;
    /**
     * Per-mob eased health, whose shown and ghost values persist across frames so the bar can
     * trail a lighter segment behind a fresh loss.
     */
    private final Map<Integer, UiValue> health = new HashMap<>();
    /**
     * System.nanoTime of the last frame each mob passed the filters in draw; this drives eviction
     * from the health map.
     */
    private final Map<Integer, Long> lastSeen = new HashMap<>();
    /** Cached line-of-sight results by entity id; {@code at} is the game time of the check. */
    private final Map<Integer, Sight> sight = new HashMap<>();

    private record Sight(long at, boolean visible) {}

    public static void register(RegisterGuiLayersEvent event) {
        // One instance for the game: the bars' memory has to outlive every frame.
        MobBarsHud hud = new MobBarsHud();
        event.registerBelow(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_adventure", "mob_bars"), hud::draw);
    }

    /** A mob whose bar is drawn this frame, with its screen position and distance. */
    private record Shown(LivingEntity mob, float x, float y, double distance) {}

    private void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.gui.hud.isHidden()) return;

        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 cam = camera.position();
        // The matrix carries view rotation and projection but no camera translation, which is why
        // positions are made camera-relative before transforming.
        Matrix4f mvp = camera.getViewRotationProjectionMatrix(new Matrix4f());
        // The partial tick interpolates the mob's position between game ticks so bars follow
        // moving mobs smoothly.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        long now = System.nanoTime();
        long tick = mc.level.getGameTime();
        // Spent one per line-of-sight check; once it is spent, mobs keep their old result, or wait
        // for a later frame if they were never checked.
        int checks = SIGHT_CHECKS;

        List<Shown> shown = new ArrayList<>();
        for (LivingEntity mob : mc.level.getEntitiesOfClass(LivingEntity.class,
                mc.player.getBoundingBox().inflate(RANGE))) {
            // Cheap exclusions first: the viewer, players, dead and invisible mobs.
            if (mob == mc.getCameraEntity() || mob instanceof Player) continue;
            if (!mob.isAlive() || mob.isInvisible()) continue;
            // Mobs marked scaled by RpgData count as hostile even when not of type Enemy.
            boolean hostile = mob instanceof Enemy || RpgData.mob(mob).scaled();
            boolean interesting = hostile || mob.getHealth() < mob.getMaxHealth()
                    || mc.crosshairPickEntity == mob;
            if (!interesting) continue;

            // The bar's anchor sits 0.55 blocks above the top of the mob's bounding box.
            Vec3 at = mob.getPosition(partial).add(0, mob.getBbHeight() + 0.55, 0);
            Vector4f clip = mvp.transform(new Vector4f((float) (at.x - cam.x),
                    (float) (at.y - cam.y), (float) (at.z - cam.z), 1f));
            // A w at or below zero means the point is behind the camera; the small margin also
            // avoids dividing by values near zero.
            if (clip.w <= 0.05f) continue; // behind the eye
            float nx = clip.x / clip.w;
            float ny = clip.y / clip.w;
            // Normalized coordinates span -1 to 1; the 1.1 limit still draws bars whose anchor is
            // just past the screen edge.
            if (Math.abs(nx) > 1.1f || Math.abs(ny) > 1.1f) continue; // off-screen

            Sight seen = sight.get(mob.getId());
            // Example: a result taken at tick 100 is reused through tick 104 and retaken at tick
            // 105 if budget remains.
            if ((seen == null || tick - seen.at() >= SIGHT_TICKS || tick < seen.at()) && checks > 0) {
                // Re-check when stale or when game time went backwards, within this frame's budget.
                checks--;
                seen = new Sight(tick, mc.player.hasLineOfSight(mob));
                sight.put(mob.getId(), seen);
            }
            // A null result means the mob was never checked and the budget ran out, so it is
            // skipped until a later frame.
            if (seen == null || !seen.visible()) continue;

            // Maps normalized coordinates to GUI pixels, flipping y because normalized y points up
            // and screen y points down; nx = 0 lands at half the GUI width.
            float sx = (nx * 0.5f + 0.5f) * g.guiWidth();
            float sy = (1f - (ny * 0.5f + 0.5f)) * g.guiHeight();
            shown.add(new Shown(mob, sx, sy, at.distanceTo(cam)));
            lastSeen.put(mob.getId(), now);
        }
        shown.sort(Comparator.comparingDouble(Shown::distance).reversed()); // far bars draw under near ones
        for (Shown s : shown) bar(g, mc, s);

        // Forget mobs unseen for five seconds, or the maps grow for the whole session.
        health.keySet().removeIf(id -> now - lastSeen.getOrDefault(id, 0L) > 5_000_000_000L);
        // Health entries are created only in bar, which can return early on fade, so lastSeen may
        // hold ids with no health entry; those go once they are over five seconds old.
        lastSeen.keySet().removeIf(id -> !health.containsKey(id)
                && now - lastSeen.get(id) > 5_000_000_000L);
        // Sight results older than SIGHT_TICKS * 20 ticks, or stamped after the current game time,
        // are dropped.
        sight.values().removeIf(v -> tick - v.at() > SIGHT_TICKS * 20L || tick < v.at());
    }

    private void bar(GuiGraphicsExtractor g, Minecraft mc, Shown s) {
        LivingEntity mob = s.mob();
        MobInfo info = RpgData.mob(mob);
        // Example: at distance 13 the scale is 1.25 - 13/26 = 0.75; at 0 it is clamped to 1.15,
        // and from 18.2 on it is clamped to 0.55.
        float scale = (float) Mth.clamp(1.25 - s.distance() / (RANGE + 2), 0.55, 1.15);
        // Fully opaque up to 18 blocks, fading to zero at RANGE; bars past about 23.9 blocks are
        // not drawn.
        float fade = (float) Mth.clamp((RANGE - s.distance()) / 6.0, 0.0, 1.0);
        if (fade <= 0.02f) return;

        UiValue hp = health.computeIfAbsent(mob.getId(), id -> new UiValue());
        // A floor of 1 keeps the width ratios below from dividing by zero.
        float max = Math.max(1f, mob.getMaxHealth());
        hp.update(Mth.clamp(mob.getHealth(), 0f, max));

        boolean targeted = mc.crosshairPickEntity == mob;
        // Colour priority is champion, then elite, then Enemy, then green for everything else.
        int color = info.champion() ? 0xFFFFB319 : info.elite() ? 0xFFB78CFF
                : mob instanceof Enemy ? 0xFFFF4D4D : 0xFF9BE34A;

        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(s.x(), s.y());
        pose.scale(scale, scale);
        int x = -BAR_W / 2;
        int y = 0;
        Ui.roundRect(g, x - 1, y - 1, BAR_W + 2, BAR_H + 2, 3, Ui.alpha(0xFF0E0C0A, 0.85f * fade));
        g.fill(x, y, x + BAR_W, y + BAR_H, Ui.alpha(Ui.shade(color, 0.22f), 0.9f * fade));
        // Example: max 20, ghost 15, shown 10 gives ghost 33 and fill 22 units, so a light strip
        // covers units 22 to 33.
        int ghost = Math.round(BAR_W * Mth.clamp(hp.ghost / max, 0f, 1f));
        int fill = Math.round(BAR_W * Mth.clamp(hp.shown / max, 0f, 1f));
        if (ghost > fill) g.fill(x + fill, y, x + ghost, y + BAR_H, Ui.alpha(0xFFFFF2E6, 0.75f * fade));
        if (fill > 0) {
            g.fillGradient(x, y, x + fill, y + BAR_H, Ui.alpha(Ui.shade(color, 1.25f), fade),
                    Ui.alpha(Ui.shade(color, 0.75f), fade));
            // A one-unit white highlight runs along the top edge of the filled part.
            g.fill(x, y, x + fill, y + 1, Ui.alpha(0xFFFFFFFF, 0.35f * fade));
        }

        Font font = mc.font;
        if (info.scaled()) {
            String lvl = Integer.toString(info.level());
            int bw = font.width(lvl) + 6;
            // The level badge sits just left of the bar, tinted 35 percent toward the bar colour.
            Ui.roundRect(g, x - bw - 2, y - 3, bw, BAR_H + 6, 3, Ui.alpha(Ui.mix(0xFF1C1915, color, 0.35f), 0.95f * fade));
            g.text(font, lvl, x - bw + 1, y - 1, Ui.alpha(0xFFF1E6D0, fade), false);
        }
        if (info.elite() || targeted || s.distance() < 8) {
            MutableComponent name = Component.empty();
            // Each affix name is prefixed in its own colour and followed by a space.
            for (Affix a : Affix.of(info.affixes()))
                name.append(Component.translatable(a.langKey()).withColor(a.color())).append(" ");
            name.append(mob.getDisplayName().copy().withColor(0xFFF1E6D0));
            int nw = font.width(name);
            float ns = 0.8f;
            pose.pushMatrix();
            // The name line sits 11 units above the bar and is drawn at 0.8 scale; nw is measured
            // unscaled and used in the scaled space, where -nw/2 centres it.
            pose.translate(0, y - 11);
            pose.scale(ns, ns);
            if (info.elite()) {
                AdventureIcons.rpg(g, AdventureIcons.Rpg.ELITE, -nw / 2f - 7, 4, 9, Ui.alpha(color, fade));
            }
            Ui.textOutlined(g, font, name, -nw / 2, 0, Ui.alpha(0xFFFFFFFF, fade), Ui.alpha(0xC0000000, fade));
            pose.popMatrix();
        }
        if (targeted) {
            // Example: a shown health of 7.3 with max 20 reads 8 / 20, because shown health is
            // rounded up.
            String text = Mth.ceil(hp.shown) + " / " + Math.round(max);
            pose.pushMatrix();
            pose.translate(0, y + BAR_H + 2);
            pose.scale(0.7f, 0.7f);
            Ui.textOutlined(g, font, Component.literal(text), -font.width(text) / 2, 0,
                    0xFFCDBFA5, 0xC0000000);
            pose.popMatrix();
        }
        pose.popMatrix();
    }
}
