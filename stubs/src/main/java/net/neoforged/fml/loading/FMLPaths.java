// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, under the game folder the launcher names (system property {@code gameDir}), else the working directory. */
public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("gameDir", "")).toAbsolutePath().resolve(relative);
    }
}
