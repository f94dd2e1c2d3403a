// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModFileInfo
package net.neoforged.neoforgespi.language;

import java.util.List;

import net.neoforged.neoforgespi.locating.IModFile;

/** A mod file and the mods it holds. */
public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
