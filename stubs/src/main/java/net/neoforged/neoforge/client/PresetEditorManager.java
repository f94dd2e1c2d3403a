// Stand-in for NeoForge's net.neoforged.neoforge.client.PresetEditorManager
package net.neoforged.neoforge.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.jspecify.annotations.Nullable;

/** The Customize screens registered for world types. */
public final class PresetEditorManager {
    private static final Map<ResourceKey<WorldPreset>, PresetEditor> EDITORS = new HashMap<>();

    private PresetEditorManager() {
    }

    public static void register(ResourceKey<WorldPreset> preset, PresetEditor editor) {
        EDITORS.put(preset, editor);
    }

    public static @Nullable PresetEditor get(@Nullable ResourceKey<WorldPreset> preset) {
        return preset == null ? null : EDITORS.get(preset);
    }
}
