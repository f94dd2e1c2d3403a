/*
 * Builds the game loader's class path from the jars in the game folder's mods directory and the
 * jars nested in them, and keeps a record of the mod files it loaded. classPath is the entry
 * point. read lists each top-level jar in name order, each followed by the nested jars copied out
 * of it to a temporary folder. modIds reads the mod ids that a jar declares. classPath then drops
 * nested jars and given entries whose ids are already taken. The kept list is published through
 * the volatile jars field, which jars() returns and which stays empty until classPath finds at
 * least one jar.
 */
package com.melnevex.example.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * The loader's reading of the game folder's {@code mods/}, as a server's: each jar in it is a top-level mod file,
 * and each jar that one names in its {@code META-INF/jarjar/metadata.json} (NeoForge's jar-in-jar) is a mod file
 * found inside it, taken out to a folder of its own for the game loader to read. The mods these files declare come
 * from them and not from the class path. Read once per JVM, when the game loader is made.
 */
public final class ModsFolder {
    /** One mod file: where it lies, and the jar of {@code mods/} it was found inside (null for a jar of mods/ itself). */
    public record Jar(Path path, Path parent) {
    }

    /**
     * Empty until classPath finds a jar, then replaced once by an unmodifiable copy. It is
     * volatile so that a thread calling jars() sees that copy once it has been written.
     */
    private static volatile List<Jar> jars = List.of();

    private ModsFolder() {
    }

    /** The mod files read from {@code mods/}: each jar of the folder, followed by the jars nested in it that are loaded. */
    public static List<Jar> jars() {
        return jars;
    }

    /**
     * The game loader's class path: the mod files of the game folder's {@code mods/} first, then the given entries
     * less those that declare a mod the folder's files declare. A mod id is loaded from one file: a nested jar that
     * declares a mod a jar of {@code mods/} itself declares is left out. Without a jar in {@code mods/}, the given
     * entries.
     */
    static URL[] classPath(URL[] given) throws IOException {
        Path folder = Path.of(System.getProperty("gameDir", "")).toAbsolutePath().resolve("mods");
        List<Jar> found = read(folder);
        // An absent or empty mods folder returns the given class path unchanged and leaves jars()
        // empty.
        if (found.isEmpty()) return given;
        // Ids of all top-level jars are gathered before any jar is kept, so a nested jar also
        // yields to a top-level jar that is listed after it.
        Set<String> standing = new HashSet<>();
        for (Jar jar : found) {
            if (jar.parent() == null) standing.addAll(modIds(jar.path().toUri().toURL()));
        }
        Set<String> ids = new HashSet<>();
        List<Jar> loaded = new ArrayList<>();
        List<URL> out = new ArrayList<>();
        for (Jar jar : found) {
            URL url = jar.path().toUri().toURL();
            Set<String> declared = modIds(url);
            // Top-level jars are always kept, even when two of them declare the same id. A nested
            // jar is skipped when it shares an id with any top-level jar, or with a jar kept
            // before it. A jar declaring no mod shares nothing and is kept. Example: a.jar
            // declares alpha and nests b.jar (alpha) and c.jar (gamma); b.jar is skipped, c.jar is
            // kept, and a given entry declaring gamma is then dropped by the loop below.
            if (jar.parent() != null && (!Collections.disjoint(standing, declared) || !Collections.disjoint(ids, declared))) continue;
            ids.addAll(declared);
            loaded.add(jar);
            out.add(url);
        }
        // Only the kept jars are published, in the same order as their URLs in the result.
        jars = List.copyOf(loaded);
        for (URL url : given) {
            // Given entries come after the mods and survive unless they declare an id a kept jar
            // declares; an entry declaring no mod always survives.
            if (Collections.disjoint(ids, modIds(url))) out.add(url);
        }
        return out.toArray(URL[]::new);
    }

    private static List<Jar> read(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            // Sorting makes the order, and with it which of two nested duplicates wins, the same
            // on every run. Subfolders and files not ending in .jar are ignored.
            files = list.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        List<Jar> out = new ArrayList<>();
        // Created lazily, at most once per read, and only when some jar nests another.
        Path unpacked = null;
        for (Path file : files) {
            // Each top-level jar is listed before its nested jars, so every nested jar follows its
            // parent in the result.
            out.add(new Jar(file, null));
            try (JarFile jar = new JarFile(file.toFile())) {
                JarEntry metadata = jar.getJarEntry("META-INF/jarjar/metadata.json");
                if (metadata == null) continue;
                JsonElement nested;
                try (InputStream in = jar.getInputStream(metadata)) {
                    nested = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("jars");
                }
                for (JsonElement entry : nested.getAsJsonArray()) {
                    String path = entry.getAsJsonObject().get("path").getAsString();
                    if (unpacked == null) {
                        unpacked = Files.createTempDirectory("melnevex-jarjar");
                        // deleteOnExit deletes in reverse order of registration, so each copied
                        // file goes before its folder, and the folders before this root, each of
                        // them empty by then.
                        unpacked.toFile().deleteOnExit();
                    }
                    // One subfolder per top-level jar, named after its file, keeps nested files of
                    // the same name from two different jars apart.
                    Path dir = Files.createDirectories(unpacked.resolve(file.getFileName().toString()));
                    dir.toFile().deleteOnExit();
                    // Only the last path segment is kept, so a nested path lib/x.jar is copied to
                    // x.jar inside this jar's subfolder.
                    Path target = dir.resolve(path.substring(path.lastIndexOf('/') + 1));
                    try (InputStream in = jar.getInputStream(jar.getJarEntry(path))) {
                        Files.copy(in, target);
                    }
                    target.toFile().deleteOnExit();
                    out.add(new Jar(target, file));
                }
            }
        }
        return out;
    }

    /** The ids of the {@code [[mods]]} that the entry's META-INF/neoforge.mods.toml declares. */
    private static Set<String> modIds(URL entry) throws IOException {
        Set<String> ids = new HashSet<>();
        // With no parent, the loader searches only this entry, so the lookup can't return the
        // descriptor of some other jar on the class path.
        try (URLClassLoader one = new URLClassLoader(new URL[] {entry}, null);
             InputStream in = one.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) return ids;
            String section = "";
            // Splitting on newlines and then trimming also drops a carriage return at the end of a
            // line.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String trimmed = line.trim();
                // Any header line starts a new section. A later table such as [[dependencies...]]
                // therefore stops the reading of a mod's keys, and each further [[mods]] starts it
                // again.
                if (trimmed.startsWith("[")) section = trimmed;
                // Only a bare modId = "value" line matches; a trailing comment or single quotes
                // leave it unread. The id is the text from after the first quote to before the
                // last character, so modId = "alpha" yields alpha.
                if (section.equals("[[mods]]") && trimmed.matches("modId\\s*=\\s*\"[^\"]+\"")) {
                    ids.add(trimmed.substring(trimmed.indexOf('"') + 1, trimmed.length() - 1));
                }
            }
        }
        return ids;
    }
}
