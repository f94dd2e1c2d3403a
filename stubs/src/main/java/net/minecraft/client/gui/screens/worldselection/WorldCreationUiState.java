// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jspecify.annotations.Nullable;

/** The choices on the create-world screen: seed, world type and the settings they make. */
public class WorldCreationUiState {
    /** One world type the player can pick; a null preset is a type the registries lack. */
    public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
        public Component describePreset() {
            return preset == null ? Component.translatable("generator.custom")
                    : preset.unwrapKey().map(key -> (Component) Component.translatable(
                            key.identifier().toLanguageKey("generator"))).orElse(Component.translatable("generator.custom"));
        }
    }

    /** Changes the world's dimensions, given the registries and the current dimensions. */
    @FunctionalInterface
    public interface DimensionsUpdater {
        WorldDimensions apply(RegistryAccess registries, WorldDimensions dimensions);
    }

    private WorldCreationContext settings;
    private String seed = "";
    private WorldTypeEntry worldType;
    private final List<WorldTypeEntry> normalPresetList = new ArrayList<>();

    public WorldCreationUiState(WorldCreationContext settings, WorldTypeEntry worldType) {
        this.settings = settings;
        this.worldType = worldType;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
        long parsed;
        // The text is not trimmed, and a blank seed does not become a random one here, unlike
        // Minecraft, which picks a random seed for a blank field.
        try {
            parsed = Long.parseLong(seed);
        } catch (NumberFormatException e) {
            parsed = seed.hashCode();
        }
        WorldOptions old = settings.options();
        settings = settings.withOptions(new WorldOptions(parsed, old.generateStructures(), old.generateBonusChest()));
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    /** Picks a world type: the world is made with that type's dimensions. */
    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
        Holder<WorldPreset> preset = worldType.preset();
        if (preset != null) updateDimensions((registries, dimensions) -> preset.value().createWorldDimensions());
    }

    /** The Customize screen of the chosen world type, or null when it has none. */
    public @Nullable PresetEditor getPresetEditor() {
        Holder<WorldPreset> preset = worldType.preset();
        return preset == null ? null : net.neoforged.neoforge.client.PresetEditorManager.get(preset.unwrapKey().orElse(null));
    }

    /** The world types offered without pressing for more. */
    public List<WorldTypeEntry> getNormalPresetList() {
        // Starts empty in this stub, unlike Minecraft, which fills it from the world preset tag;
        // CreateWorldScreen fills it here.
        return normalPresetList;
    }

    public void updateDimensions(DimensionsUpdater updater) {
        settings = settings.withDimensions(updater.apply(settings.registries(), settings.selectedDimensions()));
    }
}
