// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.PresetEditor
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

/** Opens the Customize screen of a world type over the create-world screen. */
@FunctionalInterface
public interface PresetEditor {
    Screen createEditScreen(CreateWorldScreen parent, WorldCreationContext context);
}
