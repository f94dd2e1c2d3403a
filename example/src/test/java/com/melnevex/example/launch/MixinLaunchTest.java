/*
 * Starts the server-side game through MixinLaunch with its output dropped, then checks that the
 * time command answers with its translation keys.
 */
package com.melnevex.example.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Starts the host through the mixin loader: a level is a LocalTimeLevel there, so the time command answers. */
class MixinLaunchTest {
    @Test
    void theLevelMixinsDuckInterfaceLetsTheTimeCommandAnswer() throws Exception {
        try (MixinLaunch.Game game = MixinLaunch.start(false, line -> { })) {
            game.run();
            List<String> time = game.apply("melnevex time");
            // The whole list is the failure message, so every returned line shows when the prefix
            // does not match.
            assertTrue(time.getFirst().startsWith("commands.melnevex_core.time."), time.toString());
            assertEquals(List.of("commands.melnevex_core.time.no_seasons"), game.apply("melnevex time season"));
        }
    }
}
