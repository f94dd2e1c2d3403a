package com.melnevex.adventure.client.species;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.screen.WakingScreen;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiTrail;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The title card shown when the player wakes: a plate in the species' color, the
 * species icon in a ring that bursts open, the omen's name above, the species name
 * stamped in large type, a row of paw prints, and the coat line with a "called"
 * chip for players who are called. With reduced motion every animation jumps to
 * its end and only the fade runs.
 */
public final class WakingTitleHud {

    /** How long the title stays up, in seconds. */
    static final float DURATION = 4.4f;

    private static @Nullable Species species;
    private static @Nullable Omen omen;

    /** Coat index of the shown species. */
    private static int coat;

    /** Whether to show the "called" chip. */
    private static boolean called;
    /** Armed by {@link #show}; 0 = hidden. */
    private static long startedAt;

    static void register(final RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("melnevex_adventure", "waking_title"),
                (g, t) -> draw(g));
    }

    /**
     * Start the title card.
     *
     * @param species the species the player woke as
     * @param coat    the coat index
     * @param omen    the omen, or null to show none
     * @param called  whether to show the "called" chip
     */
    public static void show(final Species species, final int coat,
                            @Nullable final Omen omen,
                            final boolean called) {
        WakingTitleHud.species = species;
        WakingTitleHud.coat = coat;
        WakingTitleHud.omen = omen;
        WakingTitleHud.called = called;
        startedAt = System.nanoTime();
    }

    /** Capture-only clock seek — stage a frame at a given point of the card. */
    static void showAt(final Species species, final int coat,
                       @Nullable final Omen omen,
                       final boolean called,
                       final float at) {
        show(species, coat, omen, called);
        // The offset is converted from seconds to nanoseconds: at = 1.5 moves startedAt back
        // 1,500,000,000 ns.
        startedAt -= (long) (at * 1e9); // started "at" seconds ago
    }

    private static void draw(final GuiGraphicsExtractor g) {
        // A startedAt of 0 means hidden; show() always sets it from nanoTime.
        if (startedAt == 0 || species == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden()) return; // hidden HUD: the clock keeps running, nothing is drawn
        float t = (System.nanoTime() - startedAt) / 1_000_000_000f;
        // Resetting startedAt hides the card from the next frame on without clearing the fields.
        if (t > DURATION) {
            startedAt = 0;
            return;
        }
        // Reduced motion: the animations jump to their end, only the fade runs.
        boolean calm = ConditionConfig.reducedMotion();
        Font font = mc.font;
        // Everything rides one fade.
        float enter = 0.30f;
        float leave = 0.80f;
        // Only the calm path fades in over 0.30 s and out over the last 0.80 s; the animated path
        // shows at full alpha at once and fades out over the last 0.6 s, from t = 3.8 to 4.4.
        float fade = calm
                ? Math.min(Ui.easeOutCubic(t / enter),
                        1f - Ui.easeInOut((t - (DURATION - leave)) / leave))
                : Math.min(1f, 1f - Ui.easeInOut((t - (DURATION - 0.6f)) / 0.6f));

        float cx = g.guiWidth() / 2f;
        float cy = g.guiHeight() * 0.28f;
        int color = species.color();
        // The plate is sized to the name at its stamped scale.
        Component name = Component.translatable(species.langKey());
        int nw = font.width(name);
        int scale = 3;
        // The plate is wide enough for the name at 3× plus 16 px margins, and never narrower than
        // 150: a 60-px name gives 180 + 32 = 212.
        int plateW = Math.max(nw * scale, 150) + 32;
        int plateH = 74;
        int plateTop = Math.round(cy + 12);

        // ── THE PLATE — pops in and takes the species' color.
        //    Drawn first so the eye and name sit on it.
        float drop = calm ? 1f : Ui.easeOutBack((t - 0.05f) / 0.30f); // overshoot-settle
        // Before t = 0.05 the eased value is not positive and the plate is skipped, so the icon
        // appears first.
        if (drop > 0) {
            Matrix3x2fStack p = g.pose();
            p.pushMatrix();
            p.translate(cx, plateTop + plateH / 2f);
            p.scale(0.85f + 0.15f * drop, 0.85f + 0.15f * drop);
            p.translate(-cx, -(plateTop + plateH / 2f));
            int px = Math.round(cx - plateW / 2f);
            // Doubling drop makes the plate reach full fade alpha halfway through its pop, before
            // the overshoot settles.
            float pa = fade * Math.min(1f, drop * 2f); // solid early, then the ride
            Ui.chamfer(g, px + 3, plateTop + 3, plateW, plateH, 2, Ui.alpha(0x99000000, pa));    // drop shadow
            Ui.chamfer(g, px, plateTop, plateW, plateH, 2, Ui.alpha(0xFF0E0C0A, pa));
            g.fill(px + 1, plateTop + 1, px + plateW - 1, plateTop + plateH - 1,
                    Ui.alpha(0xFF231F1B, pa)); // panel
            g.fill(px + 1, plateTop + 1, px + plateW - 1, plateTop + 3,
                    Ui.alpha(color, pa));      // the species' color across the plate's top
            p.popMatrix();
        }

        // ── THE BURST — a color ring widening from the icon.
        float burst = calm ? 1f : Ui.easeOutCubic(t / 0.9f);
        // Once the burst completes, or always with reduced motion, the ring is not drawn.
        if (burst < 1f) {
            float r = 24 + 72 * burst;
            Ui.ring(g, cx, cy, 22 + 70 * burst, r, Ui.alpha(color, (1f - burst) * 0.9f));
        }

        // ── THE ICON — stacked disks with the species icon, scaling in.
        float stamp = calm ? 1f : Ui.easeOutBack(t / 0.35f);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(0.5f + 0.5f * stamp, 0.5f + 0.5f * stamp);
        pose.translate(-cx, -cy);
        Ui.disk(g, cx + 3, cy + 3, 21, Ui.alpha(0x99000000, fade));
        Ui.disk(g, cx, cy, 21, Ui.alpha(0xFF0E0C0A, fade));
        Ui.disk(g, cx, cy, 20, Ui.alpha(color, fade));                    // the colored rim
        Ui.disk(g, cx, cy, 17, Ui.alpha(0xFF0E0C0A, fade));
        Ui.disk(g, cx, cy, 16, Ui.alpha(0xFF231F1B, fade));
        AdventureIcons.rpg(g, AdventureIcons.Rpg.species(species), cx, cy, 22,
                Ui.alpha(color, fade));                                    // the icon in its color
        pose.popMatrix();

        // ── THE OMEN — its name above the icon, in the omen's color.
        //    Nothing renders when there is no omen.
        if (omen != null) {
            String marked = Component.translatable(omen.langKey()).getString()
                    .toUpperCase(Locale.ROOT);
            int ow = Ui.eyebrowWidth(font, marked);
            float rev = calm ? 1f : Ui.easeOutCubic((t - 0.50f) / 0.30f);
            Ui.eyebrow(g, font, marked, Math.round(cx - ow / 2f), Math.round(cy - 36),
                    Ui.alpha(WakingScreen
                            .readable(omen.color()), fade * rev));
        }

        // ── THE NAME — starts oversized and settles to its scale.
        float hit = 0.18f;
        // The name stays hidden until 0.18 s, then settles over 0.22 s from 1.35× the stamped
        // scale (3 × 1.35 = 4.05) down to 3×.
        float nt = calm ? 1f : (t - hit) / 0.22f; // 0..1 across the settle
        if (nt > 0) {
            float squash = 3.0f * (1f + 0.35f * (1f - Ui.easeOutCubic(nt)));
            float w = font.width(name) * squash;
            float nx = cx - w / 2f;
            float ny = cy + 28;
            float na = fade * Math.min(1f, nt * 3f);
            Ui.textScaled(g, font, name, nx + 0.75f * squash, ny + 0.75f * squash,
                    squash, Ui.alpha(0xFF0E0C0A, na), false);
            Ui.textScaled(g, font, name, nx, ny, squash, Ui.alpha(color, na), false);
        }

        // ── THE PAWS — prints appearing one by one below the name.
        float walk = calm ? 1f : Math.clamp((t - 0.45f) / 0.9f, 0f, 1f);
        int tx = Math.round(cx - 69 / 2f);
        int ty = Math.round(cy + 58);
        for (int i = 0; i < 9; i++) { // nine prints, alternating height; the middle one in full color
            // Prints show at walk·9 ≥ i + 0.5, so the first print needs walk ≥ 0.056 and all nine
            // are shown by walk ≥ 0.944, about t = 1.30.
            if (walk * 9 < i + 0.5f) break;
            UiTrail.print(g, tx + i * 8, ty + (i % 2 == 0 ? 2 : 0),
                    Ui.alpha(i == 4 ? color : Ui.mix(color, 0xFF0E0C0A, 0.35f), fade));
        }

        // ── THE COAT LINE — the coat the player woke with, plus the "called" chip.
        float audit = calm ? 1f : Ui.easeOutCubic((t - 0.90f) / 0.35f);
        if (audit > 0) {
            Component sub = Component.translatable("gui.melnevex_adventure.waking.coat",
                    Component.translatable(species.langKey() + ".coat." + coat));
            int sw = font.width(sub);
            int chipW = called ? Ui.eyebrowWidth(font, calledWord()) + 8 : 0;
            // The chip plus its 8-px gap joins the band width so text and chip are centered
            // together.
            int bandW = sw + (called ? chipW + 8 : 0);
            int sx = Math.round(cx - bandW / 2f);
            int sy = Math.round(cy + 70);
            Ui.textOutlined(g, font, sub, sx, sy,
                    Ui.alpha(0xFFF1E6D0, fade * audit), Ui.alpha(0xFF0E0C0A, fade * audit));
            if (called) {
                // The chip starts 8 px after the coat text and sits 2 px higher to frame the text
                // inside its 12-px height.
                int cx2 = sx + sw + 8;
                Ui.chamfer(g, cx2 + 2, sy - 2 + 2, chipW, 12, 1, Ui.alpha(0x99000000, fade * audit)); // shadow
                Ui.chamfer(g, cx2, sy - 2, chipW, 12, 1, Ui.alpha(0xFF0E0C0A, fade * audit));
                g.fill(cx2 + 1, sy - 2 + 1, cx2 + chipW - 1, sy - 2 + 11, Ui.alpha(0xFFFFB319, fade * audit));
                Ui.eyebrow(g, font, calledWord(), cx2 + 4, sy, Ui.alpha(0xFF0E0C0A, fade * audit));
            }
        }
    }

    /** The upper-cased "called" chip text. */
    private static String calledWord() {
        return Component.translatable(
                "gui.melnevex_adventure.waking.called").getString().toUpperCase(Locale.ROOT);
    }

    private WakingTitleHud() {
    }
}
