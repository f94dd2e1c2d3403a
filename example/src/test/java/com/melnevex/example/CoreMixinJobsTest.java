package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melnevex.example.launch.MixinLaunch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Core's jobs that rest on its mixins (every level's local time), started with the mixins applied, as the example does. */
class CoreMixinJobsTest {
    private static MixinLaunch.Game game;

    @BeforeAll
    static void start() throws Exception {
        game = MixinLaunch.start(false, line -> { });
        game.run();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void claimsAccrueWhileStandingAndClear() {
        for (int i = 0; i < 40; i++) game.run();
        List<String> here = game.apply("melnevex claims here");
        assertTrue(here.getFirst().startsWith("command.melnevex_core.claims.held(0, 0, Player, "), here.toString());
        assertEquals("command.melnevex_core.claims.owner_online", here.getLast());
        assertEquals(List.of("command.melnevex_core.claims.cleared(1)"), game.apply("melnevex claims clear 0"));
        assertEquals(List.of("command.melnevex_core.claims.unclaimed(0, 0)"), game.apply("melnevex claims here"));
    }

    @Test
    void timeTellsTheClockAndSeason() {
        List<String> time = game.apply("melnevex time");
        assertTrue(time.getFirst().startsWith("commands.melnevex_core.time.everywhere("), time.toString());
        assertEquals(List.of("commands.melnevex_core.time.no_seasons"), game.apply("melnevex time season"));
    }
}
