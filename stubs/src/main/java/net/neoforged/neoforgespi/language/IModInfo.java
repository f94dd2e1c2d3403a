// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();

    /** The file this mod was loaded from, as the loader listed it. */
    default IModFileInfo getOwningFile() {
        // This stub finds the file by searching ModList for this mod id; NeoForge's mod info holds
        // it directly.
        return net.neoforged.fml.ModList.get().getModFiles().stream()
                .filter(file -> file.getMods().stream().anyMatch(mod -> mod.getModId().equals(getModId())))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("mod " + getModId() + " was loaded from no file"));
    }
}
