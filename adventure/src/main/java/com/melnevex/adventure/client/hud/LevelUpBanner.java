/*
 * Watches the local player's adventure level on each client tick and, when it rises, records the
 * new level and the points and pack slots gained, plays two UI sounds and stamps a start time. A
 * layer drawn above all other GUI layers then animates a ring, sparks, a scaling medallion and the
 * gain text from that start time until DURATION has passed. The tick and draw methods share only
 * the static fields: a startedAt of zero means nothing is playing, and draw sets it back to zero
 * once the time is up. A change of player object, including to null, forgets the remembered level,
 * so joining a world does not trigger the banner.
 */
package com.melnevex.adventure.client.hud;

import com.melnevex.adventure.pack.PackLayout;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** The banner that greets a level-up, a short medallion flourish near the top of the screen. */
public final class LevelUpBanner {
    /** Seconds the whole banner plays. */
    private static final float DURATION = 4.2f;

    private static LocalPlayer seenPlayer;
    /**
     * A value of -1 means no level has been read for the current player yet, so the first reading
     * is only recorded and never counts as a gain.
     */
    private static int seenLevel = -1;
    private static int shownLevel;
    private static int shownPoints;
    private static int shownSlots;
    private static long startedAt;

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(Identifier.fromNamespaceAndPath("melnevex_adventure", "level_up"), (g, t) -> draw(g));
    }

    public static void tick(ClientTickEvent.Post event) {
        var player = Minecraft.getInstance().player;
        if (player != seenPlayer) {
            seenPlayer = player; // a fresh world is not a level-up
            seenLevel = -1;
        }
        if (player == null) return;
        var profile = AdventureData.peek(player);
        if (profile.isEmpty()) return;
        int level = profile.get().level();
        // One banner covers any jump: with seenLevel 4 and level 6, shownLevel is 6 and
        // shownPoints is pointsForLevel(6) minus pointsForLevel(4). A drop in level only updates
        // seenLevel.
        if (seenLevel >= 0 && level > seenLevel) {
            shownLevel = level;
            shownPoints = AdventureLevels.pointsForLevel(level) - AdventureLevels.pointsForLevel(seenLevel);
            // Both capacities use 0 as the second argument, so the difference is the slot gain
            // from the level alone; the slot line is drawn only when it is positive.
            shownSlots = PackLayout.capacity(level, 0) - PackLayout.capacity(seenLevel, 0);
            startedAt = System.nanoTime();
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.15f, 0.75f));
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 1.0f));
        }
        seenLevel = level;
    }

    private static void draw(GuiGraphicsExtractor g) {
        // Zero startedAt is the idle marker set on expiry, and a hidden HUD skips drawing without
        // stopping the clock.
        if (startedAt == 0L || Minecraft.getInstance().gui.hud.isHidden()) return;
        float age = (System.nanoTime() - startedAt) / 1_000_000_000f;
        if (age > DURATION) {
            startedAt = 0L;
            return;
        }

        // The grow-in runs over the first 0.45 seconds and feeds the medallion's scale, which goes
        // from 0.6 to 1.0.
        float in = Ui.easeOutBack(age / 0.45f);
        // The fade rises over the first 0.25 seconds and falls from 3.6 seconds over 0.6 seconds,
        // so it ends at 4.2, the same as DURATION; the smaller of the two wins.
        float fade = Math.min(Ui.easeOutCubic(age / 0.25f), 1f - Ui.easeInOut((age - 3.6f) / 0.6f));

        Font font = Minecraft.getInstance().font;
        float cx = g.guiWidth() / 2f;
        float cy = g.guiHeight() * 0.30f;

        float burst = Ui.easeOutCubic(age / 1.1f);
        if (burst < 1f) {
            Ui.ring(g, cx, cy, 20 + 60 * burst, 21.5f + 62 * burst, Ui.alpha(0xFFFFE0A0, (1f - burst) * 0.8f));
        }
        for (int i = 0; i < 12; i++) {
            // Twelve sparks spaced PI/6, or 30 degrees, apart, with the whole ring turned by 0.26
            // radians.
            double angle = Math.PI * i / 6.0 + 0.26;
            float t = Ui.easeOutCubic(age / 1.3f);
            float dist = 26 + 48 * t;
            float size = 2.2f * (1f - t) + 0.6f;
            // Each spark shrinks from 2.8 to 0.6 half-width while flying out from 26 to 74 units,
            // and is skipped once its easing reaches 1.
            if (t >= 1f) continue;
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(cx + (float) Math.cos(angle) * dist, cy + (float) Math.sin(angle) * dist);
            // A quarter turn of 45 degrees makes each square spark a diamond.
            pose.rotate((float) (Math.PI / 4));
            Ui.fillF(g, -size, -size, size, size, Ui.alpha(i % 2 == 0 ? 0xFFFFE0A0 : 0xFFFFB319, (1f - t) * fade));
            pose.popMatrix();
        }

        // The medallion with the new level's number.
        var pose = g.pose();
        pose.pushMatrix();
        // Translating to the centre, scaling, then translating back makes the medallion grow
        // around its own middle instead of the screen corner.
        pose.translate(cx, cy);
        pose.scale(0.6f + 0.4f * in, 0.6f + 0.4f * in);
        pose.translate(-cx, -cy);
        Ui.disk(g, cx, cy, 21, Ui.alpha(0xFFC77F00, fade));
        Ui.disk(g, cx, cy, 19.5f, Ui.alpha(0xFF1A140A, fade));
        Ui.arcGradient(g, cx, cy, 16, 19, -Math.PI / 2, Math.PI * 3 / 2, Ui.alpha(0xFFC77F00, fade), Ui.alpha(0xFFFFE0A0, fade));
        Component number = Component.literal(Integer.toString(shownLevel));
        // Numbers of three or more digits use a smaller scale so they stay inside the disk.
        float ns = shownLevel >= 100 ? 1.5f : 2f;
        Ui.textScaledCentered(g, font, number, cx, cy - (4 * ns) + 1, ns, Ui.alpha(0xFFFFE0A0, fade), true);
        pose.popMatrix();

        String eyebrow = Component.translatable("hud.melnevex_adventure.level_up").getString();
        int ew = Ui.eyebrowWidth(font, eyebrow);
        Ui.eyebrow(g, font, eyebrow, Math.round(cx - (float) ew / 2), Math.round(cy + 28), Ui.alpha(0xFFFFB319, fade));
        Ui.rule(g, Math.round(cx - 70), Math.round(cy + 39), 140, Ui.alpha(0xFFFFB319, 0.8f * fade));

        // The singular key is chosen only when exactly one point was gained.
        Component points = Component.translatable(
                shownPoints == 1 ? "hud.melnevex_adventure.gained_point" : "hud.melnevex_adventure.gained_points",
                shownPoints);
        Ui.textCentered(g, font, points, Math.round(cx), Math.round(cy + 43), Ui.alpha(0xFFF1E6D0, fade), true);
        if (shownSlots > 0) {
            Ui.textCentered(g, font,
                    Component.translatable("hud.melnevex_adventure.gained_slots", shownSlots),
                    Math.round(cx), Math.round(cy + 55), Ui.alpha(0xFF9BE34A, fade), true);
        }
    }

    private LevelUpBanner() {}
}
