/*
 * Calls Documentation.register under MOD_ID for each topic in TOPICS, in array order, once for
 * every call to register(). The class is package-private and cannot be instantiated.
 */
package com.melnevex.tech.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.tech.MelneVexTech;

/**
 * Registers MelneVex Technology's documentation topics.
 */
final class TechDocumentation {

    private static final String[] TOPICS = {
            "forming", "workshop", "rope", "power", "rubber",
            "electronics_lab", "electronics_frame", "steam", "fluids", "lifts",
            "storage", "racks", "research", "network", "terminal", "reality",
    };

    static void register() {
        for (String topic : TOPICS) {
            Documentation.register(MelneVexTech.MOD_ID, topic);
        }
    }

    private TechDocumentation() {}
}
