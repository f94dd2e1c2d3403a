/*
 * Registers the Grimoire screen with the dev screenshot capture as magic_1_grimoire, opened with a
 * null argument for each shot.
 */
package com.melnevex.magic.client.dev;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.magic.client.grimoire.GrimoireScreen;

/** The magic screens registered for the dev screenshot capture. */
public final class MagicCaptureShots {

    public static void registerAll() {
        ScreenCapture.register("magic_1_grimoire", player -> new GrimoireScreen(null));
    }

    private MagicCaptureShots() {
    }
}
