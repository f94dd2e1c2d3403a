// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.worldselection.PresetEditor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Lets mods give their world types a Customize screen. */
public class RegisterPresetEditorsEvent extends Event implements IModBusEvent {
    public void register(ResourceKey<WorldPreset> preset, PresetEditor editor) {
        net.neoforged.neoforge.client.PresetEditorManager.register(preset, editor);
    }
}
