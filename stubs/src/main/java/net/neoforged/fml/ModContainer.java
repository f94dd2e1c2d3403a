// Stand-in for NeoForge's net.neoforged.fml.ModContainer
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: its metadata and its own event bus. */
public class ModContainer {
    private final IModInfo info;
    private final IEventBus eventBus;

    public ModContainer(IModInfo info, IEventBus eventBus) {
        this.info = info;
        this.eventBus = eventBus;
    }

    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }
    public IEventBus getEventBus() { return eventBus; }

    private final java.util.List<net.neoforged.fml.config.ModConfig> configs = new java.util.ArrayList<>();

    /** Registers a config under its default file name, <modid>-<type>.toml. */
    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.fml.config.IConfigSpec spec) {
        registerConfig(type, spec, getModId() + "-" + type.extension() + ".toml");
    }

    /**
     * Registers a config and loads it at once (the start posts ModConfigEvent.Loading for getConfigs()): its defaults,
     * then the values of config/<fileName>, or where that is missing of defaultconfigs/<fileName>, which the
     * stand-in also looks for on the class path (where a host ships its defaults). Saved values go to config/<fileName>.
     */
    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.fml.config.IConfigSpec spec, String fileName) {
        net.neoforged.fml.config.ModConfig config = new net.neoforged.fml.config.ModConfig(type, spec, getModId(), fileName);
        configs.add(config);
        spec.loadDefaults();
        java.nio.file.Path file = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve(fileName);
        spec.useFile(file);
        java.nio.file.Path preset = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve("defaultconfigs").resolve(fileName);
        try {
            java.io.InputStream in = java.nio.file.Files.exists(file) ? java.nio.file.Files.newInputStream(file)
                    : java.nio.file.Files.exists(preset) ? java.nio.file.Files.newInputStream(preset)
                    : ModContainer.class.getClassLoader().getResourceAsStream("defaultconfigs/" + fileName);
            // With no file found, the defaults stand and nothing is written, whereas NeoForge
            // creates config/<fileName> in that case.
            if (in == null) return;
            try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
                spec.load(reader);
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Config " + fileName + " could not be read", e);
        }
    }

    public java.util.List<net.neoforged.fml.config.ModConfig> getConfigs() { return configs; }

    private final java.util.Map<Class<?>, Object> extensionPoints = new java.util.HashMap<>();

    /** Registers an extension (such as a config screen factory) under its type. */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

}
