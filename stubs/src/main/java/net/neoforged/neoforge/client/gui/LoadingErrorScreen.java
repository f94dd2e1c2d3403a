// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.LoadingErrorScreen
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists mod-loading errors and warnings, with a button to go on anyway. */
public class LoadingErrorScreen extends Screen {
    /**
     * This stub shows only its title.
     */
    public LoadingErrorScreen(Component title) {
        super(title);
    }
}
