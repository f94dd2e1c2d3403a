/*
 * Starts the game with server.properties naming the planet world type and a 1024 by 1024 size, so
 * the overworld is made as a planet. The single test checks that the space info command answers,
 * lets the server run further, then calls groundChunksAroundPlayer inside the game's class loader.
 * It expects a full square of generated ground around the player.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.melnevex.example.launch.MixinLaunch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A start whose server.properties name a planet world type: the overworld is that planet, made around the player. */
class PortalsPlanetOverworldTest {
    /**
     * The running game is shared by the test's setup, the test itself and the teardown.
     */
    private static MixinLaunch.Game game;

    @BeforeAll
    static void start() throws Exception {
        // The properties file is written into the game directory before start, because the server
        // reads level-type and generator-settings when it launches.
        Files.writeString(Path.of(System.getProperty("gameDir"), "server.properties"),
                "level-type=melnevex_portals:planet\ngenerator-settings={\"size_x\": 1024, \"size_z\": 1024}\n");
        // Output lines from the game are dropped, and run is called once so the server is running
        // before any test asks it anything.
        game = MixinLaunch.start(false, line -> { });
        game.run();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** The overworld is the planet, and the chunks in the player's view are made by its generator as the server ticks. */
    @Test
    void theOverworldIsAPlanetWithGroundAroundThePlayer() throws Exception {
        List<String> info = game.apply("hardhoofportals space info");
        assertTrue(info.getFirst().startsWith("command.melnevex_portals.space.info("), info.toString());
        // Thirteen more runs give the server time to tick and generate the chunks in the player's
        // view before they are counted.
        for (int i = 0; i < 13; i++) game.run();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The thread's context class loader is set to the game's loader for the call and restored
        // in finally, so later code on this thread uses its old loader.
        thread.setContextClassLoader(game.loader());
        try {
            // The class is loaded by name through the game's loader, because the copy in the
            // test's own loader is a different class that cannot see the game. 49 is the square (2
            // × 3 + 1)² for radius 3.
            Class<?> run = Class.forName(PortalsGameTestRun.class.getName(), true, game.loader());
            assertEquals(49, run.getMethod("groundChunksAroundPlayer", int.class).invoke(null, 3));
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
