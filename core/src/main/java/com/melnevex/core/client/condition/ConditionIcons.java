package com.melnevex.core.client.condition;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.client.ui.UiIcon;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * Icons for one condition: the effect's HUD icon or sprite, else a sprite, else an item render,
 * else a family glyph.
 */
public final class ConditionIcons {
    private ConditionIcons() {}

    /** The condition's icon drawn into a {@code size} square at {@code x,y}. */
    public static void icon(GuiGraphicsExtractor g, ConditionView view, int x, int y, int size, float alpha) {
        // Tint is white with the requested alpha, so sprites fade without changing colour.
        int white = ARGB.white(alpha);
        // The order of checks sets priority: a live instance, then a bare effect, then a sprite,
        // then an item, then the glyph.
        if (view.instance().isPresent()) {
            MobEffectInstance instance = view.instance().get();
            // A custom HUD icon wins; otherwise the vanilla sprite is drawn.
            if (IClientMobEffectExtensions.of(instance)
                    .extractHudIcon(instance, Minecraft.getInstance().gui.hud, g, x, y, size, size, white)) {
                return;
            }
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(instance.getEffect()),
                    x, y, size, size, white);
        } else if (view.effect().isPresent()) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(view.effect().get()),
                    x, y, size, size, white);
        } else if (view.sprite().isPresent()) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, view.sprite().get(), x, y, size, size, white);
        } else if (view.item().isPresent()) {
            // The view's item id is looked up in the registry and drawn as its default stack.
            Item item = BuiltInRegistries.ITEM.getValue(view.item().get());
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(x, y);
            // Item renders are 16 pixels, so this scales them to fill the square; for example size
            // 24 gives a scale of 1.5.
            pose.scale(size / 16f, size / 16f);
            // Item renders ignore the alpha; only the plate fades.
            g.fakeItem(item.getDefaultInstance(), 0, 0);
            pose.popMatrix();
        } else {
            // The glyph is drawn centred and 2 pixels narrower than the square, tinted with the
            // view's accent.
            glyph(view.family(), view.polarity())
                    .drawScaled(g, x + size / 2f, y + size / 2f, size - 2, Ui.alpha(view.accent(), alpha));
        }
    }

    /** The family glyph, used for whatever has no art of its own. */
    static UiIcon glyph(Family family, Polarity polarity) {
        return switch (family) {
            // These families always use the star, whatever their polarity.
            case CURSE, AFFLICTION, DREAM -> UiIcon.STAR;
            case COOLDOWN -> UiIcon.SPARK;
            // Any polarity other than boon or bane falls back to the spark.
            default -> polarity == Polarity.BOON ? UiIcon.PLUS
                    : polarity == Polarity.BANE ? UiIcon.MINUS : UiIcon.SPARK;
        };
    }

    /** The icon's plate: a shadowed, chamfered tile on an accent-tinted rim, a pip above for
     *  boons, a hatched lip for banes, and a solid expiry lip otherwise. {@code lip} 0..1 is the
     *  filled fraction of the lip. */
    public static void plate(GuiGraphicsExtractor g, int x, int y, int w, int h, Polarity polarity,
            int accent, float lip, float alpha) {
        // Layers are drawn back to front: a shadow offset by 2 pixels, the rim, and then the face
        // inset by 1 pixel.
        int body = 0xFF231F1B;
        // Shadow under the tile, then the rim, then the flat face.
        Ui.chamfer(g, x + 2, y + 2, w, h, 1, Ui.alpha(0x99000000, alpha));
        // The rim is 55% of the way from near-black to the accent colour.
        int edge = Ui.alpha(Ui.mix(0xFF0E0C0A, accent, 0.55f), alpha);
        Ui.chamfer(g, x, y, w, h, 1, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, Ui.alpha(body, alpha));
        switch (polarity) {
            case BOON -> { // pip up out of the top edge
                int pw = 6;
                // A 6-pixel pip centred on the top edge; it rises 2 pixels above the tile.
                int px = x + w / 2 - pw / 2;
                g.fill(px, y - 2, px + pw, y, edge);
                g.fill(px + 1, y - 1, px + pw - 1, y + 1, Ui.alpha(accent, alpha));
            }
            case BANE -> { // hatched lip along the bottom
                // Lip width scales the inner width by lip clamped to 0..1; for example w=18 and
                // lip=0.5 give 8 pixels.
                int fill = Math.round((w - 2) * Math.clamp(lip, 0f, 1f));
                if (fill > 0) Ui.hatch(g, x + 1, y + h - 4, fill, 3, Ui.alpha(accent, alpha), 3);
            }
            default -> { }
        }
        // Solid expiry lip for everything else while it is not full.
        if (polarity != Polarity.BANE && lip < 1f) {
            int fill = Math.round((w - 2) * Math.clamp(lip, 0f, 1f));
            if (fill > 0) {
                g.fill(x + 1, y + h - 3, x + 1 + fill, y + h - 1, Ui.alpha(accent, alpha));
            }
        }
    }
}
