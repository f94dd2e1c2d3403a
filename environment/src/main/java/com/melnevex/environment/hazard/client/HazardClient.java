package com.melnevex.environment.hazard.client;

import com.melnevex.core.client.help.Documentation;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * Client-only entry point: registers the {@code mine} help pages.
 */
@Mod(value = "melnevex_environment", dist = Dist.CLIENT)
public final class HazardClient {

    public HazardClient() {
        // Runs only on the client because of the dist setting on the annotation.
        Documentation.register("melnevex_environment", "mine");
    }
}
