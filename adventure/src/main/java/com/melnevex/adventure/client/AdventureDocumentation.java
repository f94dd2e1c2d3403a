/*
 * Registers four help pages under the melnevex_adventure namespace with the shared Documentation
 * system. It is called once, from AdventureClient's constructor.
 */
package com.melnevex.adventure.client;

import com.melnevex.core.client.help.Documentation;

/**
 * Documentation pages shipped by Adventure.
 */
final class AdventureDocumentation {
    static void register() {
        Documentation.register("melnevex_adventure", "adventure");
        Documentation.register("melnevex_adventure", "species");
        Documentation.register("melnevex_adventure", "specializations");
        Documentation.register("melnevex_adventure", "creatures");
    }

    private AdventureDocumentation() {
    }
}
