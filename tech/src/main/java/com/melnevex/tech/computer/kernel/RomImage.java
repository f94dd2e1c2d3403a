/*
 * Builds the read-only ROM filesystem from classpath resources the first time it is asked for,
 * then hands every caller the same instance. filesystem() uses double-checked locking on a
 * volatile field, so load() runs at most once even when computers start together. load() reads the
 * index resource, fetches each listed file through text(), and packs them into a DiskFilesystem.
 * source() maps a program's /rom/... name onto a path inside that filesystem.
 */
package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system ROM mounted at {@code /rom}: the files packaged with the mod under
 * {@code assets/melnevex_tech/rom/}, listed one path a line in that folder's {@code index}. Read
 * once and shared by every computer; it is never written.
 */
public final class RomImage {
    private static final String ROOT = "/assets/melnevex_tech/rom/";
    /**
     * Volatile, so a thread that sees it non-null outside the lock also sees the fully built
     * filesystem.
     */
    private static volatile DiskFilesystem image;

    private RomImage() {
    }

    public static DiskFilesystem filesystem() {
        DiskFilesystem rom = image;
        if (rom == null) {
            synchronized (RomImage.class) {
                rom = image;
                if (rom == null) {
                    rom = image = load();
                }
            }
        }
        return rom;
    }

    /** A ROM file's text, or null; the {@code chunk} names it as a program does ({@code /rom/...}). */
    public static String source(String chunk) {
        if (chunk == null || !chunk.startsWith("/rom/")) {
            return null;
        }
        // Dropping the five characters of "/rom/" turns "/rom/lib/x" into "lib/x", the key load()
        // stored it under.
        return filesystem().read(chunk.substring(5));
    }

    private static DiskFilesystem load() {
        Map<String, String> files = new LinkedHashMap<>();
        String index = text("index");
        if (index != null) {
            // \R splits on \n, \r\n or \r, so an index saved with any line ending reads the same.
            for (String line : index.split("\\R")) {
                String path = line.strip();
                if (path.isEmpty() || path.startsWith("#")) {
                    continue;
                }
                String body = text(path);
                // A listed path with no resource behind it is left out of the ROM rather than
                // failing the load.
                if (body != null) {
                    files.put(path, body);
                }
            }
        }
        // Capacity is the total character count of paths and bodies, floored at 256: a lone
        // 10-character file "a" gives 11, so 256 is used.
        int used = 0;
        for (Map.Entry<String, String> e : files.entrySet()) {
            used += e.getKey().length() + e.getValue().length();
        }
        return DiskFilesystem.create(Math.max(256, used), "rom", files);
    }

    private static String text(String path) {
        try (InputStream in = RomImage.class.getResourceAsStream(ROOT + path)) {
            if (in == null) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                char[] buffer = new char[8192];
                int n;
                // A read into a non-empty buffer returns -1 at end of stream and never 0, so this
                // stops only at the end.
                while ((n = reader.read(buffer)) > 0) {
                    out.append(buffer, 0, n);
                }
            }
            return out.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
