/*
 * Draws a warning across the top of the title screen after it renders whenever StrayJars reports
 * any stray jars. It shows a shaded band, a translated red title and up to four file names in
 * gray. The handler receives the post-render event of every screen, so it returns early for any
 * other screen and when the list is empty.
 */
package com.melnevex.core.net.client;

import com.melnevex.core.net.StrayJars;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Shows a notice on the main menu when {@link StrayJars} reports jars in the {@code mods/} folder
 * that run instead of the bundle's own, listing the first few of them.
 */
@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class StrayJarsWarning {

    private static final int RED = 0xffff5555;
    private static final int GRAY = 0xffd0d0d0;
    private static final int SHADE = 0xc0000000;

    private StrayJarsWarning() {
    }

    @SubscribeEvent
    static void titleScreen(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        List<StrayJars.Stray> strays = StrayJars.strays();
        if (strays.isEmpty()) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        GuiGraphicsExtractor g = event.getGuiGraphics();
        Component title = Component.translatableWithFallback("melnevex_core.stray_jars.title",
                "Hard Hoof: remove these stray jars from the mods folder. They run instead of the bundle's own:");
        int lines = Math.min(strays.size(), 4);
        // The band is one line taller than the listed files to make room for the title, plus 6
        // pixels of padding; with a line height of 9 and three strays it is 6 + 9 * 4 = 42 pixels
        // tall.
        g.fill(0, 0, event.getScreen().width, 6 + font.lineHeight * (lines + 1), SHADE);
        g.text(font, title, 4, 3, RED, false);
        for (int i = 0; i < lines; i++) {
            g.text(font, strays.get(i).file(), 10, 3 + font.lineHeight * (i + 1), GRAY, false);
        }
    }
}
