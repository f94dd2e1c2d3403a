// Stand-in for NeoForge's net.neoforged.fml.ModList
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The mods the loader has loaded, by id. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() { return INSTANCE; }

    /** Called by the loader for each mod it loads. */
    public void add(ModContainer container) { mods.put(container.getModId(), container); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    private final java.util.List<net.neoforged.neoforgespi.language.IModFileInfo> files = new java.util.ArrayList<>();


    /** Called by the loader for each file it loads mods from. */
    public void addFile(net.neoforged.neoforgespi.language.IModFileInfo file) { files.add(file); }

    /** The files the loaded mods came from. */
    public java.util.List<net.neoforged.neoforgespi.language.IModFileInfo> getModFiles() { return java.util.List.copyOf(files); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
