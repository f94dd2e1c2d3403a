// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec
package net.neoforged.fml.config;

/** A config layout that can be loaded (here: from its defaults). */
public interface IConfigSpec {
    boolean isLoaded();

    /** Fills every value with its default and marks the spec loaded. */
    void loadDefaults();
}
