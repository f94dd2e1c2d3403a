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

    /** Registers a config; the stand-in loads its defaults at once (the start posts ModConfigEvent.Loading for getConfigs()). */
    public void registerConfig(net.neoforged.fml.config.ModConfig.Type type, net.neoforged.fml.config.IConfigSpec spec, String fileName) {
        net.neoforged.fml.config.ModConfig config = new net.neoforged.fml.config.ModConfig(type, spec, getModId(), fileName);
        configs.add(config);
        spec.loadDefaults();
    }

    public java.util.List<net.neoforged.fml.config.ModConfig> getConfigs() { return configs; }

    private final java.util.Map<Class<?>, Object> extensionPoints = new java.util.HashMap<>();

    /** Registers an extension (such as a config screen factory) under its type. */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    public <T> java.util.Optional<T> getCustomExtension(Class<T> point) {
        return java.util.Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
