package com.melnevex.core.net;

import com.melnevex.core.MelneVexCore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Names Hard Hoof jars that are not the bundle's own copies: modules loaded from outside the
 * bundle, and Hard Hoof jars lying in the mods folder beside it. Found from the loaded mod list
 * and the mods folder, and logged as a banner at common setup.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class StrayJars {

    /** Cached once: the mod list does not change under a running game. */
    private static List<Stray> strays;

    private StrayJars() {}

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        List<Stray> found = strays();
        if (found.isEmpty()) return;
        StringBuilder banner = new StringBuilder("\n").append("=".repeat(78)).append('\n')
                .append("  HARD HOOF: STRAY JARS. This game is not running the bundle's own Hard Hoof.\n");
        for (Stray stray : found) banner.append("  - ").append(stray.detail()).append('\n');
        banner.append("  Remove them from the mods folder and keep only the bundle, or players will\n")
                .append("  be refused by servers (another build) and odd bugs will follow.\n")
                .append("=".repeat(78));
        MelneVexCore.LOGGER.error(banner.toString());
    }

    /** The stray jars, computed once. */
    public static synchronized List<Stray> strays() {
        // Computed once and cached, even when the search failed and the result is empty.
        if (strays == null) {
            try {
                // Copied into an immutable list so callers cannot change the cached result.
                strays = List.copyOf(find(loaded(), modsFolder()));
            } catch (RuntimeException e) {
                // A detector must never be the thing that breaks startup.
                MelneVexCore.LOGGER.warn("Could not check for stray Hard Hoof jars: {}", e.toString());
                strays = List.of();
            }
        }
        return strays;
    }

    /** One loaded mod file, reduced to what the policy reads. */
    public record Found(List<String> modIds, String file, String inside) {}

    /** One concrete finding: the duplicate's file name and what is wrong with it. */
    public record Stray(String file, String detail) {}

    /** Pure policy over the loaded mod files and the mods folder listing. */
    static List<Stray> find(List<Found> found, List<String> modsFolder) {
        String bundle = null;
        for (Found f : found) {
            // The bundle is a top-level file declaring "melnevex"; if several match, the last one
            // in the list wins.
            if (f.inside() == null && f.modIds().contains("melnevex")) bundle = f.file();
        }
        // Without a loaded top-level bundle nothing here counts as a stray.
        if (bundle == null) return List.of();
        List<Stray> out = new ArrayList<>();
        Set<String> named = new HashSet<>();
        for (Found f : found) {
            // Only files declaring "melnevex_" modules are checked; the bundle's own "melnevex"
            // entry never counts as a stray.
            List<String> modules = f.modIds().stream().filter(id -> id.startsWith("melnevex_")).toList();
            // Modules nested directly inside the bundle are its own copies; any other file,
            // top-level or nested elsewhere, is a stray.
            if (modules.isEmpty() || bundle.equals(f.inside())) continue;
            out.add(new Stray(f.file(), f.file() + " is loaded for " + String.join(", ", modules)
                    + " instead of the copy inside " + bundle));
            // Lowercased so the folder scan below skips a jar already reported regardless of case.
            named.add(f.file().toLowerCase(Locale.ROOT));
        }
        // Other Hard Hoof jars in the mods folder that were not already named above.
        for (String file : modsFolder) {
            String lower = file.toLowerCase(Locale.ROOT);
            // The folder check is by name only: a file called "MelneVex-extra.jar" counts,
            // whatever it contains.
            if (lower.startsWith("melnevex") && lower.endsWith(".jar")
                    && !file.equals(bundle) && !named.contains(lower)) {
                out.add(new Stray(file, file + " is in the mods folder beside " + bundle));
            }
        }
        return out;
    }

    private static List<Found> loaded() {
        ModList mods = ModList.get();
        if (mods == null) return List.of();
        List<Found> out = new ArrayList<>();
        for (IModFileInfo info : mods.getModFiles()) {
            IModFile file = info.getFile();
            // Only the direct parent is recorded, which is what find compares against the bundle's
            // name.
            IModFile parent = file.getDiscoveryAttributes().parent();
            out.add(new Found(info.getMods().stream().map(mod -> mod.getModId()).toList(),
                    name(file), parent == null ? null : name(parent)));
        }
        return out;
    }

    private static String name(IModFile file) {
        Path name = file.getFilePath().getFileName();
        // Falls back to the loader's file name when the path has no final name element.
        return name == null ? file.getFileName() : name.toString();
    }

    /** What is actually on disk under the mods folder, file names only. */
    private static List<String> modsFolder() {
        Path dir = FMLPaths.MODSDIR.get();
        // A missing mods folder yields an empty listing, so only loaded-module findings remain.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Directories are left out; the listing is sorted, so the folder findings come in name
            // order.
            return files.filter(candidate -> Files.isRegularFile(candidate))
                    .map(path -> path.getFileName().toString())
                    .sorted()
                    .toList();
        } catch (IOException e) {
            MelneVexCore.LOGGER.warn("Could not list the mods folder for stray Hard Hoof jars: {}", e.toString());
            return List.of();
        }
    }
}
