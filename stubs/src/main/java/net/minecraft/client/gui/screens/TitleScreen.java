// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    /**
     * Has no buttons, unlike Minecraft's.
     */
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }
}
