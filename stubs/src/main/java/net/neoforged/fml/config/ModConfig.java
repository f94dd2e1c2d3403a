// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig
package net.neoforged.fml.config;

/** One registered config file of a mod. */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

}
