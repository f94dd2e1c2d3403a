// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec
package net.neoforged.fml.config;

/** A config layout that can be loaded (from its defaults, then its file). */
public interface IConfigSpec {
    boolean isLoaded();

    /** Fills every value with its default and marks the spec loaded. */
    void loadDefaults();

    /** Sets the values a TOML config file names ([section] heads, key = value lines); the others keep theirs. */
    void load(java.io.BufferedReader file) throws java.io.IOException;

    /** The file the config is written to when its values are saved. */
    void useFile(java.nio.file.Path file);
}
