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

    private final IConfigSpec spec;

    public ModConfig(Type type, IConfigSpec spec, String modId, String fileName) {
        // Only the spec is kept; NeoForge's ModConfig also keeps the type, mod id and file name.
        this.spec = spec;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

}
