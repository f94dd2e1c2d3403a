package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.melnevex.example.launch.InGameLoader;

/** Starts the mods through the host's part, as the example does, and talks to core at the console. */
@ExtendWith(InGameLoader.class)
class CoreStartTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void infoAnswersWithTheVersionFromModsToml() {
        assertEquals(List.of("Hard Hoof: Core 1.0.0 | foundation online"), host.run("melnevex info"));
        assertEquals(host.run("melnevex info"), host.run("/melnevex"));
    }

    @Test
    void aMistypedCommandGivesTheParserErrorAndTheServerGoesOn() {
        List<String> reply = host.run("melnevex infoo");
        assertEquals(1, reply.size());
        assertTrue(reply.getFirst().startsWith("Unknown or incomplete command"), reply.getFirst());
        host.tick();
        assertEquals(1, host.run("melnevex info").size());
    }
}
