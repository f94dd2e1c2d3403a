/*
 * Fills the game folder's mods directory, then starts the host as a dedicated server and checks
 * three things: the console replies, the update host's HTTP answers and the loader's warnings
 * about extra core jars. Before start, a free port is chosen and written to the update host's
 * config file, so that get can reach the server later. Standard error is captured into LOG only
 * while Host.start runs; the later tests search that text for the loader's notes. LINES gathers
 * the host's output lines from start onward. One host serves every test and is stopped after all
 * of them.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.melnevex.core.MelneVexCore;
import com.melnevex.example.launch.InGameLoader;

/**
 * Starts the mods through the host's part from the bundle in the game folder's {@code mods/}, as a server
 * does, and talks to core at the console.
 */
@ExtendWith(InGameLoader.class)
class CoreStartTest {
    /**
     * The game folder's mods/, before the loader reads it: the bundle the build made, an empty old core jar beside it,
     * and a full core jar (the build's) standing as an older one.
     */
    @RegisterExtension
    static final BeforeAllCallback MODS = context -> {
        // The folder comes from the gameDir system property; createDirectories leaves it alone if
        // it already exists.
        Path mods = Files.createDirectories(Path.of(System.getProperty("gameDir"), "mods"));
        Path bundle = Path.of(System.getProperty("melnevex.bundle"));
        // Files.copy without options fails if the target already exists, so each run needs a fresh
        // mods folder.
        Files.copy(bundle, mods.resolve(bundle.getFileName()));
        // A jar holding nothing but a manifest is written under the 0.9 name; the tests expect it
        // to be listed as a stray jar.
        new JarOutputStream(Files.newOutputStream(mods.resolve("melnevex_core-0.9.jar")), new Manifest()).close();
        // The build's real core jar is copied under the 0.8 name; the tests expect it to be loaded
        // for core in place of the bundle's copy.
        Files.copy(Path.of(System.getProperty("melnevex.core")), mods.resolve("melnevex_core-0.8.jar"));
    };

    /**
     * Holds only what reached standard error during Host.start, because the stream is put back
     * right after.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final List<String> LINES = new ArrayList<>();
    private static Host host;
    private static int updatePort;

    @BeforeAll
    static void start() throws Exception {
        // The update host gets a port of its own: the stand-in's server listens on no game port.
        try (ServerSocket free = new ServerSocket(0)) {
            updatePort = free.getLocalPort();
        }
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        // Written before start so that the update host reads this port when it comes up.
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("melnevex-update-host.properties"), "port=" + updatePort + "\n");
        PrintStream err = System.err;
        // The true argument turns on autoflush, so each write lands in LOG as it happens.
        System.setErr(new PrintStream(LOG, true, StandardCharsets.UTF_8));
        try {
            host = Host.start(Dist.DEDICATED_SERVER, LINES::add);
        } finally {
            System.setErr(err);
            // The captured text is echoed to the real standard error, so the start output still
            // appears in the test log.
            err.print(LOG.toString(StandardCharsets.UTF_8));
        }
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void infoAnswersWithTheVersionFromModsToml() {
        assertEquals(List.of("Hard Hoof: Core 1.0.0 | foundation online"), host.run("melnevex info"));
        // A leading slash and no subcommand give the same reply as melnevex info.
        assertEquals(host.run("melnevex info"), host.run("/melnevex"));
    }

    @Test
    void aMistypedCommandGivesTheParserErrorAndTheServerGoesOn() {
        List<String> reply = host.run("melnevex infoo");
        assertEquals(1, reply.size());
        assertTrue(reply.getFirst().startsWith("Unknown or incomplete command"), reply.getFirst());
        // A tick after the parser error, followed by a one-line reply to info, shows the server
        // still runs normally.
        host.tick();
        assertEquals(1, host.run("melnevex info").size());
    }

    @Test
    void theBundleInModsIsOfferedByTheUpdateHostAndAnOldJarBesideItIsWarnedOf() throws Exception {
        byte[] bundle = Files.readAllBytes(FMLPaths.MODSDIR.get().resolve("hardhoof-1.0.0.jar"));
        // HexFormat.of() gives lowercase hex with no separators, which the JSON below must match
        // exactly.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle));
        // The JSON is compared as a whole string, so the key order file, size, sha256 and the
        // absence of spaces are part of the contract.
        assertEquals("{\"file\":\"hardhoof-1.0.0.jar\",\"size\":" + bundle.length + ",\"sha256\":\"" + sha256 + "\"}",
                new String(get("/melnevex/update.json"), StandardCharsets.UTF_8));
        assertArrayEquals(bundle, get("/melnevex/hardhoof-1.0.0.jar"));
        String log = LOG.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("STRAY JARS") && log.contains("- melnevex_core-0.9.jar is in the mods folder beside hardhoof-1.0.0.jar"), log);
        // The other five mod jars nested in the bundle are its own copies, no strays.
        assertEquals(1, log.split(" is loaded for ", -1).length - 1, log);
    }

    @Test
    void aCoreJarBesideTheBundleIsLoadedForCoreOnceInsteadOfTheBundlesCopy() {
        List<String> constructed = LINES.stream().filter(line -> line.startsWith("Constructed com.melnevex.core")).toList();
        assertFalse(constructed.isEmpty(), LINES.toString());
        // Comparing the list with its distinct version proves that no constructed line repeats, so
        // each core class was constructed only once.
        assertEquals(constructed.stream().distinct().toList(), constructed);
        // The class the test itself sees must come from the 0.8 jar in mods, not from the jar
        // nested in the bundle.
        assertTrue(MelneVexCore.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith("/mods/melnevex_core-0.8.jar"));
        assertTrue(LOG.toString(StandardCharsets.UTF_8).contains(
                "- melnevex_core-0.8.jar is loaded for melnevex_core instead of the copy inside hardhoof-1.0.0.jar"));
        assertEquals(List.of("Hard Hoof: Core 1.0.0 | foundation online"), host.run("melnevex info"));
    }

    private static byte[] get(String path) throws IOException {
        // openStream throws an IOException for an error status, so a missing path fails the test
        // instead of returning an empty body.
        try (InputStream in = URI.create("http://localhost:" + updatePort + path).toURL().openStream()) {
            return in.readAllBytes();
        }
    }
}
