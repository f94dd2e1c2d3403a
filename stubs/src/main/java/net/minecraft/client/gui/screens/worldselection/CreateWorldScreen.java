// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * The screen where a new world's name, type and options are chosen: it offers the world types of
 * {@code #minecraft:normal} (Normal first), and Customize opens the chosen type's editor.
 */
public class CreateWorldScreen extends Screen {
    private static final TagKey<WorldPreset> NORMAL = TagKey.create(Registries.WORLD_PRESET, Identifier.withDefaultNamespace("normal"));

    private final WorldCreationUiState uiState;

    public CreateWorldScreen(WorldCreationContext settings) {
        super(Component.translatable("selectWorld.create"));
        Registry<WorldPreset> presets = settings.registries().lookupOrThrow(Registries.WORLD_PRESET);
        // The type the dimensions were made from: Normal's world has no overworld of its own here (the host's
        // pen); any other is a custom one.
        WorldCreationUiState.WorldTypeEntry normal = new WorldCreationUiState.WorldTypeEntry(presets.get(WorldPresets.NORMAL).orElse(null));
        this.uiState = new WorldCreationUiState(settings, settings.selectedDimensions().get(LevelStem.OVERWORLD).isEmpty()
                ? normal : new WorldCreationUiState.WorldTypeEntry(null));
        List<WorldCreationUiState.WorldTypeEntry> offered = uiState.getNormalPresetList();
        offered.add(normal);
        for (Holder<WorldPreset> preset : presets.getTagOrEmpty(NORMAL)) {
            if (!preset.is(WorldPresets.NORMAL)) offered.add(new WorldCreationUiState.WorldTypeEntry(preset));
        }
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    /** The world type button steps through the offered types; Customize is active when the type has an editor. */
    @Override
    protected void init() {
        // Only the world type and Customize buttons are built here, unlike Minecraft's screen,
        // which also offers the name, game mode and create controls.
        Button type = addRenderableWidget(Button.builder(uiState.getWorldType().describePreset(), b -> {
            List<WorldCreationUiState.WorldTypeEntry> offered = uiState.getNormalPresetList();
            uiState.setWorldType(offered.get((offered.indexOf(uiState.getWorldType()) + 1) % offered.size()));
            rebuildWidgets();
        }).build());
        type.setPosition(width / 2 - 155, 100);
        Button customize = addRenderableWidget(Button.builder(Component.translatable("selectWorld.customizeType"), b -> {
            PresetEditor editor = uiState.getPresetEditor();
            if (editor != null) minecraft.gui.setScreen(editor.createEditScreen(this, uiState.getSettings()));
        }).build());
        customize.setPosition(width / 2 + 5, 100);
        customize.active = uiState.getPresetEditor() != null;
    }

    /** Opens a fresh create-world screen on the Normal type; {@code onClose} runs when it is left. */
    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        // onClose is ignored in this stub, so nothing runs when the screen is left, unlike
        // Minecraft's, which runs it on leaving.
        WorldOptions options = new WorldOptions(WorldOptions.randomSeed(), true, false);
        WorldPreset normal = RegistryAccess.GLOBAL.lookupOrThrow(Registries.WORLD_PRESET).get(WorldPresets.NORMAL).orElseThrow().value();
        minecraft.gui.setScreen(new CreateWorldScreen(new WorldCreationContext(options, normal.createWorldDimensions(), RegistryAccess.GLOBAL)));
    }
}
