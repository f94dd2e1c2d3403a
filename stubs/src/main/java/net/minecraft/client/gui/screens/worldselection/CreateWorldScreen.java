// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The screen where a new world's name, type and options are chosen. */
public class CreateWorldScreen extends Screen {
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationContext settings) {
        super(Component.translatable("selectWorld.create"));
        this.uiState = new WorldCreationUiState(settings, new WorldCreationUiState.WorldTypeEntry(null));
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    /** Opens a fresh create-world screen; {@code onClose} runs when it is left. */
    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        WorldCreationContext context = new WorldCreationContext(
                new WorldOptions(WorldOptions.randomSeed(), true, false),
                new WorldDimensions(new java.util.LinkedHashMap<>()), RegistryAccess.GLOBAL);
        minecraft.gui.setScreen(new CreateWorldScreen(context));
    }
}
