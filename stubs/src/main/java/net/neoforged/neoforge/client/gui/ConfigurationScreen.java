// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** NeoForge's generic editor of a mod's registered configs. */
public class ConfigurationScreen extends Screen {
    private final Screen parent;

    /**
     * This stub builds no widgets and lists no config entries, unlike NeoForge's screen.
     */
    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", container.getModId()));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
