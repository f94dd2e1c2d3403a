// Stand-in for NeoForge's net.neoforged.neoforgespi.locating.IModFile
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** A file mods were loaded from, and the file it was found inside, if any. */
public interface IModFile {
    Path getFilePath();

    String getFileName();

    ModFileDiscoveryAttributes getDiscoveryAttributes();
}
