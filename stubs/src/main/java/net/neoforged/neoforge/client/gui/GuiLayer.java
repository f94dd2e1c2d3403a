// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.GuiLayer
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the in-game HUD. */
@FunctionalInterface
public interface GuiLayer {
    void render(GuiGraphicsExtractor g, DeltaTracker deltaTracker);
}
