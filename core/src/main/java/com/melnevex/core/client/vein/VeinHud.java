package com.melnevex.core.client.vein;

import com.melnevex.core.client.ui.Ui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

// What the miner shows under the crosshair: how many more blocks one swing takes,
// in warning colours with a worn or fall note when that applies, or a faint note
// when the tool or sneaking keeps the miner from engaging.
final class VeinHud {
    private VeinHud() {}

    static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing draws while the HUD is hidden, a screen is open, or there is no player.
        if (mc.gui.hud.isHidden() || mc.gui.screen() != null || mc.player == null) return;
        int cx = g.guiWidth() / 2, y = g.guiHeight() / 2 + 8;
        switch (VeinPreview.why()) {
            case SHOWN -> {
                VeinPreview.Shown shown = VeinPreview.shown();
                // A plan with no extra blocks shows nothing rather than "+0".
                if (shown == null || shown.plan().count() == 0) return;
                Component count = Component.literal("+" + shown.plan().count());
                // Fall takes precedence over worn when both apply.
                if (shown.worn() || shown.fall()) {
                    Component worn = Component.translatable(shown.fall()
                            ? "melnevex_core.vein.hud.fall" : "melnevex_core.vein.hud.worn");
                    // The count and note are centred together as one line, with a 4-pixel gap.
                    int w = mc.font.width(count) + 4 + mc.font.width(worn);
                    Ui.textOutlined(g, mc.font, count, cx - w / 2, y, VeinArt.STOP, 0xFF0E0C0A);
                    Ui.textOutlined(g, mc.font, worn, cx - w / 2 + mc.font.width(count) + 4, y,
                            Ui.shade(VeinArt.STOP, 1.2f), 0xFF0E0C0A);
                } else {
                    Ui.textOutlined(g, mc.font, count, cx - mc.font.width(count) / 2, y,
                            VeinArt.ORE, 0xFF0E0C0A);
                }
            }
            case TOOL -> faint(g, mc, Component.translatable("melnevex_core.vein.hud.tool"), cx, y);
            case SNEAK -> faint(g, mc, Component.translatable("melnevex_core.vein.hud.sneak"), cx, y);
            // Any other reason shows nothing.
            default -> {} // nothing to show
        }
    }

    private static void faint(GuiGraphicsExtractor g, Minecraft mc, Component text, int cx, int y) {
        Ui.textOutlined(g, mc.font, text, cx - mc.font.width(text) / 2, y,
                Ui.alpha(0xFFA0937D, 0.85f), Ui.alpha(0xFF0E0C0A, 0.6f));
    }
}
